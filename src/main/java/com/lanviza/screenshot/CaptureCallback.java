/*
 * Supplies a request for each capture and receives the results: a full capture, screen info or a
 * bare bitmap, each with its capture time.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;

import com.lanviza.events.CaptureRequest;
import com.lanviza.session.log.Logger;
import com.lanviza.util.views.ViewHierarchy;
import com.lanviza.util.views.ViewInfo;

import java.util.List;
import java.util.Set;

public interface CaptureCallback extends Logger {

    CaptureRequest newCaptureRequest();

    /**
     * ScreenshotController passes all nulls and a zero time here when there are no root views.
     */
    void onCaptured(Bitmap bitmap, ViewHierarchy viewHierarchy, Set<String> textOnScreen, List<ViewInfo> viewInfos, long captureTime);

    void onScreenInfo(ScreenInfo screenInfo, long captureTime);

    void onBitmap(Bitmap bitmap, long captureTime);

}
