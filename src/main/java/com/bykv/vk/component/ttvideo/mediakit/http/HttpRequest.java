/*
 * Sends GET and POST requests through one static sClient that is created lazily and shared by all
 * instances, and reports each outcome to a Callback as onResult(json, error). Both methods build a
 * request from the URL and the pMap pairs and store the result in the instance field call. They
 * then register an anonymous handler that closes the body, parses it as JSON and decides the
 * error. Because call keeps only the latest request, cancel acts on that one.
 */
package com.bykv.vk.component.ttvideo.mediakit.http;

import com.brirator.aaa.dl;
import com.brirator.aaa.el;
import com.brirator.aaa.ul;
import com.brirator.aaa.vk;
import com.brirator.aaa.vl;
import com.brirator.aaa.wk;
import com.brirator.aaa.xk;
import com.brirator.aaa.yl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpRequest extends HttpRequestBase {

    public static final ul JSON_TYPE
            = ul.a("application/json");

    private static vl sClient;
    
    private dl call;
    
    @Override
    public void cancel() {
        // Does nothing before the first get or post; otherwise it acts on the call stored last,
        // and only when call.c() returns false.
        if (call != null && !call.c()) {
            call.b();
        }
    }

    @Override
    public void get(String url, Map<String, String> pMap, final Callback callback) {
        // The class lock ensures sClient is created only once when instances call get or post
        // concurrently; post repeats this block, passing the same three 10-second values.
        synchronized (HttpRequest.class) {
            if (sClient == null) {
                sClient = (new vl()).E()
                        .a(10L, TimeUnit.SECONDS)
                        .h(10L, TimeUnit.SECONDS)
                        .f(10L ,TimeUnit.SECONDS)
                        .e();
            }
        }
        yl.a builder = (new yl.a()).g(url);
        if (pMap != null) {
            // Each pair goes to builder.i, while post sends its pairs to builder.n; a null map
            // adds nothing.
            for (String key : pMap.keySet()) {
                builder.i(key, pMap.get(key));
            }
        }
        yl request = builder.r();
        // Replaces any earlier call held by this instance.
        call = sClient.e(request);
        call.a(new el() {
            @Override
            public void onFailure(dl call, IOException e) {
                callback.onResult(null, new HttpResponse2(0, null, null
                        , e.toString()));
            }

            @Override
            public void onResponse(dl call, wk response) {
                xk body = null;
                JSONObject json = null;
                Exception e1 = null;
                try {
                    body = response.v();
                    try {
                        // A body that does not parse as a JSON object leaves json null and records
                        // the parse exception.
                        json = new JSONObject(body.s());
                    } catch (Exception e) {
                        e1 = e;
                        e.printStackTrace();
                    }
                    // "http fail" is set only when parsing succeeded and response.o() returns
                    // false, so a parse error message takes precedence.
                    if (e1 == null && !response.o()) {
                        e1 = new Exception("http fail");
                        response.n();
                    }
                } finally {
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception e2) {
                            //ignore
                        }
                    }
                }
                // On error the callback still receives whatever json was parsed, so it can get a
                // non-null json together with an error.
                if (e1 == null) {
                    callback.onResult(json, null);
                } else {
                    callback.onResult(json, new HttpResponse2(0, null, null
                            , e1.toString()));
                }
            }
        });
    }

    @Override
    public void post(String url, Map<String, String> pMap, JSONObject content, int encodeType, final Callback callback) {
        synchronized (HttpRequest.class) {
            if (sClient == null) {
                sClient = (new vl()).E()
                        .a(10L, TimeUnit.SECONDS)
                        .h(10L, TimeUnit.SECONDS)
                        .f(10L ,TimeUnit.SECONDS)
                        .e();
            }
        }
        yl.a builder = (new yl.a()).g(url);
        if (pMap != null && pMap.size() > 0) {
            for (String key : pMap.keySet()) {
                builder.n(key, pMap.get(key));
            }
        }
        // Only encodeType 1 attaches content; String.valueOf turns a null content into the text
        // "null".
        if (encodeType == 1) {
            builder.b(vk.a(JSON_TYPE, String.valueOf(content)));
        }
        yl request = builder.r();
        call = sClient.e(request);
        call.a(new el() {
            @Override
            public void onFailure(dl call, IOException e) {
                callback.onResult(null, new HttpResponse2(0, null, null, e.toString()));
            }

            @Override
            public void onResponse(dl call, wk response) {
                xk body = null;
                String exception = null;
                JSONObject json = null;
                try {
                    body = response.v();
                    try {
                        String r = body.s();
                        json = (JSONObject) new JSONObject(r);
                    } catch (Exception e) {
                        exception = e.toString();
                        e.printStackTrace();
                    }
                    // Unlike in get, the text from response.r() replaces any parse error message
                    // whenever response.o() returns false.
                    if (!response.o()) {
                        exception = response.r();
                        response.n();
                    }
                } finally {
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception e2) {
                            //ignore
                        }
                    }
                }
                if (exception == null) {
                    callback.onResult(json, null);
                } else {
                    callback.onResult(json, new HttpResponse2(0, null, null
                            , exception));
                }
            }
        });
    }
}
