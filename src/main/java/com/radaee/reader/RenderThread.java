/*
 * Runs a Looper-based worker thread that executes render, search and release jobs off the UI
 * thread and posts results to the UI handler. start blocks in awaitReady until run has created
 * workerHandler and called wake, so the send methods may be used once start returns. Each send
 * method wraps its job in a message whose what code selects a case in handleMessage. destroy posts
 * 100, which quits the looper, then joins the thread.
 */
package com.radaee.reader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RenderThread extends Thread {
    private Handler uiHandler = null;
    private Handler workerHandler = null;
    /**
     * Records a wake that arrived before awaitReady began waiting, so the start-up signal is not
     * lost in either order.
     */
    private boolean signalled = false;
    /**
     * True only while awaitReady is blocked, telling wake to notify instead of setting signalled.
     */
    private boolean waiting = false;

    protected RenderThread(Handler hand_ui) {
        this.uiHandler = hand_ui;
    }

    private synchronized void wake() {
        if (waiting) {
            this.notify();
        } else {
            signalled = true;
        }
    }

    /**
     * Any exception, including interruption, is swallowed, so start returns either way.
     */
    private synchronized void awaitReady() {
        try {
            if (signalled) {
                signalled = false;
            } else {
                waiting = true;
                this.wait();
                waiting = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Queues what 1, which the worker handles by calling destroy on the RenderJob.
     */
    protected void sendRender(PageJob pageJob) {
        RenderJob job = pageJob.getRenderJob();
        if (job != null) {
            workerHandler.sendMessage(workerHandler.obtainMessage(1, job));
        }
    }

    /**
     * Queues what 4, which the worker handles by calling release on the RenderTask.
     */
    public void sendThumbnail(PageJob pageJob) {
        RenderTask task = pageJob.getRenderTask();
        if (task != null) {
            workerHandler.sendMessage(workerHandler.obtainMessage(4, task));
        }
    }

    public synchronized void destroy() {
        try {
            workerHandler.sendEmptyMessage(100);
            this.join();
            workerHandler = null;
            uiHandler = null;
        } catch (InterruptedException e) {
        }
    }

    protected void sendSearch(SearchJob finder) {
        workerHandler.sendMessage(workerHandler.obtainMessage(2, finder));
    }

    /**
     * State 2 queues the destroy message for getRenderJob's result and then checks the state
     * again; state 1 queues nothing. Any other state queues what 0 with the page's renderJob for
     * rendering.
     */
    protected void sendPage(PageJob pageJob) {
        switch (pageJob.getState()) {
            case 2:
                sendRender(pageJob);
                sendPage(pageJob);
                return;
            case 1:
                return;
            case 0:
            default:
                workerHandler.sendMessage(workerHandler.obtainMessage(0, pageJob.renderJob));
        }
    }

    /**
     * Only a task still in state 0 is queued as what 3. The worker renders it and posts it to the
     * UI as what 0, the same code used for page renders.
     */
    public void sendDone(PageJob pageJob) {
        if (pageJob.getTaskState() == 0) {
            workerHandler.sendMessage(workerHandler.obtainMessage(3, pageJob.renderTask));
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        workerHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A null message also quits the looper.
                if(msg != null) {
                    switch (msg.what) {
                        case 100:
                            super.handleMessage(msg);
                            this.getLooper().quit();
                            return;
                        case 4:
                            ((RenderTask)msg.obj).release();
                            super.handleMessage(msg);
                            return;
                        case 3:
                            ((RenderTask)msg.obj).render();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, msg.obj));
                            // Clears obj once the result is posted, so the worker keeps no
                            // reference to the job.
                            msg.obj = null;
                            super.handleMessage(msg);
                            return;
                        case 2:
                            int res = ((SearchJob)msg.obj).find();
                            // The search result travels in arg1 with no obj.
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, res, 0));
                            msg.obj = null;
                            super.handleMessage(msg);
                            return;
                        case 1:
                            ((RenderJob)msg.obj).destroy();
                            msg.obj = null;
                            super.handleMessage(msg);
                            return;
                        case 0:
                            ((RenderJob)msg.obj).render();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, msg.obj));
                            msg.obj = null;
                            super.handleMessage(msg);
                            return;
                        }
                    } else {
                        this.getLooper().quit();
                    }
                }
        };
        // Called only after workerHandler is assigned, which is what start waits for.
        wake();
        Looper.loop();
    }

    @Override
    public void start() {
        super.start();
        awaitReady();
    }
}
