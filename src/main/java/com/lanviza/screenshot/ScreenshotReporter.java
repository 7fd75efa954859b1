package com.lanviza.screenshot;

import android.graphics.Canvas;

import com.lanviza.events.Event;

/**
 * Receives the outcome of one batch capture and hands out the canvas to draw on.
 */
public interface ScreenshotReporter {

    void log(Event.Level level, String message);

    Canvas lockCanvas();

    void completeScreenshot();

    void onFailure();

}
