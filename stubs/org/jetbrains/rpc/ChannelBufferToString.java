// Stand-in for the IDE's RPC framework: decodes UTF-8 bytes of a Netty buffer into text.
package org.jetbrains.rpc;

import io.netty.buffer.ByteBuf;
import org.jetbrains.annotations.NotNull;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

public final class ChannelBufferToString {
  private ChannelBufferToString() {
  }

  /**
   * Consumes exactly byteCount bytes of buffer and appends their characters to chars.
   */
  public static void readIntoCharBuffer(@NotNull CharBuffer chars, @NotNull ByteBuf buffer, int byteCount) {
    byte[] bytes = new byte[byteCount];
    buffer.readBytes(bytes);
    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
    decoder.decode(ByteBuffer.wrap(bytes), chars, true);
    decoder.flush(chars);
  }

  /**
   * The characters written so far.
   */
  @NotNull
  public static String charBufferToString(@NotNull CharBuffer chars) {
    return new String(chars.array(), chars.arrayOffset(), chars.position());
  }

  @NotNull
  public static String readString(@NotNull ByteBuf buffer, int byteCount) {
    return buffer.readCharSequence(byteCount, StandardCharsets.UTF_8).toString();
  }
}
