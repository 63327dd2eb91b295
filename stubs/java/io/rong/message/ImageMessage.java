// Stand-in for RongCloud IM's ImageMessage (io.rong.message): an image message body. The app only
// tells it apart from text ("[图片]"); the local stand-in never carries images.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
}
