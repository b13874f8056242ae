/*
 * Turns accelerometer readings into page turns and a configurable shake action on
 * ActivityTxt.instance. onSensorChanged is the entry point. It runs detectTilt when tilt is
 * enabled and the reader is not paused, in TTS mode or in auto-scroll mode. It then runs shake
 * detection on samples spaced more than 60 ms apart. Tilt detection keeps a still-device baseline
 * in baseZ and turns a page once z swings past a threshold and comes back toward it; shake
 * detection looks for strong x/y movement that reverses direction within 500 ms. Each detector
 * keeps its own previous-sample fields, with -1 marking one that has not seen a sample.
 */
package com.dalvorio.components;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.dalvorio.seekbooks.ActivityTxt;
import com.brirator.aaa.AppConfig;

public class TiltPageTurner implements SensorEventListener {
    /**
     * lastJumpTime holds the elapsed-realtime moment of the last triggered shake action.
     * shakeStartTime is the start of an open shake, -1 when none is open.
     */
    private long lastJumpTime = -1;
    private float shakeLastZ;
    private float shakeLastY;
    private long shakeStartTime = -1;
    private long lastSampleTime = System.currentTimeMillis();
    private float shakeLastX = -1;
    private float lastDeltaX;
    /**
     * Previous tilt sample; -1 in tiltLastX means no sample has been seen yet.
     */
    public float tiltLastX = -1;
    public float tiltLastY;
    public float tiltLastZ;
    public int stillCount;
    /**
     * Resting z reading. The value 10000 means there is no baseline, which blocks turns until the
     * device is still again.
     */
    public float baseZ;
    public long lastBaseTime;
    public long lastTurnTime;
    public long downTime;
    public long upTime;
    public long centerTime;
    /**
     * Peak z offset of the current downward or upward tilt. upMove is kept negative, and 0 means
     * no tilt is in progress.
     */
    float downMove = 0;
    float upMove = 0;
    public boolean tiltEnabled = false;
    public boolean sensorFlag = false;



    private void turnPage(int orient) {
        // Orient 0 reports a downward tilt with its peak and 1 an upward one; any other configured
        // action value does nothing.
        if (orient == 0) {
            ActivityTxt.instance.onTilt(true, downMove);
        } else if (orient == 1) {
            ActivityTxt.instance.onTilt(false, upMove);
        }
    }

    private void detectTilt(SensorEvent mEvent) {
        long nowtime = SystemClock.elapsedRealtime();
        float x = mEvent.values[0];
        float y = mEvent.values[1];
        float z = mEvent.values[2];
        float tilt_sensitivity = 1f;

        try {
            // The first sample only seeds the previous values. The finally block stores the values
            // on every path, including early returns.
            if (tiltLastX == -1) return;

            // Deltas are truncated to int, so a change from 3.2 to 7.9 counts as 4 and still
            // counts as small.
            int deltaX = (int) (x - tiltLastX);
            int deltaY = (int) (y - tiltLastY);
            int deltaZ = (int) (z - tiltLastZ);
            int absDeltaX = Math.abs(deltaX);
            int absDeltaY = Math.abs(deltaY);
            int absDeltaZ = Math.abs(deltaZ);
            // yAxis holds when gravity lies mainly along y, for example y 9 and x 2, and it raises
            // the threshold by a factor of 1.4.
            boolean yAxis = Math.abs(y) - Math.abs(x) > 5;
            if (absDeltaX <= 4 && absDeltaY <= 4) {
                //判断基线
                if (deltaX == 0 && deltaY == 0 && deltaZ == 0) {
                    stillCount++;
                    // After more than three identical samples, and at least 500 ms after the last
                    // baseline, z becomes the new baseline. A changed baseline clears any tilt in
                    // progress.
                    if (stillCount > 3 && nowtime - lastBaseTime > 500) {
                        lastBaseTime = nowtime;
                        if (baseZ != z) {
                            upMove = 0f;
                            downMove = 0f;
                        }
                        if (baseZ != z) {
                            baseZ = z;
                            // a new baseline was taken, skip detection for this sample
                            return;
                        }
                    }
                } else {
                    stillCount = 0;
                }

                float move = (z - baseZ);
                float absMove = Math.abs(move);
                if (yAxis) tilt_sensitivity *= 1.4f;
                // The threshold is 1, times 1.4 on the y axis, times the configured sensitivity
                // for the move's direction. With tiltDownSensitivity 2 and yAxis, a downward move
                // must exceed 2.8.
                tilt_sensitivity *= tiltSensitivity(move);

                boolean detected = baseZ != 10000 && nowtime - lastTurnTime > 300;
                // A move counts only when a baseline exists, more than 300 ms have passed since
                // the last turn, and z changed at least as much as x and y.
                if (detected && absDeltaZ >= absDeltaX && absDeltaZ >= absDeltaY) {
                    //move三种状态：1. down 2. up 3.center 4. 其它
                    if (move > tilt_sensitivity && (upMove == 0 || absMove > -upMove)) {
                        if (absMove > Math.abs(downMove)) downMove = move;
                        downTime = nowtime;
                        upMove = 0;
                    }
                    if (move < -tilt_sensitivity && (downMove == 0 || absMove > downMove)) {
                        if (absMove > -upMove) upMove = move;
                        upTime = nowtime;
                        downMove = 0;
                    }
                    // Because && binds before ||, the 0.8 limit applies only to the upward case.
                    // With downMove 4, any absMove below 2 is center; with upMove -4, absMove must
                    // be below both 2 and 0.8.
                    boolean center = downMove != 0 && absMove < downMove / 2 || upMove != 0 && absMove < -upMove / 2 && absMove < 0.8;
                    if (center) {
                        centerTime = nowtime;
                    }

                    // A turn fires when the return toward center comes within 1000 ms after the
                    // peak. A peak older than that is dropped, and both peaks are cleared after a
                    // turn.
                    if (downMove != 0 && centerTime > downTime && centerTime - downTime < 1000) {
                        turnPage(AppConfig.tiltDownAction);
                        lastTurnTime = nowtime;
                        upMove = 0;
                        downMove = 0;
                    } else if (nowtime - downTime >= 1000) downMove = 0;
                    if (upMove != 0 && centerTime > upTime && centerTime - upTime < 1000) {
                        turnPage(AppConfig.tiltUpAction);
                        lastTurnTime = nowtime;
                        upMove = 0;
                        downMove = 0;
                    } else if (nowtime - upTime >= 1000) upMove = 0;
                }

            } else {
                stillCount = 0;
                // Large x or y changes mean the device is moving, so the baseline is discarded.
                baseZ = 10000;
            }
        } finally {
            tiltLastX = x;
            tiltLastY = y;
            tiltLastZ = z;
        }
    }

    private float tiltSensitivity(float z) {
        if (z > 0) return AppConfig.tiltDownSensitivity;
        else  return AppConfig.tiltUpSensitivity;
    }

    @Override
    public void onSensorChanged(SensorEvent mEvent) {
        try {
            ActivityTxt activity = ActivityTxt.instance;
            if (activity == null || activity.isFinishing()) return;

            // With shakeAction 15 and tilt disabled, nothing is processed.
            if (AppConfig.shakeAction == 15 && !tiltEnabled)
                return;
            if (tiltEnabled && !ActivityTxt.instance.isPaused && !AppConfig.ttsMode && !AppConfig.autoScrollMode) {
                detectTilt(mEvent);
            }

            // While paused, shake detection continues only when shakeAction is 19.
            if (ActivityTxt.instance.isPaused && AppConfig.shakeAction != 19) return;

            long now = System.currentTimeMillis();
            if ((now - lastSampleTime) > 60) {
                long timeInterval = (now - lastSampleTime);
                if (timeInterval == 0) timeInterval = 1;
                lastSampleTime = now;
                // An open shake expires 500 ms after it started.
                if (shakeStartTime != -1 && now - shakeStartTime > 500) {
                    shakeStartTime = -1;
                }

                float x = mEvent.values[0];
                float y = mEvent.values[1];
                float z = mEvent.values[2];

                if (shakeLastX == -1) {
                    shakeLastX = x;
                    shakeLastY = y;
                    shakeLastZ = z;
                    return;
                }

                int deltaX = (int) (x - shakeLastX);
                int deltaY = (int) (y - shakeLastY);
                float totalDelta = x + y + z;
                // Speed is the change in x+y+z per ms, scaled by 10000. A change of 5 over 100 ms
                // gives 500, which does not start a shake but does continue an open one.
                int shakeSpeed = Math.abs((int) ((totalDelta - shakeLastX - shakeLastY - shakeLastZ) / timeInterval * 10000));
                int sh = 9;
                // A sample qualifies only if x or y moved by more than 9 after truncation.
                if (Math.abs(deltaX)>sh || Math.abs(deltaY)>sh) {
                    if ((shakeSpeed > 500 || shakeStartTime != -1 && shakeSpeed > 400)) {
                        if (shakeStartTime == -1) {
                            shakeStartTime = now;
                            lastDeltaX = deltaX;
                        } else {
                            // The second qualifying sample must move by more than 8 against the
                            // sign of the first x delta; when lastDeltaX is 0, no reversal can
                            // match.
                            if ((lastDeltaX < 0 && (deltaX > 8 || deltaY > 8)) || (lastDeltaX > 0 && (deltaX < -8 || deltaY < -8))) {
                                // While paused with shakeAction 19, a shake in TTS mode shows the
                                // tip dialog and stops sensor updates. Otherwise the action runs
                                // at most once per 2000 ms.
                                if (activity.isPaused && AppConfig.shakeAction == 19) {
                                    if (AppConfig.ttsMode) {
                                        activity.showTipDialog();
                                        activity.unregisterSensor();
                                    }
                                } else if ((SystemClock.elapsedRealtime() - lastJumpTime) > 2000) {
                                    lastJumpTime = SystemClock.elapsedRealtime();

                                    activity.runMenuAction(AppConfig.shakeAction);
                                }
                            }
                        }
                    }
                }



                // Previous values advance only on samples that passed the 60 ms spacing.
                shakeLastX = x;
                shakeLastY = y;
                shakeLastZ = z;
            }
        } catch (Exception e){
            AppConfig.logError(e);
        }

    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
