// Stand-in for the script debugger's RejectErrorReporter: reports a rejection on the session.
package org.jetbrains.debugger;

import com.intellij.util.Consumer;
import com.intellij.xdebugger.XDebugSession;

public class RejectErrorReporter implements Consumer<String> {
  private final XDebugSession session;
  private final String description;

  public RejectErrorReporter(XDebugSession session) {
    this(session, null);
  }

  public RejectErrorReporter(XDebugSession session, String description) {
    this.session = session;
    this.description = description;
  }

  @Override
  public void consume(String error) {
    session.reportError((description == null ? "" : description + ": ") + error);
  }
}
