// Stand-in for the IDE's XValueChildrenList: named child values, in order.
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only named values, where the IDE's list also takes value groups.
 */
public class XValueChildrenList {
  private final List<String> names = new ArrayList<String>();
  private final List<XValue> values = new ArrayList<XValue>();

  public void add(String name, XValue value) {
    names.add(name);
    values.add(value);
  }

  public int size() {
    return names.size();
  }

  public String getName(int index) {
    return names.get(index);
  }

  public XValue getValue(int index) {
    return values.get(index);
  }
}
