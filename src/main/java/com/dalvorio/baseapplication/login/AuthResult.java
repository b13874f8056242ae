/*
 * Parses an authorization result map. resultStatus is read directly, then the result string is
 * split into key=value pairs and only three known keys are kept. Every field stays null when the
 * map, the result string or that key is missing.
 */
package com.dalvorio.baseapplication.login;

import java.util.Map;

/**
 * 支付宝授权结果：resultStatus，以及 result 串（key=value&...）里的 result_code、auth_code、user_id
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;
    private String userId;

    /**
     * @param removeBrackets 去掉值两边的引号
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) return;
        for (String pair : result.split("&")) {
            // Splitting at the first '=' only keeps any later '=' inside the value; a piece with
            // no '=' is skipped.
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // With removeBrackets, auth_code="abc" becomes abc; a lone quote of length 1 is left
            // as it is.
            if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            // Other keys are ignored, and a repeated key keeps its last value.
            if (key.equals("result_code")) resultCode = value;
            else if (key.equals("auth_code")) authCode = value;
            else if (key.equals("user_id")) userId = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getUserId() {
        return userId;
    }
}
