// Stand-in for the IDE's DumbService: the stand-in IDE never indexes, so it is never "dumb".
package com.intellij.openapi.project;

import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.Nullable;

public class DumbService {
  private static final DumbService INSTANCE = new DumbService();

  public static DumbService getInstance(Project project) {
    return INSTANCE;
  }

  public <T> T tryRunReadActionInSmartMode(Computable<T> task, @Nullable String notification) {
    return task.compute();
  }
}
