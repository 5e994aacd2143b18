// Stand-in for the IDE's NettyUtil: a client bootstrap, and connecting with retries.
package org.jetbrains.io;

import com.intellij.openapi.util.AsyncResult;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.jetbrains.annotations.Nullable;

import java.net.InetSocketAddress;

public class NettyUtil {
  private static final EventLoopGroup CLIENT_GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("netty client", true));

  /**
   * A bootstrap of client channels on a shared group of daemon threads (non-blocking: the name is
   * the caller's).
   */
  public static Bootstrap oioClientBootstrap() {
    return new Bootstrap().group(CLIENT_GROUP).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true);
  }

  /**
   * Tries to connect up to maxAttemptCount times, half a second apart, blocking the calling thread
   * (not an event loop). On failure rejects the result, and returns null; stops early when the
   * result is already done or rejected.
   */
  @Nullable
  public static Channel connect(Bootstrap bootstrap, InetSocketAddress address, AsyncResult<?> asyncResult, int maxAttemptCount) {
    for (int attempt = 1; ; attempt++) {
      ChannelFuture future = bootstrap.connect(address).awaitUninterruptibly();
      if (future.isSuccess()) {
        return future.channel();
      }
      if (asyncResult.isProcessed()) {
        return null;
      }
      if (attempt >= maxAttemptCount) {
        asyncResult.reject("Cannot connect to " + address + ": " + future.cause().getMessage());
        return null;
      }
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        asyncResult.reject("Interrupted");
        return null;
      }
    }
  }
}
