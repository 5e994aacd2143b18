/*
 * Registers the "Chromium Remote" run configuration type, with a single factory whose template is
 * a ChromiumRemoteDebugConfiguration with an empty name, tied to the project given.
 */
package com.jetbrains.chromium;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;

public class ChromiumRemoteDebugConfigurationType extends ConfigurationTypeBase {
  public ChromiumRemoteDebugConfigurationType() {
    super("ChromiumRemoteDebugType", "Chromium Remote", "Chromium Remote", AllIcons.Xml.Browsers.Chromium16);
    addFactory(new ConfigurationFactory(this) {
        @Override
        public boolean isConfigurationSingletonByDefault() {
        return true;
      }

      @Override
      public boolean canConfigurationBeSingleton() {
        return false;
      }
      
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new ChromiumRemoteDebugConfiguration(project, this, "");
      }
    });
  }
}
