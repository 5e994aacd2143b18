// Stand-in for the script debugger's SourceInfo: the file position of a script position.
package org.jetbrains.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class SourceInfo extends XSourcePositionImpl {
  public SourceInfo(VirtualFile file, int line) {
    super(file, line);
  }
}
