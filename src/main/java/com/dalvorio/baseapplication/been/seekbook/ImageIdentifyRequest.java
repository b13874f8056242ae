/*
 * Builds the parameters for an image moderation request. Fields hold the action, version, region,
 * image URL or Base64 data, config, extra and a list of scenes, and most have defaults set at
 * construction. Setters may replace any default before toMap flattens everything into a
 * string-to-string map, one entry per field. toMap reads the fields at the moment it is called, so
 * later setter calls do not change a map already returned.
 */
package com.dalvorio.baseapplication.been.seekbook;

import com.dalvorio.baseapplication.tools.JsonTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  图片上传到腾讯的鉴定bean
 */

public class ImageIdentifyRequest {


    /**
     * Action : ImageModeration
     * Version : 2019-05-29
     * Region : ap-guangzhou
     * ImageUrl :
     * Config :
     * Extra :
     * Scenes : ["PORN","POLITICS"]
     * ImageBase64 :
     */

    private String Action = "ImageModeration";
    private String Version = "2019-05-29";
    private String Region = "ap-guangzhou";
    /**
     * The only request field without a starting value, so it stays null until setImageUrl is
     * called.
     */
    private String ImageUrl;
    private String Config = "";
    private String Extra = "";
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass holding the two default
     * scenes, a separate list for each instance. setScenes stores the given list reference in
     * place of it.
     */
    private List<String> Scenes = new ArrayList<String>(){
        {
            add("PORN");
            add("POLITICS");
        }
    };
    private String ImageBase64 = "";

    public String getAction() {
        return Action;
    }

    public void setAction(String Action) {
        this.Action = Action;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    public String getRegion() {
        return Region;
    }

    public void setRegion(String Region) {
        this.Region = Region;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String ImageUrl) {
        this.ImageUrl = ImageUrl;
    }

    public String getConfig() {
        return Config;
    }

    public void setConfig(String Config) {
        this.Config = Config;
    }

    public String getExtra() {
        return Extra;
    }

    public void setExtra(String Extra) {
        this.Extra = Extra;
    }

    public List<String> getScenes() {
        return Scenes;
    }

    public void setScenes(List<String> Scenes) {
        this.Scenes = Scenes;
    }

    public String getImageBase64() {
        return ImageBase64;
    }

    public void setImageBase64(String ImageBase64) {
        this.ImageBase64 = ImageBase64;
    }
    /**
     * Each map key matches its field name exactly, including the capital first letter. HashMap
     * accepts null values, so an unset ImageUrl becomes a null entry that callers must handle.
     */
    public Map<String, String> toMap(){
        Map<String, String> originQueryParams = new HashMap<>();
        originQueryParams.put("Action",Action);
        originQueryParams.put("Version",Version);
        originQueryParams.put("Region",Region);
        originQueryParams.put("ImageUrl",ImageUrl);
        originQueryParams.put("Config",Config);
        originQueryParams.put("Extra",Extra);
        originQueryParams.put("ImageBase64",ImageBase64);
        // The scene list is turned into one string by JsonTools.toJson, because the map holds only
        // string values.
        originQueryParams.put("Scenes",JsonTools.toJson(Scenes));
        return originQueryParams;
    }
}
