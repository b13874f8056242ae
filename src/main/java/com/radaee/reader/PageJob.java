/*
 * Tracks the render state of one PDF page between the UI thread and a render thread. render
 * records a new RenderJob and moves the previous one into the replaced chain. A caller polls
 * getState and takes each replaced job with getRenderJob until none remain; only then is the new
 * job reported, once, as ready to queue. done promotes the newest finished job to renderTask, and
 * getRenderTask hands it back when the page is released.
 */
package com.radaee.reader;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;

import java.util.ArrayDeque;

/**
 * One page of the PDF view: the newest render asked for (renderJob), the finished render on screen (renderTask) and a
 * render that a newer one replaced, to be destroyed first.
 */
public class PageJob {
    private final Document doc;
    private final int pageNo;
    protected RenderJob renderJob;
    protected RenderTask renderTask;
    /**
     * The first replaced job; later ones wait in replacedJobs and move up one at a time.
     */
    private RenderJob replacedJob;
    private final ArrayDeque<RenderJob> replacedJobs = new ArrayDeque<>();
    private boolean queued;

    protected PageJob(Document doc, int pageNo) {
        this.doc = doc;
        this.pageNo = pageNo;
    }

    /** Asks for a new render of the page; the one on screen goes away at once, as it is destroyed on the render thread. */
    protected void render(float zoom, int width, int height) {
        if (renderJob != null) {
            // With three render calls A, B, C, A goes here, B goes to the deque and C becomes
            // renderJob; getState then gives 2, 2, 0, 1, with getRenderJob taken after each 2.
            if (replacedJob == null) replacedJob = renderJob;
            else replacedJobs.add(renderJob);
        }
        renderTask = null;
        renderJob = new RenderJob(doc.getPage(pageNo), zoom, width, height);
        // The new job is not yet queued, so the next getState may report 0 for it.
        queued = false;
    }

    /** 2: a replaced render waits to be destroyed; 1: nothing to queue; 0: the new render, now counted as queued. */
    protected int getState() {
        if (replacedJob != null) return 2;
        if (renderJob == null || queued) return 1;
        // Set here so that the same job is reported as 0 only once.
        queued = true;
        return 0;
    }

    /** Hands over the replaced render, to be destroyed. */
    protected RenderJob getRenderJob() {
        RenderJob job = replacedJob;
        replacedJob = replacedJobs.poll();
        return job;
    }

    /** Hands over the render on screen, to be released when the page leaves the view. */
    protected RenderTask getRenderTask() {
        RenderTask task = renderTask;
        renderTask = null;
        // Clearing renderJob as well means a late done for that job no longer matches.
        renderJob = null;
        return task;
    }

    /** The state of the render on screen (RenderTask.state), or -1 with none. */
    protected int getTaskState() {
        return renderTask == null ? -1 : renderTask.state;
    }

    /** Called on the UI thread with a finished render: true when it is this page's newest, which then shows. */
    protected boolean done(Object job) {
        // The check compares identity, so a result for a job that has since been replaced or
        // released is refused.
        if (job == null || job != renderJob) return false;
        renderTask = renderJob;
        return true;
    }

    protected Bitmap getBitmap() {
        return renderTask == null ? null : renderTask.bitmap;
    }
}
