// Stand-in for the IDE's AllIcons: the IDE's icons, as named empty icons.
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class AllIcons {
  public static class Actions {
    public static final Icon Restart = icon("Restart");
  }

  public static class Debugger {
    public static final Icon Db_verified_breakpoint = icon("Db_verified_breakpoint");
    public static final Icon Db_invalid_breakpoint = icon("Db_invalid_breakpoint");
    public static final Icon Value = icon("Value");
  }

  public static class Xml {
    public static class Browsers {
      public static final Icon Chromium16 = icon("Chromium16");
      public static final Icon Node_webkit16 = icon("Node_webkit16");
    }
  }

  private static Icon icon(final String name) {
    // Paints nothing and is always 16 by 16, where the IDE loads each icon's image.
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
      }

      @Override
      public int getIconWidth() {
        return 16;
      }

      @Override
      public int getIconHeight() {
        return 16;
      }

      @Override
      public String toString() {
        return name;
      }
    };
  }
}
