/*
 * Declares, in one interface, every call a host app makes on the SDK. Most of them are void
 * commands and setters. Three are queries: isFeatureEnabled, getSessionUrl and isStarted. The rest
 * hand the SDK app-side objects such as listeners, filters, a verifier, bitmaps, files and audio.
 * ExampleActivity shows one calling order: addSessionListener, then addEvent with the server
 * address and startSession with the app token in onCreate. The session-time calls come only after
 * onSessionStarted fires, and resumeRecording is called in onDestroy.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The SDK's public calls; LanviZaCore implements them.
 */
public interface AgentApi {

    /**
     * ExampleActivity passes the server address here, read from the intent that ExampleApp fills
     * with the stub server's getAddress, before calling startSession.
     */
    void addEvent(String endpoint);

    void startSession(Context context, String apiToken);

    void startSessionWithAttributes(Context context, String appToken, Map<String, String> options);

    void resetSession();

    void uploadSession();

    void resumeRecording();

    void addTag(String tag);

    void setEmail(String email);

    boolean isFeatureEnabled(String key, String value);

    void trackEvent(String eventName, Map<String, Object> attributes);

    String getSessionUrl();

    void setCustomValue(String tag, String message);

    void logException(Throwable e);

    void setGroupName(String groupName);

    void setServerUrl(String selector);

    void hideView(View view);

    void setSampleRate(Integer hashCode);

    void sendScreenshot(Bitmap bitmap);

    void runOnSession(Runnable runnable);

    /**
     * The provider is itself a callback: the SDK hands it a Consumer, and the provider answers by
     * passing a Rect array into that consumer instead of returning a value.
     */
    void addRectsProvider(Consumer<Consumer<Rect[]>> regionsLocator);

    void addAudioSample(AudioSample audioSample);

    void sendSessionData(URI url, String method, int responseCode, long requestStartTime, long requestEndTime,
                         long sentBytes, long receivedBytes, String errorDesc);

    /**
     * Takes the same arguments as sendSessionData, plus headers as strings and bodies as raw byte
     * arrays, with the request parts before the response parts.
     */
    void sendSessionDataWithMedia(URI url, String method, int responseCode, long requestStartTime, long requestEndTime,
                                  long sentBytes, long receivedBytes, String errorDesc,
                                  String requestHeaders, byte[] requestBody, String responseHeaders,
                                  byte[] responseBody);

    void stopRecording();

    void addScreenshot(Bitmap screenshot);

    void setFeedbackEnabled(Context context, String token, boolean keepScreenshot);

    void showFeedbackWithImage(Context context, String appToken, Bitmap screenshot);

    void setAppVersion(Context context, String token);

    void showFeedbackDialog(Context context, String appToken);

    void setFeedbackOptions(FeedbackOptions options);

    void setFeedbackVerifier(FeedbackVerifier verifier);

    void addFileAttachment(File attachmentFile);

    void addSessionListener(SessionStateListener listener);

    void setUserId(String publicKey);

    void setFlags(boolean encryptLogs, boolean encryptMedia);

    void setSessionTag(String tag);

    void logFormattedEvent(String eventName, Object... args);

    void logEventWithProperties(String eventName, Map<String, String> properties);

    void showFeedbackWithOptions(String eventName, FeedbackOptions options);

    boolean isStarted(Context appContext);

    void startRecording();

    void pause();

    void setMode(String metric);

    void setSessionLabel(String metric);

    /**
     * Marked deprecated, so every call site compiles with a deprecation warning.
     */
    @Deprecated
    void logMetric(String policy, String unused, float samplingRate);

    void setEnvironment(String policy);

    void clearUserData();

    void setUploadServer(String method);

    void initialize();

    void setSamplingRate(float maxSessionLength);

    void disableRecording();

    void checkDistribution(Context context, String app, DistributionStatusListener listener);

    void setLogFilter(LogEventFilter filter);

    void setDeviceId(String screenName);

    void logUserInteraction(UserInteractionKind kind, String viewIdentificator, Map<String, String> viewMetaData);

    void stopSession();

    /**
     * The bitmap comes back through the listener, not as a return value; ExampleActivity calls
     * this right after stopSession and records either the bitmap's size or "none" for null.
     */
    void takeScreenshot(Context context, TakeScreenshotListener listener);

    void addEventText(String text);

    void addImageAttachment(String text, Bitmap screenshot);

    void identifyUser(Context context, String token, String userId);

    void identifyUserWithImage(Context context, String token, String userId, Bitmap screenshot);

    void setLocation(Location location);

    void setAppToken(Context context, String token);
}
