// Stand-in for RongCloud IMKit's DefaultExtensionModule (io.rong.imkit): the kit's own input-bar
// module, registered by RongIM.init.
package io.rong.imkit;

public class DefaultExtensionModule implements IExtensionModule {
}
