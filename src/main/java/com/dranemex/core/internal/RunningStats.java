package com.dranemex.core.internal;

import org.json.JSONObject;

/** 记录创建时间和各分段的运行计数 */
public class RunningStats {
    public long createTime;
    public int[] runningCounts;

    public RunningStats(){
        createTime = System.currentTimeMillis();
        runningCounts = new int[1];
    }

    public void incrementRunning() {
        try {
            // Only the last period is counted.
            runningCounts[runningCounts.length - 1]++;

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void fillJson(JSONObject json) {
        try {
            json.put("createtime", createTime);
            String periodCounts = "";

            if(runningCounts != null && runningCounts.length > 0) {
                for (int k = 0; k < runningCounts.length; k++) {
                    periodCounts +=  runningCounts[k];
                    periodCounts += ":";
                }
                // A trailing "0" is always appended, e.g. [3] is written as "3:0". Reading that
                // back gives [3,0], so later increments go to a new last period.
                periodCounts += "0";
            }
            // A null or empty array is written as "".
            json.put("runninginfo", periodCounts);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean readFromJson(JSONObject json) {
        try {
            if(json.has("createtime")) {
                createTime = json.getLong("createtime");
            }

            if(json.has("runninginfo")) {
                String periodCounts = json.getString("runninginfo");
                if(periodCounts != null && periodCounts.length() > 0) {
                    // Empty segments stay 0, e.g. "3::5" gives [3,0,5]; an empty string leaves the
                    // current counts unchanged.
                    String[] counts = periodCounts.split(":");
                    if(counts != null && counts.length > 0) {
                        runningCounts = new int[counts.length];
                        for(int k = 0; k < runningCounts.length; k++) {
                            try{
                                if(counts[k] != null && counts[k].length() > 0) {
                                    runningCounts[k] = Integer.parseInt(counts[k]);
                                }
                            } catch(Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Reports success only when a positive creation time is known.
            if(createTime > 0) {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String toString() {
        final JSONObject json = new JSONObject();
        fillJson(json);
        return json.toString();
    }
}
