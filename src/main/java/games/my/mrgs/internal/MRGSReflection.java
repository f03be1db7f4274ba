/*
 * Static reflection helpers used to load, create and call SDK classes by name. Every class lookup
 * goes through ReflectionCache, which stores each class found by Class.forName in a Hashtable
 * keyed by full name. Failures are logged. They are then rethrown as RuntimeException when
 * THROW_EXCEPTIONS is set; otherwise the helper returns null, does nothing, or yields an Instance
 * that wraps null. Instance carries an object created by the create helpers and can call its
 * public methods by name.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class MRGSReflection {

    // Package-private switch, false by default; when true, most helpers rethrow caught failures
    // wrapped in RuntimeException instead of only logging them. getField ignores it.
    static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {}

    /**
     * Returns true if class specified as String exists in classpath.
     */
    public static boolean isClassExists(@NonNull String fullClassName) {
        // A successful check also caches the class, so a following createDeclaredInstance for the
        // same name skips a second Class.forName. Class.forName with one argument also runs the
        // class's static initialisers.
        try {
            ReflectionCache.getClass(fullClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Sets the value of static field (third parameter) of class (first parameter) with specified name (second parameter).
     */
    public static void setStaticField(@NonNull String fullClassName, @NonNull String fieldName, @NonNull Object newValue) {
        try {
            Class<?> clazz = ReflectionCache.getClass(fullClassName);
            // getField finds public fields only, including inherited ones; passing null to set
            // works because the field is static.
            Field f = clazz.getField(fieldName);
            f.set(null, newValue);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", fullClassName, fieldName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
    }

    /**
     * Call dynamic method (second parameter) with no params on object (first param) and returns execution result or null, if nothing.
     *
     * @param obj - object that has dynamic method defined
     * @param methodName - name of the dynamic method to invoke via reflection, e.g. String.isEmpty(), ...
     * @return result of invoked method, if fails, returns "null", or throws exception if THROW_EXCEPTIONS is set
     */
    public static Object invokeDynamicMethod(@NonNull Object obj, @NonNull String methodName) {
        // With no varargs, args arrives as an empty array, so the count check compares 0 with 0
        // and passes.
        return invokeDynamicMethod(obj, methodName, new Class<?>[]{});
    }

    public static Object invokeDynamicMethod(@NonNull Object obj, @NonNull String methodName, @NonNull Class[] parameterTypes, @Nullable Object... args) {
        // The count check sits outside the try, so a mismatch always throws regardless of
        // THROW_EXCEPTIONS. For example, two types with one argument throws with the message "(2)
        // ... (1)". An explicit null args skips the check; Method.invoke accepts null only for
        // methods that take no parameters.
        if (args != null && args.length != parameterTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", parameterTypes.length, args.length));
        }
        try {
            // getMethod sees public methods only, including inherited ones, and matches parameter
            // types exactly.
            Method method = obj.getClass().getMethod(methodName, parameterTypes);
            // An exception thrown inside the target method arrives wrapped in
            // InvocationTargetException and is caught below. A null return therefore means a
            // failure, a void method, or a genuine null result.
            return method.invoke(obj, args);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", obj.getClass().getName(), methodName), e);
            if (MRGSReflection.THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

   static void invokeStaticMethod(@NonNull String fullClassName, @NonNull String methodName) {
       invokeStaticMethod(fullClassName, methodName, new Class<?>[]{});
   }

    /**
     * Calls static method of class (first parameter) with specified name (second parameter) and
     * parameters (third parameters) via reflection.
     */
    public static void invokeStaticMethod(@NonNull String fullClassName, @NonNull String methodName, @NonNull Class<?>[] parameterTypes, @Nullable Object... args) {
        if (args != null && args.length != parameterTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", parameterTypes.length, args.length));
        }
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            Method method = cls.getMethod(methodName, parameterTypes);
            // The return value is discarded; use invokeStaticMethodWithResult when it is needed.
            method.invoke(null, args);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", fullClassName, methodName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
    }

    /**
     * Calls static method of class (first parameter) with specified name (second parameter) and
     * parameters (third parameters) via reflection. Returns result or null.
     */
    public static Object invokeStaticMethodWithResult(@NonNull String fullClassName, @NonNull String methodName) {
        return invokeStaticMethodWithResult(fullClassName, methodName, new Class<?>[]{});
    }

    public static Object invokeStaticMethodWithResult(@NonNull String fullClassName, @NonNull String methodName, @NonNull Class<?>[] parameterTypes, @Nullable Object... args) {
        if (args != null && args.length != parameterTypes.length) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", parameterTypes.length, args.length));
        }
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            Method method = cls.getMethod(methodName, parameterTypes);
            return method.invoke(null, args);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", fullClassName, methodName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
            return null;
        }
    }

    /**
     * Returns static field of class (first parameter) with specified name (second parameter).
     */
    @Nullable public static Object getStaticField(@NonNull String fullClassName, @NonNull String fieldName) {
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            Field f = cls.getField(fieldName);
            return f.get(null);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", fullClassName, fieldName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
            return null;
        }
    }

    @Nullable
    public static Object getEnumValue(@NonNull String enumClassName, @NonNull String enumValue) {
        Object result = null;
        try {
            Class<?> enumClass = ReflectionCache.getClass(enumClassName);
            // A class that is not an enum yields null without any log entry.
            if (enumClass.isEnum()) {
                Object[] enumConstants = enumClass.getEnumConstants();
                for (Object target : enumConstants) {
                    String name = ((Enum) target).name();
                    // Matching is case-sensitive on the constant name; enum names are unique, so
                    // at most one constant matches. An unknown name returns null.
                    if (name.equals(enumValue)) {
                        result = target;
                    }
                }
            }
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", enumClassName, enumValue), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Creates instance of class specified by full name (as String) with implicit empty(default) constructor.
     * The wrapped instance is null, if fails.
     */
    public static @NonNull Instance createInstance(@NonNull String fullClassName) {
        Instance instance  = new Instance();
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            // Class.newInstance needs an accessible no-argument constructor, so a package-private
            // class from another package fails here and leaves the wrapped object null.
            instance.create(cls);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", fullClassName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * Creates instance of class specified by full name (as String) with its declared empty constructor,
     * which may be non-public.
     * The wrapped instance is null, if fails.
     */
    public static @NonNull Instance createDeclaredInstance(@NonNull String fullClassName) {
        Instance instance  = new Instance();
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            instance.createDeclared(cls);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", fullClassName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * Creates instance of class specified by full name (as String) with constructor that matched to param types
     * (second parameter) and constructor args (third parameter).
     * The wrapped instance is null, if fails.
     */
    public static @NonNull Instance createInstance(@NonNull String fullClassName, @NonNull Class<?>[] parameterTypes, @NonNull Object... args) {

        Instance instance = new Instance();
        try {
            Class<?> cls = ReflectionCache.getClass(fullClassName);
            // getConstructor considers public constructors only, and the parameter types must
            // match exactly.
            instance.create(cls, parameterTypes, args);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", fullClassName), e);
            if (MRGSReflection.THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
        return instance;
    }

    // Reads only a field declared on the target's own runtime class, not one inherited from a
    // superclass. Private fields are readable because access checks are switched off. Any
    // Throwable is logged and produces null, whatever THROW_EXCEPTIONS says.
    public static @Nullable <T> T getField(@NonNull Object target, @NonNull String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (Throwable t) {
            t.printStackTrace();
            MRGSLog.error(String.format("[REFLECTION] Fail get field %s.%s via reflection", target.getClass().getName(), name), t);
        }
        return null;
    }

    static class ReflectionCache {

        /**
         * Hashtable synchronises each single call. A class that is not found is never stored,
         * because forName throws before put, so a missing class is searched again on every call.
         */
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

        static @NonNull Class<?> getClass(@NonNull String fullClassName) throws ClassNotFoundException {
            // containsKey and get are separate calls. Two threads may both miss and both load the
            // same class, which only stores the same value twice.
            if (CLASS_CACHE.containsKey(fullClassName)) {
                return CLASS_CACHE.get(fullClassName);
            } else {
                Class clazz = Class.forName(fullClassName);
                CLASS_CACHE.put(fullClassName, clazz);
                return clazz;
            }
        }
    }

    // Wraps the object produced by the create helpers; a null mInstance means creation failed, and
    // the caller must check getOriginalInstance.
    public static class Instance {
        private Object mInstance;

        Instance() {
            mInstance = null;
        }

        Instance(@NonNull Object instance) {
            this.mInstance = instance;
        }

        @Nullable
        public Object getOriginalInstance() {
            return mInstance;
        }

        private void create(@NonNull Class<?> cls)
                throws IllegalAccessException, InstantiationException {
            mInstance = cls.newInstance();
        }

        private void create(@NonNull Class<?> cls, @NonNull Class<?>[] parameterTypes, @Nullable Object... args)
                throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            Constructor<?> constructor = cls.getConstructor(parameterTypes);
            mInstance = constructor.newInstance(args);
        }

        private void createDeclared(@NonNull Class<?> cls)
                throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            // setAccessible lets a private or package-private no-argument constructor be called
            // from this package.
            constructor.setAccessible(true);
            mInstance =  constructor.newInstance();
        }

        Object invokeMethod(@NonNull String methodName) {
            return invokeMethod(methodName, new Class<?>[]{});
        }
        /**
         * Calls dynamic method (first parameter) via reflection on instance created previously. Returns result or null.
         */
        public Object invokeMethod(@NonNull String methodName, @NonNull Class<?>[] parameterTypes, @Nullable Object... args) {
            // The argument count is checked before the null-instance check, so a mismatch throws
            // even when no object exists.
            if (args != null && args.length != parameterTypes.length) {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", parameterTypes.length, args.length));
            }
            // Calling a method on a wrapper whose creation failed only logs and returns null; it
            // never throws here.
            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                return null;
            }
            try {
                Method method = mInstance.getClass().getMethod(methodName, parameterTypes);
                return method.invoke(mInstance, args);
            } catch (Exception e) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), e);
                if (MRGSReflection.THROW_EXCEPTIONS)
                    throw new RuntimeException(e);
            }
            return null;
        }
    }
}
