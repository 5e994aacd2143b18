/*
 * Frames each outgoing string as a "Content-Length:N" header line, a blank line, then the UTF-8
 * body, emitting header and body as two buffers. Example: a message of "é" gives the header
 * "Content-Length:2".
 */
package org.jetbrains.v8.connection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

public class V8MessageEncoder extends MessageToMessageEncoder<CharSequence> {
  private static final byte[] CONTENT_LENGTH_BYTES = "Content-Length".getBytes(CharsetUtil.US_ASCII);
  private static final byte[] HEADER_TERMINATOR_BYTES = "\r\n".getBytes(CharsetUtil.US_ASCII);

  @Override
  protected void encode(ChannelHandlerContext context, CharSequence message, List<Object> out) throws Exception {
    // Content-Length is the byte count of the UTF-8 encoded body, not the char count
    ByteBuf content = Unpooled.copiedBuffer(message, CharsetUtil.UTF_8);
    // 60 is only the starting capacity; the buffer grows if the header is longer.
    ByteBuf buffer = context.alloc().buffer(60);
    buffer.writeBytes(CONTENT_LENGTH_BYTES);
    buffer.writeByte(':');
    buffer.writeBytes(Integer.toString(content.readableBytes()).getBytes(CharsetUtil.US_ASCII));

    // The first CRLF ends the header line; the second is the blank line that ends the headers.
    buffer.writeBytes(HEADER_TERMINATOR_BYTES);
    buffer.writeBytes(HEADER_TERMINATOR_BYTES);
    out.add(buffer);
    out.add(content);
  }
}
