// Stand-in for RongCloud IMLib's MessageContent (io.rong.imlib.model): the body of an IM message.
// The local stand-in carries text messages only (see RongIMClient).
package io.rong.imlib.model;

public abstract class MessageContent {
}
