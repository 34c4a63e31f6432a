// Stand-in for the outside utility library's AbstractFactory: the members this program calls.
package com.ibm.hcup.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates objects by class name through reflection.
 */
public class AbstractFactory {

	/**
	 * Loads the named class and calls the first public constructor whose parameters accept the
	 * arguments: each argument must be assignable to its parameter type (null fits any object
	 * parameter), so a constructor declared with interfaces takes concrete instances.
	 */
	public static Object createObject(String className, Object[] args) throws ReflectiveOperationException {
		Object[] actualArgs = (args == null) ? new Object[0] : args;
		Class<?> clazz = Class.forName(className);
		for (Constructor<?> ctor : clazz.getConstructors()) {
			if (accepts(ctor.getParameterTypes(), actualArgs)) {
				try {
					return ctor.newInstance(actualArgs);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw e;
				}
			}
		}
		throw new NoSuchMethodException("No public constructor of " + className + " accepts " + actualArgs.length
				+ " argument(s) of the given types");
	}

	private static boolean accepts(Class<?>[] paramTypes, Object[] args) {
		if (paramTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> type = box(paramTypes[i]);
			if (args[i] == null) {
				if (paramTypes[i].isPrimitive()) {
					return false;
				}
			} else if (!type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}
}
