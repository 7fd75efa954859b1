/*
 * Decides, once the last selector reply has arrived, whether the masked screenshot may go ahead.
 * With selectors, it fails the capture if the result is missing or any reply counted DOM
 * mutations. Otherwise it re-measures every tracked WebView and, if their metrics still match the
 * first recorded state, paints the mask overlay on the reporter's canvas and posts
 * MutationRecheckTask for a delayed second check. With no selectors it completes the screenshot
 * directly once no evaluation is pending.
 */
package com.lanviza.webcapture;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.SdkInfo;
import com.lanviza.events.Event.Level;
import com.lanviza.screenshots.webcapture.painting.Painter;
import com.lanviza.util.views.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

class SelectorResultHandler implements WebViewPainter.ScreenshotCallback {

    final WebViewPainter webViewPainter;
    /**
     * Raw set of CSS selectors, read only for its size here and in the MutationRecheckTask log.
     */
    final Set selectors;

    SelectorResultHandler(WebViewPainter webViewPainter, Set selectors) {
        this.webViewPainter = webViewPainter;
        this.selectors = selectors;
    }

    @Override
    public void onRectsReceived(Painter painter, final JSONArray result) {

        if (selectors.size() > 0) {

            // Guards against a WebView that can be reached from more than one root in views.
            Set<WebView> handledWebViews = new HashSet<>();

            // Each WebView of the hierarchy is handled once
            for (View root : webViewPainter.views) {
                for (WebView child : DisplayUtils.findViewsOfType(root, WebView.class)) {
                    if (!handledWebViews.contains(child)) {
                        handledWebViews.add(child); // <-- mark WebView as handled
                        webViewPainter.updateWebViewState(child, true);

                        /**
                         * Skip sending the screenshot if:
                         * - The JavaScript result is missing
                         * - If there is a mutation during the screenshots of any WebView
                         */
                        if (result == null) {
                            Log.w(SdkInfo.sdkName, "Skipping WebView screenshot due to api level incompatibility");
                            webViewPainter.reporter.onFailure();
                            return;

                        } else if (webViewPainter.mutationSeen || result.optJSONArray(0) == null || !result.optJSONArray(0).toString().equals("[0]")) {
                            // The first element of the result is the mutation count wrapped in an
                            // array, so only [0] passes; mutationSeen covers the earlier replies.
                            Log.v(SdkInfo.sdkName, "Mutation observed during screenshots of WebView, skipping sending screenshots! " + result.optJSONArray(0));
                            webViewPainter.reporter.onFailure();
                            return;

                        } else {

                            // WebViewPainter calls this when pendingCount has just reached zero,
                            // so this branch normally runs for the first unhandled WebView;
                            // otherwise the loop moves on to the next WebView.
                            if (webViewPainter.pendingCount.get() == 0) {

                                boolean nothingChanged = true;

                                // Every tracked WebView, not only this one, is compared by metrics
                                // with its first recorded state.
                                for (WebView webView : webViewPainter.webViewStates.keySet()) {
                                    webViewPainter.updateWebViewState(webView, true);
                                    // Check if the user has initiated a gesture during the screenshots
                                    if (nothingChanged) {
                                        nothingChanged = webViewPainter.webViewStates.get(webView).isUnchanged();
                                    }
                                }

                                /**
                                 * If nothing has changed, paint the overlay (none when no element
                                 * matched) and check again after a short delay.
                                 */
                                if (nothingChanged) {
                                    if (painter != null) {
                                        // The locked canvas is kept in webViewPainter.canvas, and
                                        // the mask is drawn with no previous overlay.
                                        webViewPainter.canvas = webViewPainter.reporter.lockCanvas();
                                        painter.paint(webViewPainter.canvas, null);
                                    }
                                    // MutationRecheckTask completes only if metrics are still
                                    // stable after the delay.
                                    root.postDelayed(new MutationRecheckTask(this), WebViewPainter.MUTATION_DELAY_MS);

                                } else {
                                    Log.v(SdkInfo.sdkName, "Mutation detected during screenshots of WebView due to user gesture or DOM animations, skipping sending screenshots!");
                                    webViewPainter.reporter.onFailure();
                                }
                                // every WebView was checked above: the screenshot is decided once
                                return;
                            }
                        }
                    }
                }
            }

        } else {
            // No selector means no query was sent, so nothing is masked and the painter handed on
            // is null.
            if (webViewPainter.pendingCount.get() == 0) {
                webViewPainter.doneCallback.onPainterReady(null);
                webViewPainter.reporter.completeScreenshot();
                webViewPainter.reporter.log(Level.I, "Took a screenshot with 0 hidden WebView elements");
            }
        }
    }
}
