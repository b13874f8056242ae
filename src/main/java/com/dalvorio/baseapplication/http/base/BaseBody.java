/*
 * Abstract base whose subclasses turn themselves into string key/value pairs through toMap.
 */
package com.dalvorio.baseapplication.http.base;

import java.util.Map;

public abstract class BaseBody {

    public abstract Map<String, String> toMap();
}
