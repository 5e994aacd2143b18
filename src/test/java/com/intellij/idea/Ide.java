/*
 * Runs commands through Main in-process and captures stdout and stderr into one buffer. expect
 * scans forward from read, so each match consumes everything before it and expected lines must be
 * listed in print order. The constructor swaps the global streams and close restores them, so
 * close must run, e.g. through try-with-resources.
 */
package com.intellij.idea;

import com.intellij.xdebugger.XDebuggerManager;
import org.jetbrains.debugger.DebugProcessImpl;
import org.jetbrains.wip.WipVm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * The stand-in IDE in-process: commands in, what it prints read back in order.
 */
public class Ide implements AutoCloseable {
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private final PrintStream oldOut = System.out;
  private final PrintStream oldErr = System.err;
  private final Main main;
  /**
   * Offset into output where the next expect starts scanning.
   */
  private int read;

  public Ide() throws Exception {
    // the log too: errors show among the lines
    System.setOut(new PrintStream(output, true));
    System.setErr(System.out);
    main = new Main();
  }

  public Ide run(String command) {
    main.execute(command);
    return this;
  }

  /**
   * Waits for a line matching regex after what was matched before; returns it.
   */
  public String expect(String regex) throws InterruptedException {
    Pattern pattern = Pattern.compile(regex);
    // 300 tries, 50 ms apart, wait about 15 seconds.
    for (int i = 0; i < 300; i++) {
      String text = output.toString();
      int offset = read;
      for (String line : text.substring(read).split("\n")) {
        // Adds 1 for the newline removed by split; the last piece may have none, so the offset is
        // capped at text.length().
        offset += line.length() + 1;
        if (pattern.matcher(line).find()) {
          read = Math.min(offset, text.length());
          return line;
        }
      }
      Thread.sleep(50);
    }
    fail("No line matching " + regex + " in:\n" + output.toString().substring(read));
    return null;
  }

  public String printed() {
    return output.toString();
  }

  public WipVm vm() {
    return (WipVm)((DebugProcessImpl<?>)XDebuggerManager.getInstance(main.project).getCurrentSession().getDebugProcess()).getVm();
  }

  @Override
  public void close() {
    // Ends any session before the streams are restored, so its output is still captured.
    main.execute("stop");
    System.setOut(oldOut);
    System.setErr(oldErr);
  }
}
