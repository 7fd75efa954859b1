/*
 * Runs after MUTATION_DELAY_MS, posted by SelectorResultHandler once the mask overlay is painted,
 * to confirm the capture. It re-measures every tracked WebView against its first recorded state.
 * It completes the screenshot only if none changed, otherwise it fails it, and it resets each
 * state as it goes.
 */
package com.lanviza.webcapture;

import android.util.Log;
import android.webkit.WebView;

import com.lanviza.SdkInfo;
import com.lanviza.events.Event.Level;

class MutationRecheckTask implements Runnable {

    final SelectorResultHandler handler;

    MutationRecheckTask(SelectorResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        boolean nothingChanged = true;

        for (WebView webView : handler.webViewPainter.webViewStates.keySet()) {
            // Update all visible bounds on the WebViews
            handler.webViewPainter.updateWebViewState(webView, true);
            // Check if the user has initiated a gesture during the screenshots
            if (nothingChanged) {
                // Once one WebView has changed, the rest are still re-measured and reset but are
                // no longer consulted.
                nothingChanged = handler.webViewPainter.webViewStates.get(webView).isUnchanged();
            }
            // Last thing, reset webView state
            handler.webViewPainter.webViewStates.get(webView).reset();
        }

        if (nothingChanged) {
            handler.webViewPainter.reporter.completeScreenshot();
            handler.webViewPainter.reporter.log(Level.I, "Took a screenshot with " + handler.selectors.size() + " hidden web elements");

        } else {
            Log.v(SdkInfo.sdkName, "Mutation detected during screenshots of WebView after threshold delay!");
            handler.webViewPainter.reporter.onFailure();
        }
    }
}
