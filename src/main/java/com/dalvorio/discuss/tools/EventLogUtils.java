/*
 * Queues analytics events in a local log file and uploads them in one batch. addEvent appends each
 * record as category, action and timestamp, joined by TAG2 and closed by TAG1. postEvent reads the
 * whole file back and splits it into EventLog objects. It posts them as JSON inside an
 * EventRequest and deletes the file only when the server answers, so records stay queued until a
 * response arrives.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;

import com.dalvorio.baseapplication.http.MRManager;
import com.dalvorio.baseapplication.http.body.BaseRequest;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.source.utils.FileUtils;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class EventLogUtils {

    /**
     * Record terminator and field separator; a category or action that contains either string
     * splits into extra fields when it is read back.
     */
    private static final String TAG1 = "&#&#&";
    private static final String TAG2 = "&##&";

    public static void addEvent(String category, String action) {
        FileUtils fileUtils = FileUtils.INSTANCE;
        // Example: addEvent("share", "click") at time 12345 appends
        // "share&##&click&##&12345&#&#&".
        fileUtils.appendText(DiscussHelper.cache_folder + "/event.log" , category + TAG2 + action + TAG2 + System.currentTimeMillis()+ TAG1);
    }

    public static void postEvent(Context context) {
        try{
            FileUtils fileUtils = FileUtils.INSTANCE;
            String s = fileUtils.readText(DiscussHelper.cache_folder + "/event.log" );
            if (StringTools.isNotEmpty(s)){
                // String.split drops trailing empty strings, so the TAG1 after the last record
                // gives no empty element; e.g. "a&##&b&##&5&#&#&" becomes the single entry
                // "a&##&b&##&5".
                String[] eventlogs = s.split(TAG1);
                List<EventLog> datas = new ArrayList<EventLog>(eventlogs.length);
                for (String eventlog : eventlogs) {
                    // A record with fewer than three fields throws ArrayIndexOutOfBoundsException,
                    // and a non-numeric time throws NumberFormatException; both reach the catch
                    // below.
                    String[] eventdatas = eventlog.split(TAG2);
                    EventLog poi = new EventLog(eventdatas[0],eventdatas[1]);
                    poi.setCreatTime(Long.parseLong(eventdatas[2]));
                    datas.add(poi);
                }
                EventRequest request = new EventRequest(datas);
                MRManager.getInstance(context)
                        .postEvent(JsonTools.toJson(request))
                        .subscribe(new Observer<BaseRequest>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull BaseRequest baseRequest) {
                                LogTools.H(JsonTools.toJson(baseRequest));
                                FileUtils fileUtils = FileUtils.INSTANCE;
                                // Deleting only on a server response keeps the file for the next
                                // postEvent call when the request errors.
                                fileUtils.delete(DiscussHelper.cache_folder + "/event.log");
                            }

                            // On failure the file stays in place, so its events go out again on a
                            // later call.
                            @Override
                            public void onError(@NonNull Throwable e) {
                                LogTools.H(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

            }
        }catch (Exception e){
            // Any parse failure discards the whole file, so one malformed record drops every
            // queued event instead of failing the same way on every later call.
            e.printStackTrace();
            FileUtils fileUtils = FileUtils.INSTANCE;
            fileUtils.delete(DiscussHelper.cache_folder + "/event.log");
        }

    }

    public static void test() {

        // Writes 30 sample events from a background thread, including a category with non-ASCII
        // and symbol characters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    EventLogUtils.addEvent("adsd", i + "");
                    EventLogUtils.addEvent("事件上报", i + "");
                    EventLogUtils.addEvent("a_b_s&中文***[?]", i + "");
                }
            }
        }).start();
    }

    /**
     * Request body; type stays 0 unless setType changes it.
     */
    static class EventRequest {
        private int type = 0;
        private List<EventLog> data;

        public EventRequest(List<EventLog> data) {
            this.data = data;
        }

        public List<EventLog> getData() {
            return data;
        }

        public int getType() {
            return type;
        }

        public void setData(List<EventLog> data) {
            this.data = data;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    static class EventLog {

        String category = "";
        String action = "";
        /**
         * Defaults to construction time, but postEvent replaces it with the timestamp stored in
         * the file.
         */
        Long creatTime = System.currentTimeMillis();

        public EventLog( String category, String action) {
            this.category = category;
            this.action = action;
        }
        public String getAction() {
            return action;
        }

        public String getCategory() {
            return category;
        }

        public Long getCreatTime() {
            return creatTime;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setCreatTime(Long creatTime) {
            this.creatTime = creatTime;
        }


    }
}
