// Stand-in for the IDE's HtmlUtil.
package com.intellij.xml.util;

import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public class HtmlUtil {
  public static boolean isScriptTag(@Nullable XmlTag tag) {
    return tag != null && tag.getName().equalsIgnoreCase("script");
  }
}
