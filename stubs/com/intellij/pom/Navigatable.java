// Stand-in for the IDE's Navigatable: something the IDE can show in an editor.
package com.intellij.pom;

public interface Navigatable {
}
