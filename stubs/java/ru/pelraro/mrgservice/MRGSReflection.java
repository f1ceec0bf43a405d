// Stand-in for the reflection helper of the maker's service SDK
// (ru.pelraro.mrgservice.MRGSReflection; the SDK's core is not here). Written for this project
// from its caller, MRGSMyTracker: finds classes by name, makes instances with their no-argument
// constructor and calls methods. A failure is logged and gives null, or is thrown when
// THROW_EXCEPTIONS is set.
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

public final class MRGSReflection {

    public static final boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            ReflectionCache.getClass(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Object invokeStaticMethod(String className, String method, Class<?>[] types, Object... args) {
        try {
            return ReflectionCache.getClass(className).getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            return fail("Fail to call " + className + "." + method, e);
        }
    }

    public static Instance createInstance(String className) {
        Object object = null;
        try {
            object = ReflectionCache.getClass(className).getConstructor().newInstance();
        } catch (Exception e) {
            fail("Fail to create " + className, e);
        }
        return new Instance(object);
    }

    private static Object fail(String message, Exception e) {
        MRGSLog.error(message, e);
        if (THROW_EXCEPTIONS) {
            throw new RuntimeException(message, e);
        }
        return null;
    }

    public static final class Instance {
        private final Object mObject;

        Instance(Object object) {
            mObject = object;
        }

        public Object getOriginalInstance() {
            return mObject;
        }

        /** Does nothing and gives null when the instance could not be made. */
        public Object invokeMethod(String method, Class<?>[] types, Object... args) {
            if (mObject == null) {
                return null;
            }
            try {
                return mObject.getClass().getMethod(method, types).invoke(mObject, args);
            } catch (Exception e) {
                return fail("Fail to call " + method, e);
            }
        }
    }

    public static final class ReflectionCache {
        private static final Map<String, Class<?>> sClasses = new HashMap<String, Class<?>>();

        public static synchronized Class<?> getClass(String className) throws ClassNotFoundException {
            Class<?> cls = sClasses.get(className);
            if (cls == null) {
                cls = Class.forName(className);
                sClasses.put(className, cls);
            }
            return cls;
        }
    }
}
