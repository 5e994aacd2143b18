// Stand-in for the IDE's RunConfiguration: a named, runnable setting of a configuration type.
package com.intellij.execution.configurations;

public interface RunConfiguration {
}
