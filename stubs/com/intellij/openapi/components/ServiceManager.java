// Stand-in for the IDE's ServiceManager: the application services, one instance each, created on
// first use from the registered implementation class (else the class itself) by its no-arg
// constructor.
package com.intellij.openapi.components;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ServiceManager {
  private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new HashMap<Class<?>, Class<?>>();
  private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

  public static synchronized <T> void register(Class<T> serviceClass, Class<? extends T> implementationClass) {
    IMPLEMENTATIONS.put(serviceClass, implementationClass);
  }

  public static synchronized <T> T getService(Class<T> serviceClass) {
    Object service = SERVICES.get(serviceClass);
    if (service == null) {
      Class<?> implementationClass = IMPLEMENTATIONS.get(serviceClass);
      try {
        Constructor<?> constructor = (implementationClass == null ? serviceClass : implementationClass).getDeclaredConstructor();
        constructor.setAccessible(true);
        service = constructor.newInstance();
      }
      catch (Exception e) {
        throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
      }
      SERVICES.put(serviceClass, service);
    }
    return serviceClass.cast(service);
  }
}
