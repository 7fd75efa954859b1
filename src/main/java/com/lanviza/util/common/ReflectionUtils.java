package com.lanviza.util.common;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Finds a method without parameters by name in the class or one of its superclasses, also
     * when it is not public; returns null when there is none.
     */
    public static Method findMethod(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
