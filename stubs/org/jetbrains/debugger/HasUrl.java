// Stand-in for the script debugger's HasUrl.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;

public interface HasUrl {
  @NotNull
  Url getUrl();
}
