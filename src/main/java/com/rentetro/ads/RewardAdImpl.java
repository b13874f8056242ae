/*
 * Drives a reward ad's landing page. Command 5008 shows an interrupt-tips prompt built from the
 * ad's click JSON. Command 5009 packs ad data, flags and a Messenger binder into a Bundle and asks
 * adListener to start RewardVideoActivity. The page replies through that Messenger, and
 * CtrlMsgHandler decodes message 101 (a method name plus numbered Bundle arguments) and message
 * 102 (click rtInfo) into adListener calls. getInterData and setMonitorClickInfo build the extra
 * interaction JSON, updating the click-monitor fields as a side effect. release cuts the handler
 * link and the context, and unhandled commands fall through to BaseAdImpl.onCmd.
 */
package com.rentetro.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardAdImpl extends BaseAdImpl {

    private static final String TAG = "RewardAdImpl";
    /**
     * Optional local cover image path; it is put into the 5009 Bundle only when non-empty.
     */
    public String videoCoverPath = null;
    /**
     * Sent as key_activity_orientation; a lock-screen 5009 launch sets it to false, and it stays
     * false on this object afterwards.
     */
    public boolean activityOrientation = false;
    /**
     * Passed to InterruptTipsHelper in 5008 and sent as key_is_full_screen_ad in 5009.
     */
    public boolean fullScreenAd = false;
    /**
     * Set by setMonitorClickInfo: true only when the click trace has all four coordinates and
     * nonClickCr is positive.
     */
    public boolean nonClickAreaMonitorValid = false;
    /**
     * Set by setMonitorClickInfo: true only when all four coordinates exist and the ad's int 6019,
     * also sent as click_rate, is positive.
     */
    public boolean btnMonitorValid = false;
    /**
     * Read from nonc_cr (default 0) whenever a click trace exists, even if coordinates are
     * missing; left unchanged when the trace is null.
     */
    public int nonClickCr = 0;
    /**
     * Created lazily in 5009 together with ctrlHandler and reused on later launches; its binder is
     * the landing page's way back to this object.
     */
    public Messenger messenger;
    public CtrlMsgHandler ctrlHandler;

    // Setter for the landing page orientation flag, returns the value that was set
    public static boolean setActivityOrientation(RewardAdImpl rewardAd, boolean activityOrientation) {
        rewardAd.activityOrientation = activityOrientation;
        return activityOrientation;
    }

    /**
     * Undoes what the show commands set up. It dismisses tips for the current context and clears
     * dictButton's instance. It drops pending handler messages and the handler's back reference,
     * so late messages from the landing page are only logged. Finally it clears the context.
     */
    @Override
    public void release() {
        InterruptTipsHelper.dismiss(context);

        dictButton.getInstance().clear();

        if (this.ctrlHandler != null) {
            this.ctrlHandler.removeCallbacksAndMessages(null);
            // With rewardAd null, handleMessage finds no adListener and logs and drops every later
            // 101 or 102 message.
            this.ctrlHandler.rewardAd = null;
            this.ctrlHandler = null;

            // Reset together with the handler so the next 5009 builds a fresh handler and
            // messenger pair.
            messenger = null;
        }

        // Cleared last because InterruptTipsHelper.dismiss above still takes it.
        context = null;
    }

    /**
     * Builds the JSON string sent as key_extra_data. The url source depends on interaction type
     * 6014: type 2 parses the JSON text at 6016 for url and ua; type 100 takes url from 6015 and
     * leaves ua null; other types leave both null. A null value removes the key, since
     * JSONObject.put with null removes the mapping. On a JSONException, such as malformed 6016
     * text, it logs and returns the keys put so far, so the result is never null.
     */
    public final String getInterData() {
        JSONObject jsonObject = new JSONObject();
        try {
            final int interactionType = this.adCallback.getInt(6014);
            String url = null, ua = null;
            if (interactionType == 2) {
                final JSONObject linkJson = new JSONObject(this.adCallback.getString(6016));
                url = linkJson.optString("url");
                ua = linkJson.optString("ua");
            } else if (interactionType == 100) {
                url = this.adCallback.getString(6015);
            }
            jsonObject.put("interaction_type", interactionType);
            jsonObject.put("url", url);
            jsonObject.put("ua", ua);
            jsonObject.put("activeUri", this.adCallback.getString(6020));
            jsonObject.put("iconUrl", this.adCallback.getString(6002));
            jsonObject.put("title", this.adCallback.getString(6004));
            jsonObject.put("desc", this.adCallback.getString(6005));
            jsonObject.put("click_rate", this.adCallback.getInt(6019));
            // Must run before the three monitor fields are written, or they would carry values
            // from an earlier call.
            setMonitorClickInfo();
            jsonObject.put("isNonClickAreaMonitorValid", this.nonClickAreaMonitorValid);
            jsonObject.put("nonc_cr", this.nonClickCr);
            jsonObject.put("isBtnMonitorValid", this.btnMonitorValid);
            jsonObject.put("downloadInfo", this.adCallback.getString(6022));
        } catch (JSONException e) {
            AdLogger.d("RewardAdImpl", "getInterData err " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Reads the click trace JSON (6007/6106) and decides whether the two click monitors apply.
     * Each missing coordinate defaults to -888, and if any of the four equals -888 both flags are
     * cleared. Example: cx=10, cy=20, ux=12, uy=22, nonc_cr=0 and int 6019 equal to 5 leave
     * nonClickAreaMonitorValid false and set btnMonitorValid true.
     */
    public void setMonitorClickInfo() {
        final JSONObject clickTraceInfos = this.adCallback.getJson(6007, 6106);
        if (clickTraceInfos == null) {
            AdLogger.d("RewardAdImpl", "setMonitorClickInfo: json is null");
            this.nonClickAreaMonitorValid = false;
            this.btnMonitorValid = false;
            return;
        }
        final int globalDownX = clickTraceInfos.optInt("cx", -888);
        final int globalDownY = clickTraceInfos.optInt("cy", -888);
        final int globalUpX = clickTraceInfos.optInt("ux", -888);
        final int globalUpY = clickTraceInfos.optInt("uy", -888);
        this.nonClickCr = clickTraceInfos.optInt("nonc_cr", 0);
        AdLogger.d("RewardAdImpl", "[dx]: " + globalDownX + ", [dy]: " + globalDownY + ", [ux]: " + globalUpX + ", [uy]: " + globalUpY + ", [cr]: " + this.nonClickCr);
        if (globalDownX == -888 || globalDownY == -888 || globalUpX == -888 || globalUpY == -888) {
            AdLogger.d("RewardAdImpl", "coordinate is abnormal");
            this.nonClickAreaMonitorValid = false;
            this.btnMonitorValid = false;
            return;
        }
        this.nonClickAreaMonitorValid = this.nonClickCr > 0;
        this.btnMonitorValid = this.adCallback.getInt(6019) > 0;
    }

    /**
     * Forwards only when a listener is set; with none the error is dropped without logging.
     */
    @Override
    public void notifyError(int code, String error) {
        if (this.adListener != null) {
            this.adListener.notifyError(code, error);
        }
    }

    /**
     * Handles 5008 and 5009 here and returns 0 for both, even when they only report an error. Any
     * other id leaves r at -1 and goes to BaseAdImpl.onCmd.
     */
    @Override
    public long onCmd(int what, Object... args) {
        long r = -1;
        AdLogger.d(TAG, "onCmd, [cmdId]: " + what);
        switch (what) {
            case 5008: {
                // Precondition: args[0] is a Context. It is stored before any check and kept until
                // release.
                this.context = (Context) args[0];
                final AdClickParser parser = new AdClickParser();
                final JSONObject jsonData = this.adCallback.getJson(6007, 6102);
                final Context ctx;
                // The instanceof test also rejects a null context. Without both the JSON and a
                // context, error 100001 is reported, and only if a listener exists.
                if (jsonData != null && (ctx = this.context) instanceof Context) {
                    if (this.adListener != null) {
                        this.adListener.getAdClickRtInfoSender().releaseRtInfo();
                    }
                    parser.parse(jsonData);
                    final InterruptTipsHelper interruptTipsHelper = new InterruptTipsHelper(fullScreenAd);
                    interruptTipsHelper.listener = new TipsListener(this);
                    interruptTipsHelper.showImmediately = true;
                    // isLandscape is computed only when the helper reports adaptFullScreen, from
                    // the stored context's current configuration, and it is set before
                    // show(false).
                    if (interruptTipsHelper.adaptFullScreen) {
                        interruptTipsHelper.isLandscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    }
                    interruptTipsHelper.show(false);
                } else if (this.adListener != null) {
                    this.adListener.notifyError(100001, "data or context are abnormal");
                }
                r = 0L;
                break;
            }

            case 5009: {
                // Defaults are false, true and true. Only exactly four arguments override them
                // from args[1..3]; args[0] is not read in this case.
                boolean isLockScreen = false;
                boolean isActiveDelay = true;
                boolean showInterruptTips = true;
                if (args.length == 4) {
                    isLockScreen = (boolean) args[1];
                    isActiveDelay = (boolean) args[2];
                    showInterruptTips = (boolean) args[3];
                }
                if (this.adListener == null || this.adCallback == null) {
                    AdLogger.w(TAG, "mAdCtrl or mAdData is null");
                } else {
                    if (isLockScreen) {
                        this.activityOrientation = false;
                    }
                    try {
                        final String clientJsonString;
                        // Same client JSON as 5008; if it is null or serializes empty, error
                        // 100001 is reported instead of a launch.
                        final JSONObject clientJson = this.adCallback.getJson(6007, 6102);
                        if (clientJson == null) {
                            clientJsonString = null;
                        } else {
                            clientJsonString = clientJson.toString();
                        }
                        if (TextUtils.isEmpty(clientJsonString)) {
                            this.adListener.notifyError(100001, "data of reward ad is abnormal");
                        } else {
                            Bundle adData = new Bundle();
                            adData.putString("key_ad_data", clientJsonString);
                            if (!TextUtils.isEmpty(this.videoCoverPath)) {
                                adData.putString("key_video_cover_path", this.videoCoverPath);
                            }
                            adData.putBoolean("key_activity_orientation", activityOrientation);
                            adData.putBoolean("key_is_lock_screen", isLockScreen);
                            adData.putBoolean("key_is_active_delay", isActiveDelay);
                            // getInterData also refreshes the click-monitor fields as a side
                            // effect.
                            adData.putString("key_extra_data", this.getInterData());
                            adData.putBoolean("key_is_full_screen_ad", this.fullScreenAd);
                            adData.putBoolean("key_show_interrupt_tips", showInterruptTips);
                            // Handler and messenger are created once and reused, so repeated
                            // launches share one reply channel until release.
                            if (this.messenger == null) {
                                this.ctrlHandler = new CtrlMsgHandler(this);
                                this.messenger = new Messenger(this.ctrlHandler);
                            }
                            // Bundle.putBinder exists from API 18; on older versions no binder is
                            // sent, so the page has no messenger to reply through.
                            if (Build.VERSION.SDK_INT >= 18) {
                                adData.putBinder("key_messenger_binder", messenger.getBinder());
                            }
                            // isLockScreen selects 3, otherwise 2, and the value is passed to
                            // startLandingPage with the Bundle.
                            final int orientation = isLockScreen ? 3 : 2;
                            this.adListener.startLandingPage(adData, orientation, RewardVideoActivity.class);
                        }
                    } catch (Exception e) {
                        // Any exception while building the Bundle or launching is reported as
                        // error 100001 with its message.
                        this.adListener.notifyError(100001, e.getMessage());
                    }
                }
                r = 0L;
                break;
            }
        }
        if (r >= 0) {
            return r;
        }
        return super.onCmd(what, args);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that runs 5009, so
     * that thread needs a Looper. Message 101 carries a method name under Bundle key "0" and its
     * arguments under "1", "2", and so on. Message 102 carries click rtInfo JSON. rewardAd is the
     * back reference that release clears.
     */
    public static class CtrlMsgHandler extends Handler {
        public RewardAdImpl rewardAd;

        public CtrlMsgHandler(RewardAdImpl rewardAd) {
            this.rewardAd = rewardAd;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 101) {
                final RewardAdImpl rewardAd = this.rewardAd;
                // The local adCallback holds the ad's adListener field and adData holds its
                // adCallback field; adData is read only by notifyClicked.
                final AdCallback adCallback = rewardAd == null ? null : rewardAd.adListener;
                final AdData adData = rewardAd == null ? null : rewardAd.adCallback;
                if (adCallback == null) {
                    AdLogger.w("RewardAdCtrlMsgParser", "msg or ctrl is null");
                } else if (message.what != 101) {
                    AdLogger.w("RewardAdCtrlMsgParser", "msg is not ad ctrl");
                } else {
                    final Bundle bundle = message.getData();
                    if (bundle == null) {
                        AdLogger.w("RewardAdCtrlMsgParser", "bundle is null");
                    } else {
                        final String method = bundle.getString("0", "");
                        // Method names that match no case are ignored without logging.
                        switch (method) {
                            case "notifyError": {
                                // -1 marks a missing code, so an error code of -1 is never
                                // forwarded.
                                final int errorCode = bundle.getInt("1", -1);
                                final String errorMessage = bundle.getString("2", "");
                                if (errorCode == -1) {
                                    AdLogger.w("RewardAdCtrlMsgParser", "err code is not exist");
                                } else {
                                    adCallback.notifyError(errorCode, errorMessage);
                                }
                                break;
                            }
                            case "onInterTriggered": {
                                // -1 again marks a missing type; key "3" goes to ValueUtils.parse
                                // as its string, or as null when absent.
                                final int interactionType = bundle.getInt("1", -1);
                                if (interactionType == -1) {
                                    AdLogger.w("RewardAdCtrlMsgParser", "inter is not exist");
                                } else {
                                    adCallback.onInterTriggered(interactionType, bundle.getBoolean("2"), ValueUtils.parse(bundle.getString("3", null)));
                                }
                                break;
                            }
                            case "downloadApk": {
                                final String url = bundle.getString("1", "");
                                // createId defaults to -1 when absent; only an empty url blocks
                                // the download call.
                                final long createId = bundle.getLong("2", -1L);
                                if (TextUtils.isEmpty(url)) {
                                    AdLogger.w("RewardAdCtrlMsgParser", "url is empty");
                                } else {
                                    adCallback.downloadApk(url, createId);
                                }
                                break;
                            }
                            case "onStartApk": {
                                adCallback.onStartApk(bundle.getString("1", null));
                                break;
                            }
                            case "onRewardVideoPageShow": {
                                adCallback.onRewardVideoPageShow(bundle.getString("1", ""));
                                break;
                            }
                            case "onRewardVideoPageClosed": {
                                adCallback.onRewardVideoPageClosed(ValueUtils.parse(bundle.getString("1", null)));
                                break;
                            }
                            case "onRewardVerify": {
                                // Absent values default to false, 0 and an empty string.
                                adCallback.onRewardVerify(bundle.getBoolean("1", false), bundle.getInt("2", 0), bundle.getString("3", ""));
                                break;
                            }
                            case "sendRtLog": {
                                final String trackName = bundle.getString("1", "");
                                // Only trackName gets a default and is checked; element and
                                // moduleName may be null, and bytes and number read as 0 when
                                // absent.
                                final String element = bundle.getString("2");
                                final String moduleName = bundle.getString("3");
                                final long bytes = bundle.getLong("4");
                                final int number = bundle.getInt("5");
                                if (TextUtils.isEmpty(trackName)) {
                                    AdLogger.w("RewardAdCtrlMsgParser", "action is empty");
                                } else {
                                    adCallback.sendRtLog(trackName, element, moduleName, bytes, number);
                                }
                                break;
                            }
                            case "notifyTrackEvent": {
                                final int eventId = bundle.getInt("1");
                                // Without an int array the one-argument notifyTrackEvent is used.
                                // Otherwise each int is boxed for the varargs form, so {3, 7}
                                // becomes Object[]{3, 7}.
                                final int[] paramList = bundle.getIntArray("2");
                                if (paramList == null) {
                                    adCallback.notifyTrackEvent(eventId);
                                    break;
                                }
                                final Object[] objects = new Object[paramList.length];
                                for (int i = 0; i < paramList.length; i++) {
                                    objects[i] = paramList[i];
                                }
                                AdLogger.d("RewardAdCtrlMsgParser", "[eventId]: " + eventId + ", [paramList]: " + Arrays.toString(paramList));
                                adCallback.notifyTrackEvent(eventId, objects);
                                break;
                            }
                            case "notifyClicked": {
                                // Key "1" holds the click JSON, defaulting to "{}". If it fails to
                                // parse, clickInfo stays null, a null builder is installed, and
                                // ClickInfo keeps its builder defaults.
                                JSONObject clickInfo = null;
                                try {
                                    clickInfo = new JSONObject(bundle.getString("1", "{}"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ClickRtInfoBuilder builder = null;
                                if (clickInfo != null) {
                                    builder = adCallback.createAdClickRtInfo(clickInfo.optJSONObject("rtInfo"));
                                }
                                // The rtInfo builder is installed, read back, filled from adData
                                // and sent before the ClickInfo below is built, so the rtInfo goes
                                // out first.
                                adCallback.getAdClickRtInfoSender().createRtInfoBuilder(builder);
                                final ClickRtInfoBuilder rtInfoBuilder = adCallback.getAdClickRtInfoSender().getRtInfoBuilder();
                                rtInfoBuilder.setByIData(adData);
                                rtInfoBuilder.setMonitorClickInfo(adData);
                                adCallback.getAdClickRtInfoSender().sendRtInfo();

                                final ClickInfo.ClickInfoBuilder clickBulider = new ClickInfo.ClickInfoBuilder();
                                if (clickInfo != null) {
                                    clickBulider.viewWidth = clickInfo.optInt("viewWidth");
                                    clickBulider.viewHeight = clickInfo.optInt("viewHeight");
                                    // Missing coordinates default to -999 and each double is
                                    // narrowed to float; the other fields read as 0 when absent.
                                    clickBulider.downX = Double.valueOf(clickInfo.optDouble("downX", -999.0)).floatValue();
                                    clickBulider.downY = Double.valueOf(clickInfo.optDouble("downY", -999.0)).floatValue();
                                    clickBulider.upX = Double.valueOf(clickInfo.optDouble("upX", -999.0)).floatValue();
                                    clickBulider.upY = Double.valueOf(clickInfo.optDouble("upY", -999.0)).floatValue();
                                    clickBulider.downTimeMs = clickInfo.optLong("downTimeMs");
                                    clickBulider.upTimeMs = clickInfo.optLong("upTimeMs");
                                    clickBulider.count = clickInfo.optInt("count");
                                    clickBulider.locationX = clickInfo.optInt("locationX");
                                    clickBulider.locationY = clickInfo.optInt("locationY");
                                }

                                // Key "2" supplies the long passed with the click, defaulting to
                                // 26 when absent.
                                adCallback.notifyClicked(new ClickInfo(clickBulider), bundle.getLong("2", 26L));
                                break;
                            }
                        }
                    }
                }
            }
            // Send the click rtInfo carried by the message
            if (message.what == 102) {
                // Message 102 repeats the rtInfo steps of notifyClicked without building a
                // ClickInfo. Unparsable rtInfo leaves rtInfo null, and the exception is discarded.
                final Bundle bundle = message.getData();
                JSONObject rtInfo = null;
                try {
                    rtInfo = new JSONObject(bundle.getString("rtInfo", "{}"));
                } catch (JSONException e) {
                }
                final RewardAdImpl rewardAd = this.rewardAd;
                final AdCallback adCallback = rewardAd == null ? null : rewardAd.adListener;
                // With no back reference or no listener the message is dropped after logging.
                if (adCallback == null) {
                    AdLogger.w("RewardAdCtrlMsgParser", "msg or ctrl is null");
                    return;
                }
                final ClickRtInfoBuilder rtInfoBuilder = adCallback.createAdClickRtInfo(rtInfo);

                adCallback.getAdClickRtInfoSender().createRtInfoBuilder(rtInfoBuilder);
                final ClickRtInfoBuilder rtInfoBuilder1 = adCallback.getAdClickRtInfoSender().getRtInfoBuilder();

                // rewardAd is non-null here, because adListener was reached through it.
                final AdData adData = rewardAd.adCallback;
                rtInfoBuilder1.setByIData(adData);
                rtInfoBuilder1.setMonitorClickInfo(adData);
                adCallback.getAdClickRtInfoSender().sendRtInfo();
            }
        }
    }
}
