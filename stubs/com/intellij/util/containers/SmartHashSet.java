// Stand-in for the IDE platform's SmartHashSet: a set that is usually small.
package com.intellij.util.containers;

import java.util.HashSet;

public class SmartHashSet<T> extends HashSet<T> {
}
