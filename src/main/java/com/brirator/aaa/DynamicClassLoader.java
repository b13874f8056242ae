/*
 * Loads classes from raw class-file bytes, either into the base class's own loader when reflection
 * allows it or into a fresh child loader, and can create an instance of the result. Each call to
 * createLoaderClass makes its own loader.
 */
package com.brirator.aaa;

import java.lang.reflect.Method;

class DynamicClassLoader extends ClassLoader {
	    /**
	     * Matches the parameters of ClassLoader.defineClass(String, byte[], int, int), which is
	     * looked up by reflection below.
	     */
	    private static final Class<?>[] defineParamTypes = new Class[] {
	        String.class, byte[].class, int.class, int.class
	    };
	    private static final String proxyClassName = ProxyBase.class.getName();

	    DynamicClassLoader(ClassLoader parent) {
	        super(parent);
	    }

	    public static <T> T instantiateFrom(Class<? extends T> base, String fullClassName, byte[] loadedClass)
	        throws InstantiationException, IllegalAccessException
	    {
	        Class<T> proxyClass = createLoaderClass(base, fullClassName, loadedClass);
	        return proxyClass.newInstance();
	    }

	    public static <T> Class<T> createLoaderClass(Class<? extends T> base, String fullClassName, byte[] loadedClass) {
	        // The new loader's parent is the base class's loader, so the defined class can see
	        // base and its neighbours.
	        DynamicClassLoader loader = new DynamicClassLoader(base.getClassLoader());
	        @SuppressWarnings("unchecked") Class<T> proxyClass = (Class<T>)loader.defineClassSafely(fullClassName, loadedClass);
	        return proxyClass;
	    }

	    Class<?> defineClassSafely(String classname, byte[] classfile) throws ClassFormatError {
	        // Any exception from the reflective lookup, setAccessible or the call drops through to
	        // defining the class in this loader instead.
	        try {
	            // define the class in the parent loader when possible
	            Method method = ClassLoader.class.getDeclaredMethod("defineClass", defineParamTypes);
	            method.setAccessible(true);
	            return (Class<?>)method.invoke(getParent(), new Object[] { classname, classfile, 0, classfile.length });
	        }
	        catch (Exception e) {}

	        return defineClass(classname, classfile, 0, classfile.length);
	    }

	    @Override
	    protected synchronized Class<?> loadClass(String name, boolean resolve)
	        throws ClassNotFoundException
	    {
	        // Hands back the very ProxyBase class already loaded here, so generated classes share
	        // it with the caller rather than getting another copy.
	        if (name.equals(proxyClassName)) return ProxyBase.class;
	        return super.loadClass(name, resolve);
	    }
}
