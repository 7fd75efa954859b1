/*
 * Contract for receiving a capture: it hands out numbered capture requests and takes a full
 * capture with view data, screen info alone, or a bare bitmap, and it logs through Logger.
 */
package com.lanviza.gestures;

import android.graphics.Bitmap;

import com.lanviza.events.CaptureRequest;
import com.lanviza.screenshot.ScreenInfo;
import com.lanviza.session.log.Logger;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;

import java.util.List;
import java.util.Set;

public interface CaptureListener extends Logger {
    void onCaptured(Bitmap bitmap, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime);

    CaptureRequest newCaptureRequest();

    void onScreenInfo(ScreenInfo screenInfo, long captureTime);

    void onBitmap(Bitmap bitmap, long captureTime);
}
