/*
 * Checks that MediaAct plays the path or link in its "video" extra through its VideoView and
 * finishes when playback ends. With no extra it finishes at once. The shadow VideoView records the
 * path or URI it was given and its play state.
 */
package com.dalvorio.seekbooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaActTest {
    @Test
    public void playsTheVideoExtraAndClosesWhenItEnds() {
        MediaAct act = Robolectric.buildActivity(MediaAct.class, new Intent().putExtra("video", "/sdcard/a.mp4")).setup().get();
        ShadowVideoView video = shadowOf(act.videoView);
        assertEquals("/sdcard/a.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Calls the registered completion listener directly, the way the end of playback would.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(act.isFinishing());

        // a link is played as a URI; no video closes at once
        act = Robolectric.buildActivity(MediaAct.class, new Intent().putExtra("video", "https://x.example/v.mp4")).setup().get();
        assertEquals("https://x.example/v.mp4", shadowOf(act.videoView).getVideoURIString());
        // An intent with no "video" extra leaves nothing to play, so the activity finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(MediaAct.class, new Intent()).setup().get().isFinishing());
    }
}
