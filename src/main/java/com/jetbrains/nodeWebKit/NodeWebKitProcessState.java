/*
 * Prepares and launches a node-webkit app for debugging. It first finds the app's main page URL,
 * either from a "--rawUrl=" program parameter or from the "main" entry of package.json; a packaged
 * file is unzipped in the background to read that manifest. Calls must come in order: prepareDebug
 * sets url, configureCommandLine uses url to add the debugging arguments and build vmConnection,
 * and createProcessHandler hands vmConnection to MyProcessHandler. programParametersList is shared
 * state: it is re-parsed from the configuration and then stripped of arguments that this class
 * supplies itself.
 */
package com.jetbrains.nodeWebKit;

import com.google.common.io.Files;
import com.google.gson.stream.JsonReader;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.platform.templates.github.ZipUtil;
import com.intellij.util.Base64Converter;
import com.intellij.util.SystemProperties;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.io.URLUtil;
import com.jetbrains.debugger.wip.WipRemoteVmConnection;
import com.jetbrains.javascript.debugger.execution.DebuggableProcessState;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.sourcemap.SourceResolver;

class NodeWebKitProcessState extends DebuggableProcessState<NodeWebKitRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(NodeWebKitProcessState.class);

  /**
   * Matches stderr lines that begin with a log prefix ending in CONSOLE, such as
   * "[12:34/56:INFO:CONSOLE(3)] ...", so the handler can drop them.
   */
  private static final Pattern SKIPPED_CONSOLE_MESSAGE_PATTERN = Pattern.compile("^\\[\\d+:\\d+/\\d+:[A-Z]+:CONSOLE");

  static final String PACKAGE_JSON = "package.json";

  private Url url;
  private WipRemoteVmConnection vmConnection;

  /**
   * Null when the configuration has no program parameters; prepareDebug removes entries from it in
   * place.
   */
  private List<String> programParametersList;

  public NodeWebKitProcessState(@NotNull NodeWebKitRunConfiguration configuration, @NotNull ExecutionEnvironment environment) {
    super(configuration, environment);
  }

  @Nullable
  private static String getMainUrl(@NotNull Reader reader) throws IOException {
    try {
      JsonReader gsonReader = new JsonReader(reader);
      gsonReader.beginObject();
      while (gsonReader.hasNext()) {
        //noinspection SpellCheckingInspection
        if (gsonReader.nextName().equals("main")) {
          return gsonReader.nextString();
        }
        else {
          gsonReader.skipValue();
        }
      }
      return null;
    }
    finally {
      reader.close();
    }
  }

  @NotNull
  @Override
  protected ActionCallback prepareDebug() throws ExecutionException {
    // Re-parse first so the removals below work on a fresh list rather than one already stripped.
    initProgramParameters();

    String rawUrl = null;
    if (!ContainerUtil.isEmpty(programParametersList)) {
      for (Iterator<String> iterator = programParametersList.iterator(); iterator.hasNext(); ) {
        String parameter = iterator.next();
        // Any user-given debugging port is dropped because configureCommandLine adds its own;
        // "--rawUrl=index.html" yields rawUrl "index.html" and is also removed, so the app never
        // sees it. If "--rawUrl=" is repeated, the last one wins.
        if (parameter.startsWith("--remote-debugging-port=")) {
          iterator.remove();
        }
        else if (parameter.startsWith("--rawUrl=")) {
          rawUrl = parameter.substring("--rawUrl=".length());
          iterator.remove();
        }
      }
    }

    if (rawUrl == null) {
      try {
        File debuggedFile = new File(getInputPath());
        if (debuggedFile.isDirectory()) {
          rawUrl = getMainUrlFromManifest(debuggedFile);
        }
        else if (debuggedFile.isFile()) {
          // packaged app: unpack it in the background to find the main URL
          final ActionCallback callback = new ActionCallback();
          ProgressManager.getInstance().run(new Task.Backgroundable(environment.getProject(), "Unpacking node-webkit app...") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
              try {
                File tempDir = FileUtil.createTempDirectory("node-webkit", "idea");
                ZipUtil.unzip(indicator, tempDir, debuggedFile, null, null, true);
                // In this branch url is set here on the background thread, because the early
                // return below skips the assignment at the end of the method.
                url = parseRawUrl(getMainUrlFromManifest(tempDir), tempDir.getPath());
              }
              catch (Exception e) {
                callback.reject(e.getMessage());
                LOG.error("Cannot unpack packaged app " + debuggedFile.getPath(), e);
              }
            }

            @Override
            public void onCancel() {
              callback.reject("canceled");
            }

            @Override
            public void onSuccess() {
              callback.setDone();
            }
          });
          // The caller must wait for this callback before configureCommandLine reads url.
          return callback;
        }
        else if (debuggedFile.exists()) {
          throw new ExecutionException("Unknown file " + debuggedFile.getPath());
        }
        else {
          throw new ExecutionException("nodewebkit app doesn't exist " + debuggedFile.getPath());
        }
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }

    // A relative main URL is resolved against the input path itself, which is the app directory
    // here.
    url = parseRawUrl(rawUrl, getInputPath());
    return ActionCallback.DONE;
  }

  @Nullable
  private static String getMainUrlFromManifest(@NotNull File parent) throws IOException, ExecutionException {
    File packageFile = new File(parent, PACKAGE_JSON);
    if (!packageFile.exists()) {
      throw new ExecutionException("Manifest file not found, " + PACKAGE_JSON + " not exists");
    }

    //noinspection IOResourceOpenedButNotSafelyClosed
    return getMainUrl(Files.newReader(packageFile, CharsetToolkit.UTF8_CHARSET));
  }

  @Override
  protected void configureCommandLine(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException {
    // A port of -1 means a plain run, so only the parameters are needed and url is not required.
    // Otherwise prepareDebug must already have set url.
    if (debugPort == -1) {
      initProgramParameters();
    }
    else {
      LOG.assertTrue(url != null);
      commandLine.addParameter("--remote-debugging-port=" + debugPort);
      if (SystemProperties.getBooleanProperty("nodewebkit.use.bootstrap", true)) {
        // The app starts on a tiny data: page whose title names the real URL, and the connection
        // is given both URLs. Setting the nodewebkit.use.bootstrap system property to false skips
        // this page.
        String bootstrapUrl = "data:text/html;base64," + Base64Converter.encode("<!DOCTYPE html><title>Loading " + url + "</title>");
        commandLine.addParameter("--url=" + bootstrapUrl);
        vmConnection = new WipRemoteVmConnection(url, bootstrapUrl);
      }
      else {
        vmConnection = new WipRemoteVmConnection(url);
      }
    }

    // In debug mode the list was stripped earlier, so user values for the port and "--rawUrl=" are
    // not repeated.
    if (programParametersList != null){
      commandLine.addParameters(programParametersList);
    }

    addInputPathArg(commandLine);
  }

  @NotNull
  private static Url parseRawUrl(@Nullable String rawUrl, @NotNull String appParent) throws ExecutionException {
    if (rawUrl == null) {
      throw new ExecutionException("Cannot get main URL");
    }

    String url;
    if (URLUtil.containsScheme(rawUrl) || SourceResolver.isAbsolute(rawUrl)) {
      url = rawUrl;
    }
    else {
      url = "file://" + appParent + '/' + rawUrl;
    }

    Url parsedUrl = Urls.parseEncoded(url);
    if (parsedUrl == null) {
      throw new ExecutionException("Cannot parse main URL: " + url);
    }

    if (parsedUrl.isInLocalFileSystem() && !new File(parsedUrl.getPath()).isFile()) {
      throw new ExecutionException("Main file not valid");
    }
    return parsedUrl;
  }

  private void initProgramParameters() {
    String programParameters = configuration.getProgramParameters();
    // Splits the string into separate arguments, so a quoted argument that contains spaces stays
    // whole.
    programParametersList = StringUtil.isEmpty(programParameters) ? null : ParametersListUtil.parse(programParameters);
  }

  @Override
  protected ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine, int debugPort) throws ExecutionException {
    // Runs without debugging use the base handler, which has no connection.
    if (debugPort == -1) {
      return super.createProcessHandler(commandLine, debugPort);
    }

    MyProcessHandler processHandler = new MyProcessHandler(commandLine);
    // vmConnection is set only by the debug branch of configureCommandLine, so that method must
    // run before this one.
    LOG.assertTrue(vmConnection != null);
    processHandler.vmConnection = vmConnection;
    return processHandler;
  }

  static class MyProcessHandler extends ColoredProcessHandler {
    WipRemoteVmConnection vmConnection;

    public MyProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
      super(commandLine);
    }

    @Override
    public void coloredTextAvailable(String text, Key attributes) {
      // The cheap checks on stream type and first character run before the regex, and only stderr
      // is filtered.
      if (attributes == ProcessOutputTypes.STDERR && !text.isEmpty() && text.charAt(0) == '[' && SKIPPED_CONSOLE_MESSAGE_PATTERN.matcher(text).find()) {
        return;
      }
      super.coloredTextAvailable(text, attributes);
    }
  }
}
