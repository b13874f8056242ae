/*
 * Loads an ad request's candidate items one by one into a fixed-size frame and shows the first one
 * that succeeds. loadNextAd walks indexList from loopIndex onward and builds an ad implementation
 * for the next usable item, with an optional plugin feature. If the implementation reports an
 * error before its view exists, ContainerAdImpl.notifyError calls loadNextAd again. When a view
 * arrives, notifyUICreated stores it in adView and posts showIfReady to the main thread.
 * showIfReady checks the shared flags (shown, waitForLoad, needWait, readyToShow), adds the view,
 * and reports success and exposure. ContainerView records touches, fixes the measured size and
 * reports exposure on attach.
 */
package com.rentetro.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdContainer {
    public Context context = null;
    public AdRequest adRequest = null;
    /** 当前显示的广告的索引 */
    public int currentIndex = -1;
    public ContainerAdImpl currentAd = null;
    public IAdImpl adImpl = null;
    public AdImplRegistry.FeatureHolder adPlugin = null;
    public ContainerView container = null;
    public ViewGroup wrapperLayout = null;
    /** 广告自身view */
    public View adView = null;
    /** 广告插件view */
    public ViewGroup pluginView = null;
    public AdFetcher.ContainerCallback loadCallback = null;
    public ContainerListener listener = null;
    public ClickInfo.ClickInfoBuilder clickTracker = null;

    // 广告默认宽, 广告返回大小为0时使用
    public int adWidth = 0;
    public int adHeight = 0;

    /**
     * Uptime in milliseconds at the moment listener.onAdShow was last called by reportEvent.
     */
    public long showTime = 0;
    /** 有些广告需等待完全加载完成才能addView */
    public boolean waitForLoad = false;
    /** true表示需等待图片资源下载完成后才能展示 */
    public boolean needWait = false;
    /** true表示广告已经可以展示 */
    public boolean readyToShow = false;
    /**
     * Position in indexList of the candidate tried last; -1 means none yet, so the first
     * loadNextAd starts at position 0.
     */
    public int loopIndex = -1;
    /**
     * Order in which item indexes are tried: position i in the loop maps to item indexList.get(i).
     * It must hold an entry for every position loadNextAd reaches, or loading stops with "index
     * error".
     */
    public final ArrayList<Integer> indexList = new ArrayList<>();

    /**
     * Set by showIfReady once the view is added and the show is reported, so later calls do
     * nothing; loadNextAd clears it for each new candidate.
     */
    public boolean shown = false;

    /**
     * adRequest must not be null here, because its ad size is read at once, even though later
     * methods check it for null.
     */
    public AdContainer(Context context, AdRequest adRequest) {
        this.adRequest = adRequest;
        this.context = context;
        clickTracker = new ClickInfo.ClickInfoBuilder();
        adWidth = this.adRequest.getAdSize().getWidth();
        adHeight = this.adRequest.getAdSize().getHeight();
    }

    /**
     * 加载下一个广告实体
     *
     * @return true广告成功, false没有广告返回
     */
    public final boolean loadNextAd() {
        if (adRequest == null || loadCallback == null) {
            return false;
        }
        // Resumes right after the last tried candidate; for example, loopIndex 1 makes the loop
        // start at position 2.
        int i = loopIndex + 1;
        for (; i < adRequest.items.size(); ++i) {
            // loopIndex moves with i, so a candidate that returns true is still skipped by the
            // next call, which is how notifyError falls through to the following item.
            loopIndex++;
            // Per-candidate state is cleared so that a view, plugin or wait flag left by the
            // previous candidate cannot satisfy showIfReady for this one; readyToShow is only
            // reset below in load mode 1.
            currentAd = null;
            adPlugin = null;
            adImpl = null;
            pluginView = null;
            adView = null;
            shown = false;
            needWait = false;

            if (i >= indexList.size()) {
                AdLogger.error("AdContainer", "index error");
                return false;
            }
            final int adIndex = indexList.get(i);
            AdLogger.info("AdContainer", "checkAndLoadNextAdImpl " + i + " " + adIndex);
            AdRequest.Item info = adRequest.getItem(adIndex);
            // Items with no data are logged and skipped; the loop goes on to the next position.
            if (info != null && info.data != null) {
                currentAd = new ContainerAdImpl(context, adRequest);
                AdImplRegistry.CreateResult result = AdSdk.registry.createAdImpl(info.data, adRequest.adConfig);
                adImpl = result.adImpl;
                // A null implementation from the registry also moves the loop on to the next
                // candidate.
                if (adImpl != null) {
                    currentIndex = adIndex;
                    adRequest.currentIndex = adIndex;
                    final AdInfo ad = info.data;
                    // Load modes 0 and 1 both prefetch media, but only mode 1 attaches a listener
                    // that makes display wait for it.
                    boolean needFetch = ad.media.loadMode == 0 || ad.media.loadMode == 1;
                    // Prefetching runs only when there is at least one image or video URL.
                    if (needFetch && !(ad.media.images.isEmpty() && ad.media.videos.isEmpty())) {
                        ArrayList<ResourceItem> srcs = new ArrayList<>();
                        for (String src : ad.media.images) {
                            // Images are queued with kind 1 and videos with kind 2; the listener
                            // counts only kind 1.
                            srcs.add(new ResourceItem(src, ResourceItem.Type.IMAGE, 1));
                        }
                        for (String src : ad.media.videos) {
                            srcs.add(new ResourceItem(src, ResourceItem.Type.VIDEO, 2));
                        }
                        ResourceLoadTask tr = new ResourceLoadTask();
                        // readyToShow is cleared before the task starts, so showIfReady waits for
                        // the listener below when there are images.
                        if (ad.media.loadMode == 1) {
                            readyToShow = false;
                            // In mode 0, and in mode 1 with videos only, needWait stays false, so
                            // showIfReady does not wait for downloads.
                            needWait = !ad.media.images.isEmpty();
                            tr.listener = new TaskEventListener() {
                                // Counter local to this task, so each candidate counts its own
                                // finished images.
                                int count = 0;

                                @Override
                                public void onFinish(TaskRunner task, ResourceItem src) {
                                    // A task started for an earlier candidate can still finish
                                    // later; comparing adIndex with currentIndex keeps it from
                                    // counting toward the current ad.
                                    if (adIndex == currentIndex && src.kind == 1) {
                                        count++;
                                        // With 3 images, the third finished image sets readyToShow
                                        // and retries showIfReady; extra finishes after that call
                                        // it again, and the shown flag stops a second display.
                                        if (count >= ad.media.images.size()) {
                                            readyToShow = true;
                                            showIfReady(AdContainer.this);
                                        }
                                    }
                                }
                            };
                        }
                        tr.execute(srcs.toArray(new ResourceItem[0]));
                    }

                    AdEventHandler adHandler = currentAd;
                    adHandler.adIndex = adIndex;
                    adHandler.createResult = result;

                    AdDataWrapper dataWrapper = new AdDataWrapper(info.data);
                    // currentAd is passed as the listener, so the implementation's notifyUICreated
                    // and notifyError calls come back into ContainerAdImpl below.
                    adImpl.onInit(currentAd, dataWrapper);

                    // defaultClick stays true unless the implementation has flag 64, and
                    // mixedClick stays true unless it has flag 128.
                    adRequest.defaultClick = !adImpl.hasFlag(64L);
                    adRequest.mixedClick = !adImpl.hasFlag(128L);

                    // 创建插件功能
                    AdImplRegistry registry = AdSdk.registry;
                    AdInfo pluginData = info.data;
                    Objects.requireNonNull(registry);
                    // Three outcomes: empty featureData gives a holder with a null feature, which
                    // showIfReady treats as no plugin; featureData with a factory for 7201 gives a
                    // real feature; featureData without that factory leaves adPlugin null.
                    AdImplRegistry.FeatureHolder plugin = null;
                    AdImplRegistry.FeatureHolder holder = new AdImplRegistry.FeatureHolder();
                    if (pluginData != null && !TextUtils.isEmpty(pluginData.featureData)) {
                        FeatureFactory factory = registry.featureFactories.get(7201);
                        if (factory != null) {
                            holder.feature = factory.newFeatureImpl(7201);
                            plugin = holder;
                        }
                    } else {
                        plugin = holder;
                    }
                    adPlugin = plugin;
                    if (adPlugin != null && adPlugin.feature != null) {
                        adPlugin.feature.onInit(context, new EmptyCallback(), dataWrapper);
                    }
                    ScreenSize dm = adRequest.screenSize;
                    // Command 5001 hands the implementation the context and the screen size;
                    // BaseAdImpl stores these as viewWidth and viewHeight.
                    adImpl.onCmd(5001, context, dm.width, dm.height);
                    if (adPlugin != null && adPlugin.feature != null) {
                        adPlugin.feature.onCmd(5001, dm.width, dm.height);
                    }
                    // True means only that a candidate was set up; display still waits for
                    // notifyUICreated and showIfReady.
                    return true;
                }
            } else {
                AdLogger.info("AdContainer", "bundle or data is null");
            }
        }
        // Reached when every remaining position has been tried without an implementation.
        return false;
    }

    public final void createContainer() {
        // Builds the view tree only on the first call; later calls keep the existing container.
        if (container == null) {
            container = new ContainerView(context);
            wrapperLayout = new FrameLayout(context);
            // The wrapper is added first and the mark after it, so in this FrameLayout the mark
            // draws above any ad view placed in the wrapper.
            container.addView(wrapperLayout);
            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Container clicks are ignored when the implementation has flag 4 or 512;
                    // BaseAdImpl sets bit 512 (0x200) on command 5013.
                    if (adImpl != null
                            && (adImpl.hasFlag(4L) || adImpl.hasFlag(512L))) {
                        return;
                    }
                    handleClick(new ClickInfo(clickTracker));
                }
            });
            ImageView adMark = new ImageView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout
                    .LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            container.addView(adMark, params);
            // The asset is decoded on a worker thread; only setting the bitmap is posted back,
            // because views must be changed on the main thread.
            ThreadBus.execute(() -> loadWatermark(adMark));
        }
    }

    private void loadWatermark(ImageView adMark) {
        try {
            InputStream ins = context.getAssets().open("qad/qad_admark.png");
            final Bitmap bitmap = BitmapFactory.decodeStream(ins);
            Runnable runnable = () -> adMark.setImageBitmap(bitmap);
            ThreadBus.prepareMainHandler();
            try {
                ThreadBus.mainHandler.post(runnable);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void handleClick(ClickInfo clickInfo) {
        // When the guard asks for it, the interceptor is first bound to null, then to this
        // container, then started.
        if (ClickGuard.shouldIntercept(container)) {
            ClickInterceptor.bind((InterceptTarget) null);
            ClickInterceptor.bind(this);
            ClickInterceptor.start();
        }
        // When the implementation's answer to command 5003 has bit 2 set, the click is reported
        // with the third argument false; otherwise true, which is the path taken by BaseAdImpl,
        // since its onCmd returns 0.
        if (adImpl != null && (adImpl.onCmd(5003, clickInfo) & 2L) != 0L) {
            adRequest.reportClick(currentIndex, clickInfo, false, true);
        } else {
            adRequest.reportClick(currentIndex, clickInfo, true, true);
        }
        // 上报
        reportEvent(4);
    }

    /** 满足展示条件时把广告view加入容器并上报展示 */
    public static void showIfReady(AdContainer self) {
        // Each guard returns without side effects, so a call made too early does nothing and the
        // next trigger (notifyUICreated or the image listener) tries again.
        if (self.shown) {
            return;
        }
        if (self.adRequest == null) {
            return;
        }
        if (self.adView == null) {
            return;
        }
        if (self.waitForLoad && (self.currentAd == null || !self.currentAd.uiCreated.get())) {
            return;
        }
        // A real plugin feature must have supplied pluginView before anything is shown.
        if (self.adPlugin != null && self.adPlugin.feature != null && self.pluginView == null) {
            return;
        }
        if (self.needWait && !self.readyToShow) {
            return;
        }
        if (self.adPlugin != null && self.adPlugin.feature != null) {
            // With a plugin, the plugin view goes into the wrapper and adView is handed to the
            // feature through command 5002 instead of being added directly.
            self.wrapperLayout.addView(self.pluginView);
            self.adPlugin.feature.onCmd(5002, self.adView);
        } else {
            if (!self.waitForLoad) {
                self.wrapperLayout.addView(self.adView);
            }
        }
        self.shown = true;
        // onSuccess is sent only if the request's event gate allows event 1.
        if (self.loadCallback != null && self.adRequest.eventGate.allow(1)) {
            self.loadCallback.onSuccess(self, self.adRequest);
        }
        self.adRequest.onAdShown(self.currentIndex);
        self.reportEvent(3);
    }

    /** type: 3 展示, 4 点击 */
    public final void reportEvent(int type) {
        if (listener == null || adRequest == null || container == null) {
            return;
        }
        // Exposure needs an exposable item, exposure enabled on the request and gate permission
        // for event 3.
        if (type == 3) {
            AdRequest.Item info = adRequest.getItem(currentIndex);
            if (info != null && info.exposable && adRequest.exposureEnabled) { // 广告曝光
                if (adRequest.eventGate.allow(3)) {
                    showTime = SystemClock.uptimeMillis();
                    listener.onAdShow(this);
                    // Posted to the container so it runs on the main thread after the pending
                    // layout pass, when the measured size can be read.
                    container.post(new Runnable() {

                        @Override
                        public void run() {
                            adRequest.reportExposureSize(currentIndex, container.getMeasuredWidth(), container.getMeasuredHeight());
                        }
                    });
                }
                // Type 3 ends here even when the gate refuses; for a non-exposable item the method
                // falls through and, as the type is not 4, does nothing.
                return;
            }
        }
        if (type == 4) {
            if (adRequest.eventGate.allow(4)) {
                listener.onAdClick(this);
            }
        }
    }

    public interface ContainerListener {

        void onAdShow(AdContainer container);

        void onAdClick(AdContainer container);
    }

    public class ContainerView extends FrameLayout {

        public ContainerView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch passes through the tracker before children see it, so positions are
            // recorded even when a child consumes the event.
            clickTracker.track(this, ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // With waitForLoad set, attaching neither notifies the request nor reports exposure.
            if (!waitForLoad) {
                adRequest.onContainerAttached(currentIndex);
                reportEvent(3);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (!waitForLoad) {
                adRequest.onContainerDetached(currentIndex);
            } else {
                // When waitForLoad is set, detaching empties the wrapper if adView was placed,
                // then clears waitForLoad, so the next attach follows the normal path.
                if (adView != null && adView.getParent() != null) {
                    wrapperLayout.removeAllViews();
                }
                waitForLoad = false;
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent's constraints are ignored and the size is always exactly adWidth by
            // adHeight pixels; with a 0 default and no reported size, the container measures 0 by
            // 0.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            clickTracker.width = getMeasuredWidth();
            clickTracker.height = getMeasuredHeight();
            AdLogger.info("AdContainer", "onMeasure " + getMeasuredWidth() + " " + getMeasuredHeight());
        }
    }

    public static Runnable sPendingTask = null;

    public class ContainerAdImpl extends AdEventHandler {
        /**
         * Atomic, so only the first notifyUICreated is accepted even when calls come from several
         * threads.
         */
        public final AtomicBoolean uiCreated = new AtomicBoolean(false);

        public ContainerAdImpl(Context context, AdRequest adRequest) {
            super(context, adRequest);
        }

        @Override
        public void onAdClicked() {
            reportEvent(4);
        }

        @Override
        public void notifyClicked(ClickInfo clickInfo, long delay) {
            // Counts every click, and a null clickInfo is replaced with one built from the shared
            // tracker.
            clickTracker.clickCount += 1;
            super.notifyClicked(clickInfo == null ? new ClickInfo(clickTracker) : clickInfo, delay);
        }

        @Override
        public void notifyError(int code, String msg) {
            AdLogger.debug("AdContainer", "notifyError code " + code + " " + msg);
            // Once a view exists, the error is only passed up and no other candidate is tried.
            if (uiCreated.get()) {
                super.notifyError(code, msg);
                return;
            }
            // 强制预估大小
            ScreenSize dm = request.screenSize;
            // Before the next candidate, the container size is forced to the full screen size.
            adWidth = dm.width;
            adHeight = dm.height;

            // 没有显示，需要加载下一个
            if (waitForLoad) {
                // A view added early under waitForLoad is removed, and the container is reported
                // inactive.
                wrapperLayout.removeView(adView);
                adView = null;
                if (loadCallback != null) {
                    loadCallback.activateContainer(container, false);
                }
            }
            // If another candidate loads, the error is dropped here and that candidate takes over.
            if (!loadNextAd()) { // 当前已是最后一个
                // The request can claim the error; then no callback or parent notification
                // follows.
                if (request.handleError(code, msg)) {
                    return;
                }
                if (loadCallback != null && request != null && request.eventGate.allow(2)) {
                    // Messages that ErrorCodes maps to a code are reported with that code and its
                    // text, in the form "<code> # <text>"; unmapped ones (-1) go out unchanged.
                    int nerr = ErrorCodes.codeOf(msg);
                    // 公共错误
                    if (nerr == -1) {
                        loadCallback.onError(code, msg);
                    } else { // 私有错误
                        loadCallback.onError(nerr, code + " # " + ErrorCodes.messageOf(nerr));
                    }
                }
                super.notifyError(code, msg);
            }
        }

        @Override
        public void notifyUICreated(View view) {
            AdLogger.info("AdContainer", "[notifyUICreated]");
            // 已经创建过view了
            if (this.uiCreated.getAndSet(true)) {
                return;
            }
            adView = view;
            // showIfReady adds views, so it is posted to the main thread.
            ThreadBus.postToMain(new Runnable() {
                @Override
                public void run() {
                    showIfReady(AdContainer.this);
                }
            });
        }

        @Override
        public void notifyUICreated(View view, int width, int height) {
            AdLogger.info("AdContainer", "[notifyUICreated]: width: " + width + ", height: " + height);
            if (this.uiCreated.getAndSet(true)) {
                return;
            }

            adView = view;
            // Size is taken only when both sides are positive; 0 by 250 keeps the current
            // defaults.
            if (width > 0 && height > 0) {
                adWidth = width;
                adHeight = height;
            }
            ThreadBus.postToMain(new Runnable() {

                @Override
                public void run() {
                    showIfReady(AdContainer.this);
                }
            });
        }
    }

    /**
     * Feature callback with no overrides, passed to the plugin feature's onInit.
     */
    public class EmptyCallback implements FeatureCallback {
        public EmptyCallback() {
        }

    }
}
