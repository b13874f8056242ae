/*
 * Holds a String code and an int message, with no accessors.
 */
package com.dalvorio.baseapplication.been;

public class ComplaintRespose {

    private String code;
    private int message;
}
