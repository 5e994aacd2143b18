/*
 * Checks the V8 wire framing. V8MessageDecoder reads header lines up to a blank line, then takes
 * Content-Length bytes as one message. It passes the V8-Version header to one consumer and each
 * body to the other. V8MessageEncoder writes the header and the body as two buffers.
 */
package org.jetbrains.v8.connection;

import com.intellij.util.Consumer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class V8MessageFramingTest {
  private final List<String> versions = new ArrayList<String>();
  private final List<String> messages = new ArrayList<String>();
  /**
   * The decoder sits in an embedded channel, so writeInbound runs it synchronously and both lists
   * are filled before the next line.
   */
  private final EmbeddedChannel decoder = new EmbeddedChannel(new V8MessageDecoder(collect(versions), collect(messages)));

  private static Consumer<String> collect(final List<String> list) {
    return new Consumer<String>() {
      @Override
      public void consume(String s) {
        list.add(s);
      }
    };
  }

  private static ByteBuf bytes(String s) {
    return Unpooled.copiedBuffer(s, CharsetUtil.UTF_8);
  }

  @Test
  public void headersAndSeveralMessagesInOneBuffer() {
    // the connect message has no body; a later V8-Version is not reported again; the space after ':' is optional
    decoder.writeInbound(bytes("Type: connect\r\nV8-Version: 3.14.5.9\r\nProtocol-Version: 1\r\nContent-Length: 0\r\n\r\n" +
                               "Content-Length: 2\r\n\r\n{}V8-Version: 4\r\nContent-Length:4\r\n\r\n[12]"));
    assertEquals(Arrays.asList("3.14.5.9"), versions);
    assertEquals(Arrays.asList("{}", "[12]"), messages);
  }

  @Test
  public void headerAndBodySplitAcrossBuffers() {
    String body = "{\"text\":\"h\u00e9llo \u2603 w\u00f6rld, \u00e7a va\"}";
    // Content-Length counts UTF-8 bytes, not characters, so it comes from the encoded array.
    byte[] utf8 = body.getBytes(CharsetUtil.UTF_8);
    // Both cuts fall between characters, so the separately encoded pieces join into the same bytes
    // as the whole body.
    int split1 = body.indexOf('o') + 1;
    int split2 = body.indexOf(',');
    // cut where no character is cut: the decoder keeps what it has read between the buffers
    decoder.writeInbound(bytes("Conte"), bytes("nt-Length: " + utf8.length + "\r\n\r\n" + body.substring(0, split1)),
                         bytes(body.substring(split1, split2)), bytes(body.substring(split2) + "Content-Len"));
    assertEquals(Arrays.asList(body), messages);
    // Completes the header name that was cut at the end of the earlier write.
    decoder.writeInbound(bytes("gth: 2\r\n\r\n{}"));
    assertEquals(Arrays.asList(body, "{}"), messages);
  }

  @Test
  public void encoderWritesByteLengthAndDecoderReadsItBack() {
    String body = "{\"s\":\"\u00e9\u2603\"}";
    EmbeddedChannel encoder = new EmbeddedChannel(new V8MessageEncoder());
    encoder.writeOutbound(body);
    ByteBuf header = encoder.readOutbound();
    ByteBuf content = encoder.readOutbound();
    // 13 is the byte count: eight ASCII characters, plus two bytes for the accented e and three
    // for the snowman.
    assertEquals("Content-Length:13\r\n\r\n", header.toString(CharsetUtil.US_ASCII));
    decoder.writeInbound(header, content);
    assertEquals(Arrays.asList(body), messages);
  }
}
