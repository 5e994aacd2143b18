/*
 * Shape of a console message as read from protocol JSON. Enums hold its source, level and kind,
 * alongside the text, the location, an optional stack trace and argument objects.
 */
package org.jetbrains.wip.protocol.console;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.jsonProtocol.JsonField;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;

public interface ConsoleMessageValue {
  enum Source {XML, JAVASCRIPT, NETWORK, CONSOLE_API, STORAGE, APPCACHE, RENDERING, SECURITY, DEPRECATION, WORKER, OTHER, NO_ENUM_CONST}

  enum Level {LOG, WARNING, ERROR, DEBUG, INFO, NO_ENUM_CONST}

  enum Type {LOG, DIR, DIRXML, TABLE, TRACE, CLEAR, START_GROUP, START_GROUP_COLLAPSED, END_GROUP, ASSERT, TIMING, PROFILE, PROFILE_END, NO_ENUM_CONST}

  Source source();

  Level level();

  /**
   * When the message has no type field, reading uses "log".
   */
  @JsonField(defaultValue = "log")
  Type type();

  @Nullable
  String text();

  String url();

  /**
   * Counted from 1.
   */
  int line();

  int column();

  /**
   * Null when the message carries no stack trace.
   */
  @Nullable
  List<CallFrameValue> stackTrace();

  /**
   * The logged arguments as remote objects, or null when there are none.
   */
  @Nullable
  List<RemoteObjectValue> parameters();

  @Nullable
  String networkRequestId();
}
