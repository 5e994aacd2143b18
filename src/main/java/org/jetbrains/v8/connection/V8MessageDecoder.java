/*
 * Decodes a byte stream of header-framed messages: lines of "Name: value" are read until a blank
 * line, then exactly Content-Length bytes of body become a string handed to messageConsumer. A
 * state machine keeps its place between calls, so headers and bodies may be split over any number
 * of buffers, with partial text held in builder, name and chunkedContent. The first V8-Version
 * header is passed once to v8VmVersionConsumer; later ones and unknown headers are skipped.
 */
package org.jetbrains.v8.connection;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.CharBuffer;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.SimpleChannelInboundHandlerAdapter;
import org.jetbrains.rpc.ChannelBufferToString;
import org.jetbrains.rpc.MessageManager;

public class V8MessageDecoder extends SimpleChannelInboundHandlerAdapter<ByteBuf> {
  private static final String V8_VERSION = "V8-Version";
  static final String CONTENT_LENGTH = "Content-Length";
  static final String IGNORED = "<ignored>";

  /**
   * Not reset after a message, so a message without a Content-Length header reuses the previous
   * length.
   */
  private int contentLength;
  private String v8Version;

  private final StringBuilder builder = new StringBuilder(64);
  /**
   * Holds only one of the three constants or null, which is why it is compared with == below.
   */
  private String name;

  private static enum State {
    BEGIN_HEADER_NAME, BEGIN_HEADER_VALUE, BEGIN_CONTENT;
  }

  private State state = State.BEGIN_HEADER_NAME;

  private final Consumer<String> v8VmVersionConsumer;
  private final Consumer<String> messageConsumer;

  public V8MessageDecoder(Consumer<String> v8VmVersionConsumer, Consumer<String> messageConsumer) {
    this.v8VmVersionConsumer = v8VmVersionConsumer;
    this.messageConsumer = messageConsumer;
  }

  @Override
  protected void messageReceived(ChannelHandlerContext context, ByteBuf buffer) throws Exception {
    // Each case returns as soon as it runs out of bytes; the next buffer resumes in the same state
    // with the same partial text.
    while (true) {
      switch (state) {
        case BEGIN_HEADER_NAME:
          if (!readName(buffer, builder)) {
            return;
          }

          // readName switches to BEGIN_CONTENT on a blank line; in that case builder holds no
          // header name and the loop goes straight to the body.
          if (state == State.BEGIN_HEADER_NAME) {
            // Once v8Version is set, any later V8-Version header falls through to IGNORED.
            if (v8Version == null && StringUtil.equals(builder, V8_VERSION)) {
              name = V8_VERSION;
            }
            else if (StringUtil.equals(builder, CONTENT_LENGTH)) {
              name = CONTENT_LENGTH;
            }
            else {
              name = IGNORED;
            }

            builder.setLength(0);
            state = State.BEGIN_HEADER_VALUE;
            break;
          }
          else {
            continue;
          }

        case BEGIN_HEADER_VALUE:
          // Passing null for ignored headers discards their value bytes instead of storing them.
          if (!readValue(buffer, name == IGNORED ? null : builder)) {
            return;
          }

          if (name == CONTENT_LENGTH) {
            // Example: "Content-Length: 42" leaves "42" in builder; a non-numeric value makes
            // parseInt throw NumberFormatException.
            contentLength = Integer.parseInt(builder.toString());
            if (contentLength < 0) {
              throw new IllegalArgumentException("Invalid " + CONTENT_LENGTH + ": " + contentLength);
            }
          }
          else if (name == V8_VERSION) {
            v8Version = builder.toString();
            v8VmVersionConsumer.consume(v8Version);
          }
          builder.setLength(0);
          state = State.BEGIN_HEADER_NAME;
          name = null;
          break;

        case BEGIN_CONTENT:
          // An empty body produces no message; decoding returns to headers.
          if (contentLength == 0) {
            state = State.BEGIN_HEADER_NAME;
            break;
          }
          else if (!readContent(buffer)) {
            return;
          }
          break;
      }
    }
  }

  private int consumedContentByteCount = 0;
  /**
   * Example: with contentLength 100 and 60 readable bytes, all 60 are buffered and false is
   * returned; the next call needs only 40, appends them and emits the joined string.
   */
  private boolean readContent(ByteBuf buffer) {
    final int required = contentLength - consumedContentByteCount;
    if (buffer.readableBytes() < required) {
      int count = buffer.readableBytes();
      ensureChunkedContentCapacity(count);
      ChannelBufferToString.readIntoCharBuffer(chunkedContent, buffer, count);
      consumedContentByteCount += count;
      return false;
    }

    final String result;
    if (chunkedContent != null) {
      ensureChunkedContentCapacity(required);
      ChannelBufferToString.readIntoCharBuffer(chunkedContent, buffer, required);
      result = ChannelBufferToString.charBufferToString(chunkedContent);
      chunkedContent = null;
      consumedContentByteCount = 0;
    }
    else {
      result = ChannelBufferToString.readString(buffer, required);
    }
    state = State.BEGIN_HEADER_NAME;
    if (MessageManager.LOG.isDebugEnabled()) {
      MessageManager.LOG.debug("IN: " + result);
    }
    messageConsumer.consume(result);

    return true;
  }

  private CharBuffer chunkedContent;

  /**
   * Growth doubles the capacity or reaches position plus byteCount, whichever is larger, capped at
   * contentLength; long arithmetic keeps the doubling from overflowing int. Example: capacity 60,
   * position 60, 40 more bytes, length 100: wanted is 120, so the new buffer holds 100.
   */
  private void ensureChunkedContentCapacity(int byteCount) {
    if (chunkedContent == null) {
      chunkedContent = CharBuffer.allocate(Math.min(contentLength, byteCount));
    }
    else if (chunkedContent.remaining() < byteCount) {
      long wanted = Math.max((long)chunkedContent.capacity() * 2, (long)chunkedContent.position() + byteCount);
      CharBuffer newBuffer = CharBuffer.allocate((int)Math.min(contentLength, wanted));
      chunkedContent.flip();
      newBuffer.put(chunkedContent);
      chunkedContent = newBuffer;
    }
  }

  /**
   * Each byte is appended as one char; '\r' is skipped and a '\n' before any colon marks the blank
   * line that ends the headers. Running out of bytes moves readerIndex past what was already
   * appended, so the name continues on the next call.
   */
  private boolean readName(ByteBuf buffer, StringBuilder builder) {
    int n = buffer.writerIndex();
    int i = buffer.readerIndex();
    for (; i < n; i++) {
      char c = (char) buffer.getByte(i);
      if (c == ':') {
        buffer.readerIndex(i + 1);
        return true;
      }
      else if (c == '\r') {
        continue;
      }
      else if (c == '\n') {
        buffer.readerIndex(i + 1);
        state = State.BEGIN_CONTENT;
        return true;
      }
      else {
        builder.append(c);
      }
    }
    buffer.readerIndex(i);
    return false;
  }

  /**
   * The line ends at '\n' or "\r\n"; a '\r' that is the last byte is consumed unstored, and the
   * '\n' arriving in the next buffer still ends the value. For "Content-Length: 42" the space
   * after the colon is dropped.
   */
  private static boolean readValue(ByteBuf buffer, @Nullable StringBuilder builder) {
    int n = buffer.writerIndex();
    int i = buffer.readerIndex();
    boolean skipSpace = true;
    for (; i < n; i++) {
      char c = (char) buffer.getByte(i);
      if (c == '\n') {
        buffer.readerIndex(i + 1);
        return true;
      }
      else if (c == '\r' && i < n - 1 && buffer.getByte(i + 1) == '\n') {
        buffer.readerIndex(i + 2);
        return true;
      }
      else if (skipSpace && c == ' ') {
        skipSpace = false;
      }
      else if (builder != null && c != '\r') {
        builder.append(c);
      }
    }
    buffer.readerIndex(i);
    return false;
  }
}
