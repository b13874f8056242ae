/*
 * Converts between JSON text and objects, creating a new Gson instance on each call.
 */
package com.dalvorio.baseapplication.tools;

import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonTools {
    public static <T> T  toObject(String tmp,Class<T> classT ) {
        // Input that StringTools.isNotEmpty rejects yields null without parsing.
        if(StringTools.isNotEmpty(tmp)) {
            Gson gson = new Gson();
            T  bean = gson.fromJson(tmp, classT);
            return bean;
        }
        return null;
    }


    public static String toJson(Object object){
        return  new Gson().toJson(object);
    }

    public static List<EditorContent> toArray(String tmp) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // EditorContent objects.
        List<EditorContent> mm = gson.fromJson(tmp,new TypeToken<List<EditorContent>>() {}.getType());
        return mm;
    }
}
