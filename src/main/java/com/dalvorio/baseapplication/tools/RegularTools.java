/*
 * matches() needs the whole string to fit, so a "+86" prefix or spaces fail, and null gives false.
 */
package com.dalvorio.baseapplication.tools;

public class RegularTools {

    /**
     * 11 位、以 1 开头的手机号
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }
}
