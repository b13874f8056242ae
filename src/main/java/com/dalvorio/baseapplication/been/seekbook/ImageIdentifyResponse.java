/*
 * Mirrors the result of an image moderation call as nested types. The top level holds a request
 * id, an overall suggestion, extra data and one result object for each check; terrorism and
 * politics results also carry face results, each with a rectangle and a candidate list. No class
 * here has a getter, setter or constructor, so values reach the private fields only through
 * reflection, such as JSON binding that matches the capitalised field names.
 */
package com.dalvorio.baseapplication.been.seekbook;

import java.util.List;

/**
 * 腾讯的鉴定
 */

public class ImageIdentifyResponse {

    private String RequestId;
    private String Suggestion;
    private TerrorismResult TerrorismResult;
    private PoliticsResult PoliticsResult;
    private PornResult PornResult;
    private DisgustResult DisgustResult;
    private TextResult TextResult;
    private String Extra;

    /**
     * The nested classes are non-static, so creating one directly needs an enclosing
     * ImageIdentifyResponse instance.
     */
    class TerrorismResult {
        private int Code;
        private String Msg;
        private int Confidence;
        private String Suggestion;
        private String Type;
        private String AdvancedInfo;
        private List<FaceResult> FaceResults;
    }

    class PoliticsResult {
        private int Code;
        private String Msg;
        private int Confidence;
        private String Suggestion;
        private String Type;
        private String AdvancedInfo;
        private List<FaceResult> FaceResults;
    }

    class PornResult {
        private int Code;
        private String Msg;
        private int Confidence;
        private String Suggestion;
        private String Type;
        private String AdvancedInfo;
    }

    class DisgustResult {
        /**
         * Code : 0
         * Msg : OK
         * Confidence : 33
         * Suggestion : Pass
         */

        private int Code;
        private String Msg;
        private int Confidence;
        private String Suggestion;
    }

    /**
     * Only TextResult carries Keywords, a list of strings. It has no face results, and PornResult
     * and DisgustResult have neither list.
     */
    class TextResult {
        private int Code;
        private String Msg;
        private String Suggestion;
        private int Confidence;
        private String Type;
        private String AdvancedInfo;
        private List<String> Keywords;
    }

    /**
     * Pairs one face rectangle with its candidates; the field notes show the candidate list can
     * come back empty.
     */
    class FaceResult {
        /**
         * FaceRect : {"X":728,"Y":159,"Width":306,"Height":306}
         * Candidates : []
         */

        private FaceRect FaceRect;
        private List<Candidate> Candidates;

    }

    class FaceRect {
        /**
         * X : 728
         * Y : 159
         * Width : 306
         * Height : 306
         */

        private int X;
        private int Y;
        private int Width;
        private int Height;
    }

    class Candidate {
        /**
         * Name : 字符串
         * Confidence : 90
         */

        private String Name;
        private int Confidence;
    }
}
