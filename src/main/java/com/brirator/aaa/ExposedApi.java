package com.brirator.aaa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the methods that the LAN web server calls on the app (the ServiceControll methods).
 */
@Target(ElementType.METHOD)
public @interface ExposedApi {
}
