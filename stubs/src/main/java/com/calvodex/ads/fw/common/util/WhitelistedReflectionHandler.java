// Stand-in for the framework's guarded reflection (com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler): loads only the allowed class and hands out only the listed methods.
package com.calvodex.ads.fw.common.util;

import java.lang.reflect.Method;
import java.util.Set;

public class WhitelistedReflectionHandler {

    private Class<?> loaded;
    private Set<String> allowedMethods;

    /** Loads className, which must be allowedClass; later lookups may name only allowedMethods. */
    public void forName(String className, String allowedClass, Set<String> allowedMethods) throws ClassNotFoundException {
        if (className == null || !className.equals(allowedClass)) {
            throw new SecurityException("Class not allowed: " + className);
        }
        this.loaded = Class.forName(className);
        this.allowedMethods = allowedMethods;
    }

    public Method getDeclaredMethod(String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        if (loaded == null || allowedMethods == null || !allowedMethods.contains(name)) {
            throw new SecurityException("Method not allowed: " + name);
        }
        return loaded.getDeclaredMethod(name, parameterTypes);
    }

    public Object newInstance() throws ReflectiveOperationException {
        if (loaded == null) {
            throw new IllegalStateException("No class loaded");
        }
        return loaded.getDeclaredConstructor().newInstance();
    }
}
