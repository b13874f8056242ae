/*
 * Gson and Java serialization helpers that turn objects into JSON, parse JSON back and copy
 * objects. Each call creates a new Gson. The parsing and copy helpers return null on failure
 * instead of throwing.
 */
package com.dalvorio.discuss.tools;

import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.List;

public class JsonTools {

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }


    public static <T> T toObject(String json, Class<T> cls) {
        try {
            // Null or empty input and any parse exception both give null.
            if (StringTools.isNotEmpty(json))
                return new Gson().fromJson(json, cls);
            else return null;
        } catch (Exception e) {

            return null;
        }

    }

    /**
     * Deep copy by Java serialization. Every object reachable from a must be Serializable;
     * otherwise the NotSerializableException is caught and null is returned.
     */
    public static Object copy(Object a) {

        Object b = null;

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(a);

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            ObjectInputStream ois = new ObjectInputStream(bais);

            b = ois.readObject();

        } catch (IOException | ClassNotFoundException e) {

            e.printStackTrace();

        }

        return b;

    }

    /**
     * Copies by a JSON round trip, so only fields that Gson writes and reads survive, and cls may
     * be a different class with matching field names.
     */
    public static <T> T copyObject(Object object, Class<T> cls) {
       return toObject(toJson(object),cls);
    }

    public static List<EditorContent> toArray(String content) {

        Gson gson = new Gson();
        Type type = new TypeToken<List<EditorContent>>() {
        }.getType();
        List<EditorContent> list = null;
        try {
            // The anonymous TypeToken subclass keeps the generic type List<EditorContent>, which a
            // plain class literal would lose to erasure.
            list = (List) gson.fromJson(content, type);
        } catch (Exception e) {
            LogTools.H("无法解析内容");
        }

        return list;
    }

}
