// Stand-in for the IDE's JavaScriptFileType: the file type of .js files.
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;

public class JavaScriptFileType extends FileType {
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();

  private final Language language = new Language(this);

  private JavaScriptFileType() {
    super("JavaScript");
  }

  public Language getLanguage() {
    return language;
  }
}
