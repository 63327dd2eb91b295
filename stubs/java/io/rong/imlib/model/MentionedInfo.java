// Stand-in for RongCloud IMLib's MentionedInfo (io.rong.imlib.model): the @-mentions of a message.
// Mentions exist only in group chats, which this app does not use.
package io.rong.imlib.model;

public class MentionedInfo {
}
