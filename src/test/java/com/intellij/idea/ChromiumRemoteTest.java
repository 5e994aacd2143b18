package com.intellij.idea;

import org.junit.Test;

public class ChromiumRemoteTest {
  @Test
  public void breakpointFramesVariables() throws Exception {
    try (Chromium chromium = new Chromium(Chromium.resource("chromium/page.html")); Ide ide = new Ide()) {
      ide.run("break src/test/resources/chromium/a.js 4").run("debug ChromiumRemoteDebugType port=" + chromium.port);
      ide.expect("Breakpoint .*a.js:4 verified");
      ide.expect("Paused at .*a.js:4");
      ide.run("frames").expect("#0 tick .*a.js:4");
      ide.run("vars").expect("step = number 2");
    }
  }
}
