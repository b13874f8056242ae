/*
 * Singleton Function2 that maps any object to its runtime class with getClass.
 */
package com.brirator.aaa;

public class ClassResolver implements Function2<Class<?>,Object> {

	static public final ClassResolver INSTANCE = new ClassResolver();

	private ClassResolver(){
	}

	@Override
	public Class<?> compute(Object utils) {
		return utils.getClass();
	}
}
