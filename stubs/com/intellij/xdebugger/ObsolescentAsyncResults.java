// Stand-in for the IDE's ObsolescentAsyncResults: hands an async result to a value node unless the
// node has become obsolete meanwhile.
package com.intellij.xdebugger;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.Consumer;
import com.intellij.util.PairConsumer;
import com.intellij.xdebugger.frame.XValueNode;

public class ObsolescentAsyncResults {
  public static <T> void consume(AsyncResult<T> result, final XValueNode node, final PairConsumer<T, XValueNode> consumer) {
    result.doWhenDone(new Consumer<T>() {
      @Override
      public void consume(T value) {
        if (!node.isObsolete()) {
          consumer.consume(value, node);
        }
      }
    }).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        if (!node.isObsolete()) {
          node.setPresentation(null, null, error == null ? "Internal error" : error, false);
        }
      }
    });
  }
}
