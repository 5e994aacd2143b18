package org.jetbrains.v8;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.Nullable;

/**
 * What a V8 version supports; an unknown (null) version is taken as a recent one.
 */
public final class V8VersionFeatures {
  private V8VersionFeatures() {
  }

  public static boolean isRegExpBreakpointSupported(@Nullable String version) {
    return isAtLeast(version, "3.10");
  }

  /**
   * Whether the "running" flag of responses tells the VM's state.
   */
  public static boolean isRunningAccurate(@Nullable String version) {
    return isAtLeast(version, "3.11");
  }

  public static boolean isRestartFrameSupported(@Nullable String version) {
    return isAtLeast(version, "3.12");
  }

  private static boolean isAtLeast(@Nullable String version, String minimum) {
    // A null version passes every check; otherwise versions compare by numeric parts, e.g. "3.9.1"
    // is below "3.10", so regexp breakpoints are off for it.
    return version == null || StringUtil.compareVersionNumbers(version, minimum) >= 0;
  }
}
