/*
 * Mutable holder for one public string field that starts out null.
 */
package com.rentetro.ads;

public class StringHolder {
    public String value = null;

    public String getValue() {
        return "";
    }
}
