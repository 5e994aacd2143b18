// Stand-in for the IDE's ProgressIndicator: the progress of a task (not shown by the stand-in IDE).
package com.intellij.openapi.progress;

public class ProgressIndicator {
}
