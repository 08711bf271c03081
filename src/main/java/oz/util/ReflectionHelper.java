package oz.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a public method of an object by name, for methods the object's declared type does not have
 * (user security logic, external modules, user data stores).
 * The method is the public one of that name whose parameters accept the arguments (null fits any object
 * parameter, a wrapper fits its primitive). An exception the method throws is rethrown as is if it is
 * unchecked, wrapped in a RuntimeException otherwise.
 */
public class ReflectionHelper
{
	/**
	 * calls the method; does nothing if target has no such method.
	 *
	 * @return its result, null if it has none or target has no such method
	 */
	public static Object invoke(Object target, Object[] args, String methodName)
	{
		Method m = findMethod(target, args, methodName);
		return m == null ? null : call(m, target, args);
	}

	/** calls the method; does nothing if target has no such method */
	public static void invokeMethod(Object target, Object[] args, String methodName)
	{
		invoke(target, args, methodName);
	}

	/**
	 * calls the method.
	 *
	 * @return its result
	 * @throws IllegalArgumentException target has no such method
	 */
	public static Object invokeWithResult(Object target, Object[] args, String methodName)
	{
		Method m = findMethod(target, args, methodName);
		if (m == null)
			throw new IllegalArgumentException(target.getClass().getName() + " has no method " + methodName
				+ " for " + args.length + " arguments");
		return call(m, target, args);
	}

	private static Method findMethod(Object target, Object[] args, String methodName)
	{
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(methodName) && accepts(methods[i].getParameterTypes(), args))
				return methods[i];
		}
		return null;
	}

	private static boolean accepts(Class[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			Class type = types[i];
			if (args[i] == null)
			{
				if (type.isPrimitive())
					return false;
				continue;
			}
			if (type.isPrimitive())
				type = wrapperOf(type);
			if (!type.isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class wrapperOf(Class primitive)
	{
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		return Character.class;
	}

	private static Object call(Method m, Object target, Object[] args)
	{
		try
		{
			m.trySetAccessible();
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
