// Stand-in for the IDE's ExecutionEnvironment: what a run of a configuration runs in.
package com.intellij.execution.runners;

import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
  private final Project project;

  public ExecutionEnvironment(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
