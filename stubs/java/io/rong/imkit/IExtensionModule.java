// Stand-in for RongCloud IMKit's IExtensionModule (io.rong.imkit): a module that adds plugins to
// the conversation screen's input bar. The stand-in's input bar has no plugins.
package io.rong.imkit;

public interface IExtensionModule {
}
