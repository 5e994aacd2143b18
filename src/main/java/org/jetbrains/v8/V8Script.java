/*
 * Script reported by the V8 VM, identified by its numeric id; equals and hashCode use only that
 * id.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Urls;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.ScriptBase;

public class V8Script extends ScriptBase {
  final int id;

  public V8Script(int id, Script.Type type, @Nullable String name, int lineOffset, int columnOffset, int endLine) {
    // A script with a null or empty name gets a "vm" URI built from its id, e.g. id 42 uses the
    // string "42"; named scripts get a local file URL.
    super(type, StringUtil.isEmpty(name) ? Urls.newUri("vm", Integer.toString(id)) : Urls.newLocalFileUrl(name), lineOffset, columnOffset, endLine);

    this.id = id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof V8Script)) {
      return false;
    }

    V8Script other = ((V8Script)obj);
    return other.id == id;
  }
}
