// Stand-in for the IDE's JavaScriptSupportLoader: the JavaScript file type.
package com.intellij.lang.javascript;

public class JavaScriptSupportLoader {
  public static final JavaScriptFileType JAVASCRIPT = JavaScriptFileType.INSTANCE;
}
