/*
 * Connects the debugger to a page over a websocket channel. Each outgoing request is written as
 * one text frame. Incoming frames are joined into whole messages and passed to the command
 * processor. Once Debugger.enable has been sent, later requests are queued in held until the
 * enable callback is processed, and then they are replayed in order under the writer's lock. When
 * the channel closes from either side, the command processor is told. The debug listener hears of
 * a disconnect only if detach was not called.
 */
package org.jetbrains.wip;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Urls;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.jsonProtocol.Request;
import org.jetbrains.rpc.MessageWriter;

/**
 * A page connected to directly, over a websocket channel after its handshake: text frames carry
 * the protocol's messages both ways.
 */
public class StandaloneWipVm extends WipVm {
  private final Channel channel;
  private final MessageWriter messageWriter;
  private volatile boolean detached;
  /**
   * Null while requests go straight out. It becomes a list when Debugger.enable is sent and
   * returns to null once enableDebugger's callback is processed. It is guarded by the message
   * writer's lock.
   */
  private List<Request> held;

  public StandaloneWipVm(@NotNull DebugEventListener debugListener, @NotNull String pageUrl, @NotNull final Channel channel) {
    super(debugListener);

    this.channel = channel;
    currentUrl = Urls.parseEncoded(pageUrl);
    messageWriter = new MessageWriter() {
      // Requests made while Debugger.enable is unanswered wait for the answer: today's Chromium may
      // take them first (and refuse the debugger's: not enabled).
      @Override
      public synchronized boolean fun(Request message) {
        if (held != null) {
          return held.add(message);
        }
        // Held is created before super.fun sends the enable request, so the enable itself goes out
        // but the requests after it are queued.
        if (message.getMethodName().equals("Debugger.enable")) {
          held = new ArrayList<Request>();
        }
        return super.fun(message);
      }

      @Override
      protected boolean write(@NotNull CharSequence content) {
        channel.writeAndFlush(new TextWebSocketFrame(content.toString()));
        // writeAndFlush completes asynchronously, so the result only reports whether the channel
        // is still active, not whether this frame was delivered.
        return channel.isActive();
      }
    };
    // The aggregator joins fragmented frames of up to 100 * 1024 * 1024 = 104,857,600 bytes into
    // one text frame, so processIncoming always receives a whole message.
    channel.pipeline().addLast(new WebSocketFrameAggregator(100 * 1024 * 1024), new SimpleChannelInboundHandler<TextWebSocketFrame>() {
      @Override
      protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame frame) {
        commandProcessor.processIncoming(frame.text());
      }
    });
    channel.closeFuture().addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) {
        commandProcessor.closed();
        // The detached flag is set before the channel is closed, so a detach asked for by the user
        // does not report a disconnect.
        if (!detached) {
          getDebugListener().disconnected();
        }
      }
    });
  }

  @Override
  public ActionCallback enableDebugger() {
    return super.enableDebugger().doWhenProcessed(new Runnable() {
      @Override
      public void run() {
        // This is the same lock as the writer's synchronized fun, so no new request can run
        // between clearing held and replaying the queued ones. doWhenProcessed runs whether
        // enabling succeeded or was rejected.
        synchronized (messageWriter) {
          List<Request> requests = held;
          held = null;
          for (Request request : requests) {
            messageWriter.fun(request);
          }
        }
      }
    });
  }

  @NotNull
  @Override
  protected MessageWriter getMessageWriter() {
    return messageWriter;
  }

  /**
   * Closing the websocket detaches the browser's debugger.
   */
  @NotNull
  @Override
  public ActionCallback detach() {
    // Set first so that the close listener, which runs once the channel closes, sees it.
    detached = true;
    super.detach();
    final ActionCallback callback = new ActionCallback();
    // The returned callback is done once the close completes, whatever the close's outcome.
    channel.close().addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) {
        callback.setDone();
      }
    });
    return callback;
  }
}
