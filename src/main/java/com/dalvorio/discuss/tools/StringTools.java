/*
 * Static helpers on top of the base StringTools. timeValue parses server timestamps with
 * TIME_FORMAT, and differTimeGMT builds relative labels from that value; the other methods stand
 * alone.
 */
package com.dalvorio.discuss.tools;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 社区用的字符串工具：在 baseapplication 的 isEmpty/isNotEmpty 之外，服务器时间（yyyy-MM-dd HH:mm:ss）的换算、
 * 链接和数字判断、内容类型名称、手机号打码
 */
public class StringTools extends com.dalvorio.baseapplication.tools.StringTools {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isHttp(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    public static boolean isNumber(String s) {
        // Accepts ASCII digits 0–9 only and needs the whole string to match, so a sign, a decimal
        // point or a space gives false.
        return isNotEmpty(s) && s.matches("\\d+");
    }

    /**
     * 服务器时间转为毫秒，不能解析时为 0
     */
    public static long timeValue(String time) {
        if (isEmpty(time)) return 0;
        try {
            // Creates a new formatter on each call and uses the device's default time zone. parse
            // reads from the start, so text after a valid time is ignored.
            return new SimpleDateFormat(TIME_FORMAT).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * 与现在相差多久：刚刚、N分钟前、N小时前、N天前，一个月以上显示日期
     */
    public static String differTimeGMT(String time) {
        long t = timeValue(time);
        // Text that can't be parsed is returned unchanged; empty or null text gives an empty
        // string.
        if (t == 0) return isEmpty(time) ? "" : time;
        long minutes = (System.currentTimeMillis() - t) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        // Integer division truncates: 150 minutes gives 2小时前, and 2000 minutes gives 1天前.
        if (minutes < 24 * 60) return minutes / 60 + "小时前";
        if (minutes < 30 * 24 * 60) return minutes / (24 * 60) + "天前";
        // From 30 days (43200 minutes) on, only the day of the timestamp is shown.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    /**
     * 由文字生成文件名：文字的 MD5（十六进制）
     */
    public static String generator(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x keeps leading zeros, so the name is always 32 lowercase hex characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the decimal hashCode if MD5 or UTF-8 is unavailable; a null s throws
            // here as well.
            return String.valueOf(s.hashCode());
        }
    }

    /**
     * 内容类型的名称：1 综合，2 书荒，3 书单，4 书评，5 短评，6 书籍
     */
    public static String getDiscussName(int type) {
        switch (type) {
            case 1: return "综合";
            case 2: return "书荒";
            case 3: return "书单";
            case 4: return "书评";
            case 5: return "短评";
            case 6: return "书籍";
            default: return "其他";
        }
    }

    /**
     * 手机号中间四位打码，如 138****8000
     */
    public static String hitenPhoneNum(String phone) {
        // Text shorter than 11 characters, or null, is returned unchanged. For longer text
        // everything from index 7 on is kept, so 13 characters keep their last six.
        if (phone == null || phone.length() < 11) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
