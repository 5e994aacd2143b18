// Stand-in for the IDE's XDebuggerSettingsManager: the debugger settings, at their defaults.
package com.intellij.xdebugger.settings;

public class XDebuggerSettingsManager {
  private static final XDebuggerSettingsManager INSTANCE = new XDebuggerSettingsManager();
  private final DataViewSettings dataViewSettings = new DataViewSettings();

  public static XDebuggerSettingsManager getInstance() {
    return INSTANCE;
  }

  public DataViewSettings getDataViewSettings() {
    return dataViewSettings;
  }

  public static class DataViewSettings {
    public boolean isAutoExpressions() {
      // Always true, where the IDE gives the user's setting.
      return true;
    }
  }
}
