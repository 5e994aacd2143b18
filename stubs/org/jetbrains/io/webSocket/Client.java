// Stand-in for the IDE's WebSocket Client: a connected browser extension, with user data. What the
// JSON-RPC server sends it goes to send (the Chrome extension stand-in takes it).
package org.jetbrains.io.webSocket;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Client implements UserDataHolder {
  private final Map<Key<?>, Object> userData = new ConcurrentHashMap<Key<?>, Object>();

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T)userData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, @Nullable T value) {
    if (value == null) {
      userData.remove(key);
    }
    else {
      userData.put(key, value);
    }
  }

  /**
   * A call of the server: rawPart (JSON, if any) is its first argument, as it is; false when not sent.
   */
  public boolean send(String domain, String command, @Nullable CharSequence rawPart, Object[] params) {
    return false;
  }
}
