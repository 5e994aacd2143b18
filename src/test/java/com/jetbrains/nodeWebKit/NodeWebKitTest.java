/*
 * Tests the NodeWebKit run configuration, both end to end through Ide with the stubs/nw executable
 * and with NodeWebKitProcessState in isolation. url builds a state, runs prepareDebug and reads
 * its private url field by reflection, or returns the error message when the callback is rejected
 * or an ExecutionException is thrown; main, rawUrl and packagedApp compare those strings.
 * parameters records the command line by overriding GeneralCommandLine's add methods.
 * consoleFilter runs bash through MyProcessHandler and checks which output lines reach listeners.
 */
package com.jetbrains.nodeWebKit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.idea.Ide;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Key;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

public class NodeWebKitTest {
  private static final String APP = new File("src/test/resources/nw").getAbsolutePath();

  @Test
  public void run() throws Exception {
    try (Ide ide = new Ide()) {
      ide.run("run NodeWebKit executable=stubs/nw inputPath=" + APP).expect("INFO:CONSOLE.*\"tick 3\"");
    }
  }

  @Test
  public void debug() throws Exception {
    try (Ide ide = new Ide()) {
      ide.run("break src/test/resources/nw/index.html 4").run("debug NodeWebKit executable=stubs/nw inputPath=" + APP);
      ide.expect("Breakpoint .*nw/index.html:4 verified");
      ide.expect("Paused at .*nw/index.html:4");
      ide.run("frames").expect("#0 tick .*nw/index.html:4");
      ide.run("vars").expect("step = number 3");
    }
  }

  /**
   * Each call builds a fresh configuration on a new project, so states share nothing.
   */
  private static NodeWebKitProcessState state(String inputPath, String parameters) {
    NodeWebKitRunConfiguration configuration = new NodeWebKitRunConfiguration(new ProjectImpl("p"), null, "");
    configuration.setInputPath(inputPath);
    configuration.setProgramParameters(parameters);
    return new NodeWebKitProcessState(configuration, new ExecutionEnvironment(configuration.getProject()));
  }

  // the main URL that prepareDebug finds, or its error
  private static String url(String inputPath, String parameters) throws Exception {
    NodeWebKitProcessState state = state(inputPath, parameters);
    try {
      ActionCallback callback = state.prepareDebug();
      // Waits up to 10 seconds; a callback that is not rejected falls through to reading the
      // field.
      callback.waitFor(10000);
      if (callback.isRejected()) {
        return callback.getError();
      }
    }
    catch (ExecutionException e) {
      return e.getMessage();
    }
    Field url = NodeWebKitProcessState.class.getDeclaredField("url");
    url.setAccessible(true);
    return url.get(state).toString();
  }

  private static File app(String packageJson) throws Exception {
    File dir = Files.createTempDirectory("nw").toFile();
    // null leaves the directory without package.json, for the missing-manifest case.
    if (packageJson != null) {
      Files.write(new File(dir, "package.json").toPath(), packageJson.getBytes());
    }
    return dir;
  }

  @Test
  public void main() throws Exception {
    // the top-level "main", not the one in "window"
    assertEquals("file://" + APP + "/index.html", url(APP, null));
    // A manifest without "main" yields no URL.
    assertEquals("Cannot get main URL", url(app("{\"name\": \"a\"}").getPath(), null));
    assertEquals("Main file not valid", url(app("{\"main\": \"gone.html\"}").getPath(), null));
    assertEquals("Manifest file not found, package.json not exists", url(app(null).getPath(), null));
    assertEquals("nodewebkit app doesn't exist /none", url("/none", null));
    // The path exists but is not an app directory, which gives a different message from the
    // missing path above.
    assertEquals("Unknown file /dev/null", url("/dev/null", null));
  }

  @Test
  public void rawUrl() throws Exception {
    String dir = app(null).getPath();
    assertEquals("http://localhost:1/a.html", url(dir, "--rawUrl=http://localhost:1/a.html"));
    assertEquals("file://" + APP + "/index.html", url(dir, "--rawUrl=" + APP + "/index.html"));
    // A relative rawUrl is resolved against inputPath; a missing target gives "Main file not
    // valid".
    assertEquals("file://" + APP + "/index.html", url(APP, "--rawUrl=index.html"));
    assertEquals("Main file not valid", url(APP, "--rawUrl=gone.html"));
  }

  private static List<String> parameters(NodeWebKitProcessState state, int debugPort) throws Exception {
    final List<String> parameters = new ArrayList<String>();
    // Overrides collect parameters in order instead of adding them to a real command line.
    state.configureCommandLine(new GeneralCommandLine() {
      @Override
      public void addParameter(String parameter) {
        parameters.add(parameter);
      }

      @Override
      public void addParameters(List<String> list) {
        parameters.addAll(list);
      }
    }, debugPort);
    return parameters;
  }

  @Test
  public void parameters() throws Exception {
    String given = "--remote-debugging-port=1 --rawUrl=index.html \"a b\"";
    // a run passes them all on
    assertEquals(Arrays.asList("--remote-debugging-port=1", "--rawUrl=index.html", "a b", APP), parameters(state(APP, given), -1));
    NodeWebKitProcessState state = state(APP, given);
    // prepareDebug runs first so the next configureCommandLine builds the debug form; its callback
    // is not awaited here.
    state.prepareDebug();
    List<String> parameters = parameters(state, 9);
    // In debug mode the given port is replaced by 9, and rawUrl by a base64 data: URL, while the
    // remaining parameters keep their order.
    assertEquals("--remote-debugging-port=9", parameters.get(0));
    assertTrue(parameters.get(1).startsWith("--url=data:text/html;base64,"));
    assertEquals(Arrays.asList("a b", APP), parameters.subList(2, parameters.size()));
  }

  private static File zip(String... names) throws Exception {
    // The .nw extension marks a packaged app; entries are copied from APP under the same names.
    File file = File.createTempFile("app", ".nw");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(new File(APP, name).toPath()));
      }
    }
    return file;
  }

  @Test
  public void packagedApp() throws Exception {
    String url = url(zip("package.json", "index.html").getPath(), null);
    assertTrue(url, url.matches("file:///.*node-webkit.*/index.html") && new File(url.substring(7)).isFile());
    assertEquals("Manifest file not found, package.json not exists", url(zip("index.html").getPath(), null));
  }

  @Test
  public void consoleFilter() throws Exception {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath("bash");
    commandLine.addParameter("-c");
    // One console-format line on stdout, one on stderr, and one non-console error line on stderr.
    commandLine.addParameter("echo '[1:0101/2:INFO:CONSOLE(3)] out'; echo '[1:0101/2:INFO:CONSOLE(3)] console' >&2; echo '[1:0101/2:ERROR:a.cc(3)] error' >&2");
    // StringBuffer because the listener is called from the handler's reader threads.
    final StringBuffer text = new StringBuffer();
    final CountDownLatch ended = new CountDownLatch(1);
    NodeWebKitProcessState.MyProcessHandler handler = new NodeWebKitProcessState.MyProcessHandler(commandLine);
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        text.append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        ended.countDown();
      }
    });
    handler.startNotify();
    assertTrue(ended.await(10, TimeUnit.SECONDS));
    // only standard error's console lines are left out
    assertTrue(text.toString(), text.indexOf("out\n") > 0 && text.indexOf("error\n") > 0 && text.indexOf("console") < 0);
  }
}
