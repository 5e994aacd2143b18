// Stand-in for the JavaScript debugger's JsFileUtil.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class JsFileUtil {
  // The text (UTF-8) of the resource beside the class, read on first use.
  public static NotNullLazyValue<String> createClassResourceLoader(final Class<?> aClass, final String name) {
    return new NotNullLazyValue<String>() {
      @Override
      protected String compute() {
        try {
          return FileUtil.loadTextAndClose(new InputStreamReader(aClass.getResourceAsStream(name), StandardCharsets.UTF_8));
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  // At most 50 characters: a longer title keeps its start and end.
  public static String trimTitle(String title) {
    return title.length() <= 50 ? title : title.substring(0, 24) + "..." + title.substring(title.length() - 23);
  }
}
