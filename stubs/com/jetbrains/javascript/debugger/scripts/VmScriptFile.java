// Stand-in for the JavaScript debugger's VmScriptFile: a script without a file, its text its source.
package com.jetbrains.javascript.debugger.scripts;

import com.intellij.openapi.util.AsyncResult;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptManager;

import java.nio.charset.StandardCharsets;

public class VmScriptFile extends LightVirtualFile {
  private final Script script;
  private final ScriptManager scriptManager;

  public VmScriptFile(Script script, ScriptManager scriptManager) {
    super(script.getUrl().toDecodedForm(), "");
    this.script = script;
    this.scriptManager = scriptManager;
  }

  @Override
  public String getPath() {
    return getName();
  }

  @Override
  public String getUrl() {
    return script.getUrl().toExternalForm();
  }

  // Waits for the source (not on the thread that reads the VM's messages).
  @Override
  public byte[] contentsToByteArray() {
    AsyncResult<String> source = scriptManager.getSource(script);
    source.waitFor(5000);
    String text = source.getResult();
    return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
  }
}
