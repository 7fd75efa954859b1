package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.events.CaptureRequest;

import java.util.function.Consumer;

/**
 * A capture strategy for the given root views.
 */
public interface ViewCapturer {

    void capture(View[] views, CaptureRequest request);

    void setExternalCapture(Consumer<Consumer<Rect[]>> externalCapture);

}
