/*
 * Coordinates session recording. The public AgentApi calls store options, tokens, callbacks and
 * feedback settings, and startNewSession sends a start request. The reply passes through
 * onServerResponse and either installs the per-session hooks (periodic tasks on the session timer,
 * sensors, log reader, screenshot task, inactivity timer) or handles failure, auto-update and
 * new-build codes. The inner agent object gives registered modules and helpers read access to the
 * current session, client, configuration and context. readyToStart allows only one start request
 * at a time and is set back by the HTTP callback's onFinish. onAppBackground and onAppForeground
 * pause the session and later resume or replace it, depending on how long it stayed in background.
 */
package com.lanviza.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.AgentApi;
import com.lanviza.AgentConfig;
import com.lanviza.AudioSample;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogEventFilter;
import com.lanviza.SdkInfo;
import com.lanviza.SessionStateListener;
import com.lanviza.TakeScreenshotListener;
import com.lanviza.UserInteractionKind;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.config.ConfigurationLoader;
import com.lanviza.core.autoupdate.AutoUpdateListener;
import com.lanviza.core.autoupdate.AutoUpdater;
import com.lanviza.core.autoupdate.DefaultAutoUpdater;
import com.lanviza.core.autoupdate.ListenerAutoUpdater;
import com.lanviza.feedback.shake.ShakeFeedbackManager;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.ErrorEvent;
import com.lanviza.events.GenericEvent;
import com.lanviza.events.LogEvent;
import com.lanviza.events.SessionInfoEvent;
import com.lanviza.events.SessionRestartEvent;
import com.lanviza.events.ViewInteractionEvent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.NamedResponseHandler;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.agent.Agent;
import com.lanviza.lifecycle.ServerCommand;
import com.lanviza.lifecycle.Settings;
import com.lanviza.modules.activities.ActivityTracker;
import com.lanviza.audio.AudioUploader;
import com.lanviza.modules.crash.CrashCallback;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.modules.crash.CrashReporter;
import com.lanviza.modules.crash.LifecycleTracker;
import com.lanviza.modules.crash.SystemChecker;
import com.lanviza.modules.distribution.DistributionChecker;
import com.lanviza.modules.frames.FrameTracker;
import com.lanviza.modules.logs.LogEntry;
import com.lanviza.modules.logs.LogEventSink;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.logs.TagFilter;
import com.lanviza.metadata.MetadataCommand;
import com.lanviza.modules.options.OptionsCache;
import com.lanviza.screenshot.HiddenViewRegistry;
import com.lanviza.screenshot.ScreenshotResultCallback;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.modules.sensors.PluginRegistry;
import com.lanviza.modules.sensors.ScreenTracker;
import com.lanviza.modules.sensors.SensorTimerTask;
import com.lanviza.modules.sensors.SensorsMonitor;
import com.lanviza.modules.sensors.tasks.BatteryTask;
import com.lanviza.modules.sensors.tasks.ClockTask;
import com.lanviza.modules.sensors.tasks.ConnectivityTask;
import com.lanviza.modules.sensors.tasks.GpsTask;
import com.lanviza.modules.sensors.tasks.LocationRecorder;
import com.lanviza.modules.sensors.tasks.NetworkTask;
import com.lanviza.modules.sensors.tasks.PhoneStateTask;
import com.lanviza.modules.sensors.tasks.TouchRecorder;
import com.lanviza.modules.sensors.tasks.WifiTask;
import com.lanviza.network.ApiClient;
import com.lanviza.network.ApiClientFactory;
import com.lanviza.network.NetworkState;
import com.lanviza.platform.ui.RecordingIndicators;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.common.FilePaths;
import com.lanviza.utils.common.RandomBytes;
import com.lanviza.utils.common.TimeAdjuster;
import com.lanviza.utils.constants.Keys;
import com.lanviza.utils.crypto.AesEncryption;
import com.lanviza.utils.crypto.EventListener;
import com.lanviza.utils.crypto.NullEncryption;
import com.lanviza.utils.crypto.PublicKeyEncryptor;
import com.lanviza.util.app.AppInfo;
import com.lanviza.utils.device.DeviceInfoCollector;
import com.lanviza.utils.device.TokenCache;
import com.lanviza.util.window.ViewUtils;
import com.lanviza.utils.images.BitmapUtils;
import com.lanviza.util.views.Screenshot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashCallback so that CrashHandler.enable(this, ...) in startNewSession and
 * setAppToken can route crashes to didCrash.
 */
public class LanviZaCore implements AgentApi, CrashCallback {

    /**
     * A log line with this tag is not recorded. LogEventListener parses its message as an integer
     * view hash code and adds it to the hidden-view registry instead.
     */
    private static final String VIEW_ID_TAG = "lanviza-secure-viewid";
    /**
     * Initial value of serverUrl. beginSession passes serverUrl to resolveEndpoint as the fallback
     * argument, so this value is used when nothing else is resolved.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.sdk-service.example/services/";
    /**
     * Upper bound for captured network headers and bodies: 100 * 1024 = 102,400. Header strings
     * are compared by character count and bodies by byte count. A value of exactly 102,400 is
     * dropped because the test is strictly less than.
     */
    private static final int MAX_BODY_SIZE = 100 * 1024;
    private final String sdkVersion;
    private Context appContext;
    /**
     * Set by the start, feedback and token entry points. Once it is non-null,
     * checkAppTokenConflict rejects a later token that differs from it.
     */
    String appToken;
    /**
     * Must be declared before apiClient, because apiClient's initializer reads it. addEvent and
     * beginSession update both fields together.
     */
    private String serverUrl = DEFAULT_SERVER_URL;
    /**
     * Receives session, failure and auto-update notices. addSessionListener skips duplicates by
     * equals, and the same list is handed to each InactivityTimer.
     */
    private List<SessionStateListener> sessionListeners = new ArrayList<SessionStateListener>();
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    /**
     * Optional caller filter, applied after the built-in TagFilter. When it is null, no further
     * filtering happens at that step.
     */
    private LogEventFilter logEventFilter = null;
    private final DeviceInfoCollector deviceInfoProvider = new DeviceInfoCollector();
    /**
     * Fan-out point for the context, session start, offline, stopping, crash and attachment calls
     * that reach the modules registered in the constructor.
     */
    final ModuleRegistry moduleRegistry = new ModuleRegistry();
    final EventQueue eventQueue = new EventQueue();
    /**
     * Accumulates caller options. Each applySessionOptions call builds a new SessionConfiguration
     * from this object plus the server's option list, so a change here is seen when the next
     * configuration is built.
     */
    private final AgentConfig sessionOptions = new AgentConfig();
    private final CustomEventSender customEventSender = new CustomEventSender();
    /**
     * Receives log lines from the active LogReader and from setCustomValue, and turns them into
     * queued events.
     */
    private final LogEventSink logEventSink = new LogEventListener();
    /**
     * Created once by ensureLifecycleCallbacks and then reused. It is the registered
     * activity-callback object and also supplies the current activity for screenshots, the
     * feedback form and auto-update.
     */
    Settings lifecycleCallbacks;
    private final SessionData sessionData;
    private RequestParams requestParams;
    /**
     * Captured in stopSessionInternal before the session closes. resumeOrRestartSession passes it
     * as prevSessionUrl when it starts a replacement session.
     */
    private String lastSessionUrl;
    /**
     * stopSessionInternal replaces this with a new instance. agent.getSession() reads the field at
     * call time, and code that needs a stable session locks on it.
     */
    Session session = new Session();
    /**
     * Null until the first start reply. While it is null, getCachedOptions and getCachedServerUrl
     * fall back to stored values.
     */
    private ServerSession serverSession;
    /**
     * Null until applySessionOptions first runs. Several entry points call applySessionOptions
     * with an empty option string only to make it non-null before opening UI.
     */
    private SessionConfiguration configuration;
    private String screenName = null;
    /**
     * Set by onAppBackground and cleared by onAppForeground. While it is true,
     * resumeOrRestartSession returns at once.
     */
    private boolean inBackground = false;
    /**
     * Set by resetSession and cleared by uploadSession. It blocks resumeOrRestartSession in the
     * same way inBackground does.
     */
    private boolean stopped = false;
    /**
     * False from the moment a start or restart request is sent until the HTTP callback's onFinish,
     * or a non-107 failure reply, sets it back. startNewSession and restartSessionNoUpgrade return
     * early while it is false.
     */
    private boolean readyToStart = true;
    private ApiClientFactory apiClientFactory = new ApiClientFactory();
    /**
     * Rebuilt by beginSession, addEvent and updateApiClientFactory. setApiClientFactory alone
     * leaves this client unchanged.
     */
    private ApiClient apiClient = apiClientFactory.createClient(serverUrl);
    private LogReader logReader;
    private AudioUploader audioUploader;
    private CrashReporter crashReporter;
    private final SystemChecker systemChecker;
    private ActivityTracker activityTracker;
    private AppComponents appComponents;
    private final PluginRegistry pluginRegistry;
    private final SensorsMonitor sensorsMonitor;
    private TouchRecorder touchRecorder;
    private LocationRecorder locationRecorder;
    private SensorTimerTask sensorTimerTask;
    private InactivityTimer inactivityTimer;
    private BackgroundTask backgroundTask;
    ShakeFeedbackManager feedbackForm;
    RecordingIndicators.RecordingIndicator recordingIndicator;
    /**
     * Null until setUserId runs, then an AesEncryption, or a NullEncryption if key setup fails. A
     * second setUserId call is ignored once this is non-null.
     */
    private EventListener encryption = null;
    /**
     * Created by setUserId. startNewSession and restartSessionNoUpgrade run it again so that each
     * session gets the encrypted key event.
     */
    private Runnable keyExchangeTask = null;
    ScreenshotTask screenshotTask;
    private HiddenViewRegistry hiddenViewRegistry;
    /**
     * Kept so that a screenshot task created later in installHooks receives the callback set by
     * runOnSession.
     */
    private Runnable readyCallback;
    /**
     * Kept, like readyCallback, so that a screenshot task built later by installHooks gets the
     * supplier passed to addRectsProvider.
     */
    private Consumer<Consumer<Rect[]>> rectsProvider = null;
    /**
     * The constructor's initAutoUpdater call replaces this with a ListenerAutoUpdater tied to
     * autoUpdateListener.
     */
    AutoUpdater autoUpdater = new DefaultAutoUpdater();
    /**
     * The handler that ensureLifecycleCallbacks passes to the Settings callbacks object it
     * creates.
     */
    private ServerCommand lifecycleListener = new LifecycleHandler(this);
    /**
     * Maps each finished auto-update status to listener callbacks, then restarts the session
     * without upgrading, whatever the status was.
     */
    private AutoUpdateListener autoUpdateListener = new AutoUpdateListener() {
        @Override
        public void onUpdateFinished(int status) {
            switch (status) {
                // Statuses 0, 1, 5 and 7 are reported as a failed download, and 2 and 3 as
                // dismissed. Any other value notifies no listener but still reaches the restart
                // below.
                case 0:
                case 1:
                case 5:
                case 7:
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateDownloadFailed();
                    }
                    break;
                case 2:
                case 3:
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateDismissed();
                    }
                    break;
                default:
                    break;
            }
            // restartSessionNoUpgrade returns at once if a start request is already in flight.
            // Otherwise the status goes into the SessionRestartEvent it queues.
            restartSessionNoUpgrade(status);
        }

        @Override
        public void onDownloadStarted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }
        }
    };
    /**
     * Read access to this core's state for modules, tasks and helpers. Each getter reads the
     * current field, so callers see sessions, clients and configurations after they are replaced.
     */
    final Agent agent = new Agent() {
        @Override
        public boolean isCrashHandlerEnabled() {
            return CrashHandler.isEnabled();
        }

        @Override
        public ServerSession getServerSession() {
            return serverSession;
        }

        @Override
        public Session getSession() {
            return session;
        }

        @Override
        public String getFilesDir() {
            // Yields null when the context reports no files directory. This path feeds
            // OptionsCache, CrashReporter, the crash handler directories and the event queue
            // storage.
            File filesDir = appContext.getFilesDir();
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceInfoProvider.collect(appContext);
        }

        @Override
        public boolean hasActiveSession() {
            // A session counts as active when the current Session reports isActive. The same
            // session object also supplies the start time and URL below.
            return getSession().isActive();
        }

        @Override
        public long getSessionStartTime() {
            return getSession().getStartTime();
        }

        @Override
        public String getSessionUrl() {
            return getSession().getSessionUrl();
        }

        @Override
        public String getUserId() {
            return sessionData.getUserId();
        }

        @Override
        public String getScreenName() {
            return screenName;
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getPlatform() {
            return "0";
        }

        @Override
        public String getAppVersionCode() {
            return String.valueOf(AppInfo.getVersionCode(appContext));
        }

        @Override
        public String getAppVersionName() {
            return AppInfo.getVersionName(appContext);
        }

        @Override
        public String getAppName() {
            String packageName = AppInfo.getPackageName(appContext);
            // Uses the package manager held by appComponents, so one of the entry points must have
            // created appComponents first.
            return AppInfo.getAppName(appComponents.packageManager, packageName);
        }

        @Override
        public String getPackageName() {
            return AppInfo.getPackageName(appContext);
        }

        @Override
        public String getCachedServerUrl() {
            String cached = LanviZaCore.this.getCachedServerUrl(appContext);
            // A zero-length cached URL is reported as null, so callers need to test only for null.
            if (cached.length() <= 0) {
                cached = null;
            }
            return cached;
        }

        @Override
        public SessionConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public ApiClientFactory getApiClientFactory() {
            return apiClientFactory;
        }

        @Override
        public EventQueue getEventQueue() {
            return eventQueue;
        }

        @Override
        public ApiClient getApiClient() {
            return apiClient;
        }

        @Override
        public HiddenViewRegistry getHiddenViewRegistry() {
            return hiddenViewRegistry;
        }

        @Override
        public Map<String, String> getSessionAttributes() {
            return sessionData.getAttributes();
        }

        @Override
        public EventListener getEncryption() {
            return encryption;
        }

        @Override
        public AppComponents getAppComponents() {
            return appComponents;
        }

        @Override
        public String getScreenOrientation() {
            // A missing context gives null, and so does any orientation other than portrait or
            // landscape.
            if (appContext == null) {
                return null;
            }
            switch (appContext.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return "PORTRAIT";
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "LANDSCAPE";
                default:
                    return null;
            }
        }
    };

    /**
     * Builds the shared registries and registers the built-in modules. appContext stays null until
     * an entry point supplies a context.
     */
    public LanviZaCore() {
        sdkVersion = "20210211-3326615-1.11.43";

        pluginRegistry = new PluginRegistry();
        sensorsMonitor = new SensorsMonitor();
        hiddenViewRegistry = new HiddenViewRegistry();

        activityTracker = new ActivityTracker(agent);
        moduleRegistry.register(activityTracker);

        sessionData = new SessionData(agent);
        systemChecker = new SystemChecker();
        moduleRegistry.register(sessionData);
        moduleRegistry.register(systemChecker);

        // The registered modules are reached through the moduleRegistry notify calls made during
        // session start, stop, offline and crash handling.
        moduleRegistry.register(new FrameTracker(agent));
        moduleRegistry.register(new LifecycleTracker(agent));
        moduleRegistry.register(new ScreenTracker(agent));
        moduleRegistry.register(new MetadataCommand(agent));

        initAutoUpdater();
    }

    /**
     * Used by the feedback entry points that take no context. When no feedback form has been
     * created yet, only the options cache is saved and nothing opens.
     */
    private void openFeedbackScreen(boolean keepScreenshot, Bitmap screenshot) {
        OptionsCache.save(agent.getFilesDir(), apiClient);

        if (feedbackForm != null) {
            feedbackForm.openFeedbackScreen(keepScreenshot, screenshot);
        }
    }

    /**
     * Variant for callers that may not have started a session. It sets up the token, lifecycle
     * callbacks, context, components and a configuration, then creates the form on demand.
     */
    private void openFeedbackScreen(Context context, String token, boolean keepScreenshot, Bitmap bitmap) {
        // Throws for a null context, a null token, or a token that differs from one already set,
        // before any state changes.
        checkAppTokenConflict(context, token);
        appToken = token;

        ensureLifecycleCallbacks(context);
        appContext = context.getApplicationContext();

        if (appComponents == null) {
            appComponents = new AppComponents(appContext);
        }

        // Creates a configuration when no server reply has produced one yet, because the form and
        // maybeShowFeedbackForm read it.
        if (configuration == null) {
            applySessionOptions("");
        }

        if (feedbackForm == null) {
            feedbackForm = createFeedbackForm(appContext);
        }

        OptionsCache.save(agent.getFilesDir(), apiClient);

        feedbackForm.openFeedbackScreen(keepScreenshot, bitmap);
    }

    /**
     * ListenerAutoUpdater reports through autoUpdateListener, and that listener is what triggers
     * restartSessionNoUpgrade.
     */
    private void initAutoUpdater() {
        autoUpdater = new ListenerAutoUpdater(autoUpdateListener);
    }

    /**
     * Builds RequestParams lazily when it is used before any session start. startNewSession
     * rebuilds it on every start, so this cached value may come from the last start.
     */
    private Map<String, String> getSessionParams() {
        if (requestParams == null) {
            requestParams = RequestParams.create(
                    appContext,
                    appToken,
                    agent,
                    appComponents != null ? appComponents.packageManager : null,
                    pluginRegistry != null ? pluginRegistry.getPluginNames() : null,
                    sdkVersion
            );
        }

        return requestParams.getParams();
    }

    /**
     * Returns the cached value from the current server session, or from storage when there is none.
     */
    private String getCachedOptions(Context context) {
        // A null serverSession means no start reply has been handled yet, so the stored copy from
        // ServerSession is used.
        return serverSession != null ? serverSession.getOptions() : ServerSession.loadOptions(context);
    }

    /**
     * Returns the cached server url from the current server session, or from storage when there is none.
     */
    private String getCachedServerUrl(Context context) {
        return serverSession != null ? serverSession.getServerUrl() : ServerSession.loadServerUrl(context);
    }

    /**
     * Start session phase I: validates the state and prepares the API client.
     */
    private boolean beginSession(Context context, String appToken, Map<String, String> options) {

        // A running session is refused only while no start is in flight. If a start is in flight,
        // this check passes and the readyToStart check in startNewSession rejects the call
        // instead.
        if (agent.hasActiveSession() && readyToStart) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return false;
        }

        // Without the INTERNET permission, no state is changed and false is returned.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(SdkInfo.sdkName, "INTERNET permission is not granted, cannot use SDK");
            return false;
        }

        // Options merge into sessionOptions and stay there for later sessions. startSession and
        // startSessionInternal pass null here.
        sessionOptions.addSettings(options);

        // The server URL is replaced by the cached endpoint when one exists, and the API client
        // is rebuilt to match.
        serverUrl = resolveEndpoint(context, serverUrl);
        apiClient = apiClientFactory.createClient(serverUrl);
        this.appToken = appToken;
        // Lifecycle callbacks must exist before the reply arrives, because installHooks,
        // screenshot tasks and auto-update read the current activity from them.
        ensureLifecycleCallbacks(context);

        return true;
    }

    /**
     * Start session phase II
     */
    final void startSessionInternal(Context context, String appToken, boolean forceShowDialog) {
        // forceShowDialog is passed through to the start request. Otherwise this matches
        // startSessionWithAttributes with no options.
        if (beginSession(context, appToken, null)) {
            startNewSession(context, null, forceShowDialog);
        }
    }

    /**
     * Registers activity lifecycle callback.
     * Disabled on older then ICS devices.
     */
    private void ensureLifecycleCallbacks(Context context) {
        // The null check means repeated entry points create and register the callbacks object
        // once.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Settings(context, lifecycleListener);

            // Registering for activity lifecycle callbacks is supported on ICS and above, disabled on older
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * A new handler is made for each start request. Its callbacks pass the reply to
     * onServerResponse and release readyToStart.
     */
    private ResponseHandler createHttpCallback() {
        return new ResponseHandler() {

            @Override
            public void onSuccess(String response) {
                onServerResponse(response);
            }

            // A failed connection is not retried here. The queue gets code 1, goes offline, and
            // the modules are notified that they are offline.
            @Override
            public void onFailure(Throwable e, String response) {
                logVerbose("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode with reason: " + e.getMessage());

                eventQueue.addCode(1);
                eventQueue.goOffline();
                moduleRegistry.notifyOffline();
            }

            // Releases the readyToStart guard set before sending, so the next start or restart can
            // proceed.
            @Override
            public void onFinish() {
                readyToStart = true;
            }
        };
    }

    /**
     * Resends a start request for the current session and sessionData without resetting the
     * session or rebuilding requestParams. It therefore needs an earlier startNewSession to have
     * created requestParams.
     */
    private void restartSessionNoUpgrade(int code) {

        // Shares the readyToStart guard with startNewSession. The callback's onFinish sets it back
        // to true.
        if (!readyToStart) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }
        readyToStart = false;
        logVerbose("Restarting Session With No Upgrade");
        boolean networkEnabled = systemChecker.isNetworkConnected(appContext);
        long networkCacheMillis = systemChecker.getOfflineMillis(appContext);
        // The two trailing flags are true and false here, against false and forceShowDialog in
        // startNewSession. Network state and offline time are sampled at send time.
        apiClient.sendStartSession(requestParams.buildRequest(sessionOptions, session, sessionData, networkEnabled,
                networkCacheMillis, encryption, true, false), createHttpCallback());

        // Runs the key exchange again. The task skips sending when the session object's hash is
        // unchanged since its last run.
        if (keyExchangeTask != null) {
            keyExchangeTask.run();
        }

        // Queued after the request is sent, carrying the auto-update status that led to the
        // restart.
        eventQueue.enqueue(new SessionRestartEvent(code));
    }

    /**
     * Stops the session
     */
    private synchronized void stopSessionInternal() {

        // Locks this object, because the method is synchronized, and the session, which is the
        // lock that installHooks and the log reader failure path also take before changing
        // screenshotTask and logReader.
        synchronized (session) {
            // check if feedback form is showing, if not, clear recording indicator
            if (!isFeedbackFormShown()) {
                RecordingIndicators.hide();
            }

            // Modules are notified before the URL is read and the session closed, so they can
            // still read the old session through the agent.
            moduleRegistry.notifyStopping();

            // save last session url for next session
            lastSessionUrl = getSessionUrl();
            logVerbose("Stop session: " + lastSessionUrl);

            // replace the closed session with a fresh copy
            session.close();
            // The new Session is built from the closed one. From here on, agent.getSession() and
            // every session check return this new instance.
            session = new Session(session);

            // stop periodic tasks
            if (sensorTimerTask != null) {
                // Dropping these references makes setLocation, sendScreenshot, hideView and
                // similar calls skip their task. These tasks were registered as stoppables on the
                // session that was just closed.
                sensorTimerTask = null;
            }

            if (locationRecorder != null) {
                locationRecorder = null;
            }

            if (screenshotTask != null) {
                screenshotTask = null;
            }

            if (logReader != null) {
                logReader = null;
            }

            // The timer is cancelled and then dropped, so a later resumeOrRestartSession has
            // nothing to reschedule.
            if (inactivityTimer != null) {
                inactivityTimer.cancel();
                inactivityTimer = null;
            }

            // Stops any pending background task so it cannot end the next session, then clears the
            // field.
            cancelBackgroundTimer();
            backgroundTask = null;

            // stop sensors
            sensorsMonitor.stop();

            // Listeners are notified inside the session lock, after every task reference has been
            // cleared.
            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    /**
     * A new form is built from the current lifecycle callbacks, agent and sensor manager, so
     * appComponents and lifecycleCallbacks must already exist.
     */
    private ShakeFeedbackManager createFeedbackForm(Context context) {
        ShakeFeedbackManager feedbackForm = new ShakeFeedbackManager(lifecycleCallbacks, agent, context, appComponents.sensorManager);

        // Default options are built once and kept in feedbackOptions. Later forms reuse that
        // object until setFeedbackOptions replaces it.
        if (feedbackOptions == null) {
            // default feedback options
            feedbackOptions = new FeedbackOptions.Builder().build();
        }

        // set options
        feedbackForm.setOptions(feedbackOptions);

        // set verifier
        feedbackForm.setVerifier(feedbackVerifier);

        return feedbackForm;
    }

    /**
     * Replaces the form so that it picks up the current configuration and components. Called at
     * each session start, at hook install, on start failures and from showFeedbackDialog.
     */
    private void refreshFeedbackForm() {
        ShakeFeedbackManager oldForm = feedbackForm;
        if (oldForm != null) {
            releaseFeedbackForm();
            feedbackForm = null;
        }

        // The old form stops listening before the new one is made, so the two do not listen at the
        // same time.
        feedbackForm = createFeedbackForm(appContext);
        // State is copied from the previous form, which is null when none existed.
        feedbackForm.copyFrom(oldForm);

        maybeShowFeedbackForm();
    }

    private void releaseFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.stopListening();
        }
    }

    /**
     * Decides whether the form listens for shakes: the caller option is used when set, otherwise
     * the server configuration. With no form or no configuration it does nothing.
     */
    private void maybeShowFeedbackForm() {
        if (feedbackForm == null || configuration == null) {
            return;
        }

        // A caller value takes precedence over configuration.isFeedbackFormEnabled, even when it
        // leaves shake out.
        String formSetting = sessionOptions.getString("enableFeedbackForm", null);
        if (formSetting == null) {
            if (configuration.isFeedbackFormEnabled()) {
                feedbackForm.startListening();
            }
        } else {
            // The value is a bar-separated trigger list, and only the whole string is trimmed.
            // "x|shake" starts listening, but "x | shake" yields the token " shake" and does not.
            List<String> triggers = Arrays.asList(formSetting.trim().split("\\|"));
            if (triggers.contains("shake")) {
                feedbackForm.startListening();
            }
        }
    }

    /**
     * Schedules the task that ends a backgrounded session after the session's background timeout.
     * Each call creates a new Timer thread.
     */
    private void startBackgroundTimer() {
        long timeout = session.getBackgroundTimeout();

        logVerbose("backgroundTimer started " + timeout + " (ms)");

        Timer timer = new Timer("lanviza-background-timer");
        backgroundTask = new BackgroundTask(session, timer, eventQueue, inactivityTimer);
        // A timeout of zero or less runs the task at once on the calling thread. For example, a
        // server value of 0 for backgroundTimeUntilStopSession ends the session immediately on
        // backgrounding.
        if (timeout > 0) {
            timer.schedule(backgroundTask, timeout);
        } else {
            backgroundTask.run();
        }
    }

    /**
     * stop() is called, but the field is kept, so resumeOrRestartSession can still run the task
     * directly when the session was paused too long.
     */
    private void cancelBackgroundTimer() {
        if (backgroundTask != null) {
            backgroundTask.stop();
        }
    }

    final void onAppBackground() {

        // This flag makes resumeOrRestartSession return early until onAppForeground clears it.
        inBackground = true;

        // A background timer starts only for an active session. configuration may still be null
        // here, which is why the next check tests it.
        if (agent.hasActiveSession()) {
            startBackgroundTimer();
        }

        if (configuration != null && !configuration.isSessionTimerDisabled()) {
            pauseSessionTimer();
        }

        // Releases the form, pauses screenshots and cancels the inactivity timer without clearing
        // it, so resumeOrRestartSession can reschedule that timer later.
        stopTimersForBackground();
    }

    private void stopTimersForBackground() {
        releaseFeedbackForm();
        pauseScreenshotTask();

        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
    }

    /**
     * The flag is cleared first because resumeOrRestartSession returns early while inBackground is
     * set.
     */
    final void onAppForeground() {

        inBackground = false;
        cancelBackgroundTimer(); // first cancel the background timer if we managed to return to it
        resumeOrRestartSession();
    }

    private synchronized void resumeOrRestartSession() {

        // While inBackground or stopped is set, nothing resumes. onAppBackground and resetSession
        // set these flags; onAppForeground and uploadSession clear them.
        if (inBackground || stopped) {
            return;
        }

        // Cleared when the session is ended or replaced below, so the session timer restarts only
        // for a resumed session.
        boolean needsResume = true;

        // Rescheduling the inactivity timer needs a live session paused for no longer than the
        // background timeout. Otherwise a pending background task runs at once to end the
        // session, and the timer is not resumed.
        if (agent.hasActiveSession() && session.getPausedDuration() <= session.getBackgroundTimeout()) {
            // Example with a 30,000 ms background timeout: a 12,000 ms pause reschedules the
            // inactivity timer, while a 45,000 ms pause goes to the branch below if a background
            // task exists.
            if (inactivityTimer != null) {
                inactivityTimer = inactivityTimer.reschedule();
            }
        } else if (backgroundTask != null) {
            // we're in background longer than the session's timeout, stop the session
            Log.i(SdkInfo.sdkName, "Stopping new session due to long inactivity");
            // Runs the pending task on this thread to end the session, then drops the reference.
            backgroundTask.run();

            backgroundTask = null;
            needsResume = false;
        }

        // A replacement starts only when no session is active, a token and context are known, the
        // updater is not busy, and a session has started before.
        boolean canCreateNewSession =
                !agent.hasActiveSession() &&
                        appToken != null &&
                        appContext != null &&
                        !autoUpdater.isBusy() &&
                        session.getStartTime() != 0; // skip 1st time


        // lastSessionUrl lets the new session record the URL of the one that ended.
        if (canCreateNewSession) {
            Log.i(SdkInfo.sdkName, "Starting new session due to long inactivity");
            startNewSession(appContext, lastSessionUrl, false);

            needsResume = false;
        }

        // Form listening and screenshot capture resume whichever branch ran. Code 5 is added every
        // time the method gets past the early return.
        maybeShowFeedbackForm();
        if (needsResume) {
            startSessionTimer();
        }

        resumeScreenshotTask();
        eventQueue.addCode(5);
    }

    private void pauseSessionTimer() {
        session.pauseTimer();
    }

    private void startSessionTimer() {
        session.startTimer();
    }

    private void pauseScreenshotTask() {
        if (screenshotTask != null) {
            screenshotTask.pause();
        }
    }

    private void resumeScreenshotTask() {
        if (screenshotTask != null) {
            screenshotTask.resume();
        }
    }

    /**
     * Stricter than isRecordingAllowed: it is also false while the feedback form requests a
     * screenshot or video. installHooks calls it after refreshFeedbackForm has created a form.
     */
    final boolean canRecordNow() {
        return configuration != null && configuration.isRecordingEnabled()
                && session.isActive()
                && !feedbackForm.isRequestingScreenshot()
                && !feedbackForm.isRequestingVideo();
    }

    final boolean isRecordingAllowed() {
        return configuration != null && configuration.isRecordingEnabled()
                && session.isActive();
    }

    /**
     * True when the session has ended while the form is still requesting video.
     */
    final boolean hasPendingFeedback() {
        return !session.isActive() && feedbackForm != null && feedbackForm.isRequestingVideo();
    }

    final boolean isFeedbackFormShown() {
        return feedbackForm != null && feedbackForm.isRequestingScreenshot();
    }

    /**
     * Counterpart of hasPendingFeedback, for a session that is still active.
     */
    final boolean isFeedbackReady() {
        return session.isActive() && feedbackForm.isRequestingVideo();
    }

    /**
     * Reports a previous session's end through a separate client on serverUrl. The end time is the
     * moment this runs, not when that session stopped.
     */
    private void sendSessionEndTime(String sessionToken) {
        HttpParams form = new HttpParams();
        form.put("sessionToken", sessionToken);
        form.put("endTime", String.valueOf(System.currentTimeMillis()));
        new ApiClient(serverUrl).sendEndSession(form, new ResponseHandler());
    }

    /**
     * Applies a successful start reply. A missing sessionToken or endpointAddress throws
     * JSONException, which onServerResponse catches and logs, so the remaining steps are skipped.
     */
    private void onSessionStartOk(JSONObject json) throws JSONException {
        String sessionToken = json.getString("sessionToken");
        String endpoint = json.getString("endpointAddress");
        // serverSession is built from the full reply, and its options replace the cached ones in
        // the configuration before the rest of the method reads it.
        serverSession = new ServerSession(appContext, json, serverUrl);
        session.initialize(sessionToken, apiClientFactory, endpoint);
        applySessionOptions(serverSession.getOptions());

        // Credentials are optional, but when present, both testerId and secret must be in them.
        if (json.has("credentials")) {
            JSONObject credentialsJson = json.getJSONObject("credentials");
            String testerId = credentialsJson.getString("testerId");
            String secret = credentialsJson.getString("secret");
            serverSession.setCredentials(testerId, secret);
        }

        // The queue gets the session before it starts and flushes, and the session gets the queue,
        // so events queued earlier are flushed with a session attached.
        eventQueue.setSession(session);
        eventQueue.start();
        session.setEventQueue(eventQueue);
        eventQueue.flush();

        // A SessionInfoEvent is queued when the stored value equals the current app version code.
        // When no value is stored, nothing is queued.
        Long storedExpiry = ServerSession.loadExpiry(appContext);
        if (storedExpiry != null && Objects.equals(Long.valueOf(AppInfo.getVersionCode(appContext)), storedExpiry)) {
            eventQueue.enqueue(new SessionInfoEvent());
        }

        // Stored server-session data is cleared. The device's cached token is then used to find a
        // previous session token, and that session's end time is reported.
        ServerSession.clear(appContext);

        String cachedToken = TokenCache.getCachedToken(appContext);
        String cachedSessionToken = serverSession.resolveSessionToken(cachedToken);
        if (cachedSessionToken != null) {
            sendSessionEndTime(cachedSessionToken);
        }
        // The new session id is saved only after the previous token has been resolved, so the
        // lookup above still sees the earlier session.
        serverSession.save(session.getSessionId(), cachedToken);

        if (json.has("sessionUrl")) {
            session.setSessionUrl(json.getString("sessionUrl"));
        }

        // The server value overrides the background timeout that onAppBackground and
        // resumeOrRestartSession compare against.
        if (json.has("backgroundTimeUntilStopSession")) {
            session.setBackgroundTimeout(json.getInt("backgroundTimeUntilStopSession"));
        }

        // Modules receive the full reply after all session fields are set, and hooks are installed
        // after that.
        moduleRegistry.notifySessionStart(appContext, json);

        installHooks();

        // Each listener gets the session URL and an explicit notice that no update is available.
        for (SessionStateListener listener : sessionListeners) {
            listener.onSessionStarted(getSessionUrl());
            listener.onNoAutoUpdateAvailable();
        }
    }

    /**
     * Handles status 101. The updater reads the reply and is given the current activity and app
     * context, and listeners receive the updater's info.
     */
    private void onAutoUpdateResponse(JSONObject json) {
        autoUpdater.handleResponse(json);
        // Needs lifecycleCallbacks, which beginSession creates before any start request is sent.
        autoUpdater.setUpdateInfo(
                lifecycleCallbacks.getCurrentActivity(), lifecycleCallbacks.getAppContext()
        );

        /* Save current version code in cache */
        ServerSession.storeVersion(appContext, AppInfo.getVersionCode(appContext));

        /* Notify session listeners about the new version */
        for (SessionStateListener listener : sessionListeners) {
            listener.onAutoUpdateAvailable(autoUpdater.getInfo());
        }
    }

    /**
     * Handles status 122. It stores the new app token and optional server URL, points the API
     * client at the resolved endpoint through addEvent, then starts a new session. The appToken
     * field is not changed here.
     */
    private void onNewBuildResponse(JSONObject json) throws JSONException {
        String appToken = json.getString(Keys.APP_TOKEN);
        // optString with a null default yields null when the key is absent.
        String cachedServerUrl = json.optString(Keys.SERVER_URL, null);

        /* store new app token for later use */
        storeNewBuild(appContext, appToken, cachedServerUrl);

        /* update server url for the API client */
        addEvent(resolveEndpoint(appContext, serverUrl));

        // startNewSession is guarded by readyToStart, which onSessionStartFail sets to true before
        // reaching this call.
        restartSession(appContext);
    }

    /**
     * Only logs. The session is not retried.
     */
    private void showInitFailedError() {
        String errorMessage = "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.sdk-service.example/settings/#app-token and referer to the documentation for more information";
        Log.e(SdkInfo.sdkName, errorMessage);
    }

    /**
     * Status 107 returns early. Every other code resets readyToStart and notifies onSessionFailed,
     * then branches on the code.
     */
    private void onSessionStartFail(JSONObject json) throws JSONException {
        int statusCode = json.getInt("code");

        // Status 107 returns before readyToStart is set here and before listeners are notified.
        if (statusCode == 107) {
            showInitFailedError();
            return;
        }

        readyToStart = true;

        for (SessionStateListener listener : sessionListeners) {
            listener.onSessionFailed();
        }

        // onNoAutoUpdateAvailable is sent for every code except 101, which reports an available
        // update instead.
        if (statusCode != 101) {
            for (SessionStateListener listener : sessionListeners) {
                listener.onNoAutoUpdateAvailable();
            }
        }

        if (statusCode == 101) {
            Log.d(SdkInfo.sdkName, "Build expired and this is non-production sdk");
            onAutoUpdateResponse(json);
        } else if (statusCode == 122) {
            onNewBuildResponse(json);
        } else {
            // Any other code still builds a ServerSession from the failure reply and applies its
            // options, so a failed start can change the configuration and the feedback form.
            serverSession = new ServerSession(appContext, json, serverUrl);

            applySessionOptions(serverSession.getOptions());

            refreshFeedbackForm();
            logVerbose("Start session fail (code: " + statusCode + ")");
        }
    }

    /**
     * Handles the server response to a session start request.
     */
    private void onServerResponse(String response) {
        // the response carries session tokens and credentials, so its body is not logged
        logVerbose("Received session start response");

        // Any exception, including JSON parsing errors and missing fields in the handlers, is
        // caught below and logged, so it does not propagate into the HTTP client.
        try {
            JSONObject json = new JSONObject(response);

            // getString throws when the key is missing, which also ends in the catch below.
            String status = json.getString("status");

            if (status == null) {
                Log.e(SdkInfo.sdkName, "Couldn't parse status from response");
                return;
            }

            // "ok" response
            if (status.equals("ok")) {
                onSessionStartOk(json);
            } else if (status.equals("fail")) {
                onSessionStartFail(json);
            } else {
                logVerbose("Failed to start session with json response " + response);
            }
        } catch (Throwable e) {
            logError("Exception during session start", e);
        }
    }

    /**
     * Builds the configuration from sessionOptions plus the server's comma-separated list, so
     * "a,b" becomes ["a", "b"], and null gives an empty array. The new object is pushed to the
     * event queue and the session.
     */
    private void applySessionOptions(String serverOptions) {
        // parse the server's options
        String[] options = new String[0];
        if (serverOptions != null) {
            options = serverOptions.split(",");
        }

        // apply the options
        configuration = new ConfigurationLoader(sessionOptions).load(options);

        // refresh event sender settings
        eventQueue.setConfiguration(configuration);

        // refresh session settings
        session.setConfiguration(configuration);
    }

    /**
     * Starts all per-session recording on the session's timer. It needs the sensorTimerTask
     * created by startNewSession and a configuration set by applySessionOptions.
     */
    private void installHooks() {
        logVerbose("Installing hooks");

        Timer timer = session.getTimer();

        // Without a timer there is no valid session, and nothing is installed.
        if (timer == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        // Points the crash handler at this session's directory, in place of the session-less
        // directory set in startNewSession.
        CrashHandler.install(
                FilePaths.getSessionDir(agent.getFilesDir(), session.getSessionId()),
                session.getSessionId());

        if (configuration.isLogReaderEnabled()) {
            // The file reader is used when /dev/log/main exists. Otherwise logcat is read with the
            // configured buffer, and onFailure can later switch from the file reader to logcat.
            if (isLogFileAvailable()) {
                logReader = new LogFileReader(logEventSink);
            } else {
                logReader = new LogcatReader(logEventSink, configuration.getLogBuffer());
            }
            logReader.start();
            session.addStoppable(logReader);
            session.addPausable(logReader);
        }

        // Tasks added to sensorTimerTask run on its single one-second schedule below, not on
        // timers of their own.
        if (configuration.isBatteryEnabled()) {
            sensorTimerTask.add(new BatteryTask(eventQueue));
        }

        if (configuration.isTouchRecordingEnabled()) {
            // touchRecorder is kept in a field so that the screenshot callback can add uploaded
            // bytes to it.
            touchRecorder = new TouchRecorder(eventQueue);
            sensorTimerTask.add(touchRecorder);
        }

        if (configuration.isLocationEnabled()) {
            sensorTimerTask.add(new GpsTask(eventQueue, appComponents.locationManager));
        }

        // A missing permission is recorded as code 10 for phone state or code 9 for Wi-Fi, and the
        // rest of the install continues.
        if (configuration.isPhoneStateEnabled()) {
            if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
                sensorTimerTask.add(new PhoneStateTask(eventQueue, appComponents.telephonyManager));
            } else {
                eventQueue.addCode(10);
            }
        }

        // Recreated here as well as in startNewSession, so the form sees the configuration from
        // the server reply.
        refreshFeedbackForm();

        if (configuration.isWifiEnabled()) {
            if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
                sensorTimerTask.add(new WifiTask(eventQueue, NetworkState.getWifiManager()));
            } else {
                eventQueue.addCode(9);
            }
        }

        if (configuration.isNetworkEnabled()) {
            sensorTimerTask.add(new NetworkTask(eventQueue, agent));
        }

        // The clock and connectivity tasks are added regardless of configuration.
        sensorTimerTask.add(new ClockTask(eventQueue));
        sensorTimerTask.add(new ConnectivityTask(eventQueue, appComponents.connectivityManager));

        // Starts at once and repeats every second.
        timer.schedule(sensorTimerTask, 0, DateUtils.SECOND_IN_MILLIS);

        // The view monitor, log collector and heartbeat share the one-second period. Each is
        // registered as pausable and stoppable on the session.
        if (configuration.isViewMonitorEnabled()) {
            ViewMonitor viewMonitor = new ViewMonitor(session, eventQueue, configuration, hiddenViewRegistry);
            session.addPausable(viewMonitor);
            session.addStoppable(viewMonitor);
            timer.schedule(viewMonitor, 0, DateUtils.SECOND_IN_MILLIS);
        }

        if (configuration.isLogCollectorEnabled()) {
            LogCollector logCollector = new LogCollector(eventQueue);
            session.addPausable(logCollector);
            session.addStoppable(logCollector);
            timer.schedule(logCollector, 0, DateUtils.SECOND_IN_MILLIS);
        }

        HeartbeatTask heartbeatTask = new HeartbeatTask(eventQueue);
        session.addPausable(heartbeatTask);
        session.addStoppable(heartbeatTask);
        timer.schedule(heartbeatTask, 0, DateUtils.SECOND_IN_MILLIS);

        HealthCheckTask healthTask = new HealthCheckTask(eventQueue);
        // The health check repeats every minute, slower than the one-second tasks.
        timer.schedule(healthTask, 0, DateUtils.MINUTE_IN_MILLIS);
        session.addStoppable(healthTask);
        session.addPausable(healthTask);

        // A single crash check runs 5,000 ms after install, unless the caller options set
        // enableCrashReporter to false. The default is true.
        if (sessionOptions.getBoolean("enableCrashReporter", true)) {
            timer.schedule(new CrashCheckTask(this, agent), 5000);
        }

        if (configuration.isScreenshotEnabled()) {
            // Locked on the session because stopSessionInternal clears screenshotTask under the
            // same lock.
            synchronized (session) {
                // A task left by an earlier install is stopped before it is replaced.
                if (screenshotTask != null) {
                    screenshotTask.stop();
                }

                screenshotTask = new ScreenshotTask(eventQueue, configuration, agent, lifecycleCallbacks, new ScreenshotTask.ControlCallback() {
                    @Override
                    public void onNetworkUnavailable() {
                        // onNetworkUnavailable marks the data network unavailable, and onScreenshotSent
                        // marks it available again.
                        onDataNetworkUnavailable();
                    }

                    // A capture that takes too long stops this task for the rest of the session
                    // and adds code 11.
                    @Override
                    public void onTimeout(long captureTime) {
                        Log.d(SdkInfo.sdkName, "Screenshot took " + captureTime + " Millis, ScreenshotTask is aborted!");
                        screenshotTask.stop();
                        eventQueue.addCode(11);
                    }

                    // Each sent screenshot adds its size to the touch recorder's counters and
                    // marks the data network as available again.
                    @Override
                    public void onScreenshotSent(int size) {
                        if (touchRecorder != null) {
                            touchRecorder.addUploadedBytes(0, size);
                        }

                        onDataNetworkAvailable();
                    }
                });
                session.addPausable(screenshotTask);
                session.addStoppable(screenshotTask);
                // Receives the current encryption, which is null when setUserId was never called.
                screenshotTask.setEncryption(encryption);
                if (readyCallback != null) {
                    screenshotTask.setOnReady(readyCallback);
                }
                if (rectsProvider != null) {
                    screenshotTask.setRectsSupplier(rectsProvider);
                }
                // Captures run every 250 ms, four times as often as the one-second tasks.
                timer.schedule(screenshotTask, 0, 250);
            }
        } else {
            // Without a screenshot task, the ready callback goes to the static ScreenshotTask
            // entry point instead.
            ScreenshotTask.setReadyCallback(readyCallback);
        }

        // Sensors and broadcast receivers are registered against the app context, and
        // stopSessionInternal calls sensorsMonitor.stop on session stop.
        sensorsMonitor.registerSensors(appContext, eventQueue);
        sensorsMonitor.registerReceivers(appContext, eventQueue);

        // An existing indicator is stopped instead of a second one being shown. A new indicator is
        // shown only when canRecordNow allows it.
        if (recordingIndicator != null) {
            recordingIndicator.stop();
        } else if (canRecordNow()) {
            recordingIndicator = RecordingIndicators.show(ViewUtils.getRootView(), RecordingIndicators.IndicatorStyle.BLINKING_DOT, null);
        }

        /* Activate session check */
        startInactivityTimer(timer);
        /* Starts timer for active session */
        startSessionTimer();
    }

    /**
     * An inactivity timeout of -1 disables the timer. Otherwise any earlier timer is cancelled,
     * and a new one on the session timer calls stopSessionInternal when it fires.
     */
    private void startInactivityTimer(Timer timer) {
        /* Close the session if there is no activity for longer than the specified period */
        if (configuration.getInactivityTimeout() != -1) {

            if (inactivityTimer != null) {
                inactivityTimer.cancel();
            }

            inactivityTimer = new InactivityTimer(
                    eventQueue,
                    configuration,
                    timer,
                    sessionListeners,
                    new InactivityTimer.Listener() {
                        @Override
                        public void onInactive() {
                            stopSessionInternal();
                        }
                    });

            inactivityTimer.schedule();
        }
    }

    /**
     * Returns false for a null context instead of throwing.
     */
    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Acts only on a change of state, so repeated calls queue one GenericEvent 15 per transition.
     * The available case also flushes the queue.
     */
    private void onDataNetworkAvailable() {
        if (agent.hasActiveSession() && !session.isDataAvailable()) {
            session.setDataAvailable(true);

            Map<String, String> metadata = new HashMap<>(2);
            metadata.put("data", "true");
            eventQueue.enqueue(new GenericEvent(15, metadata));
            Log.d(SdkInfo.sdkName, "Data network is available again");
            eventQueue.flush();
        }
    }

    private void onDataNetworkUnavailable() {
        if (agent.hasActiveSession() && session.isDataAvailable()) {
            session.setDataAvailable(false);

            Map<String, String> metadata = new HashMap<>(2);
            metadata.put("data", "false");
            eventQueue.enqueue(new GenericEvent(15, metadata));
            Log.d(SdkInfo.sdkName, "Data network is unavailable");
        }
    }

    /**
     * Repeating the same token is accepted. A null context, a null token, or a different token
     * after one has been set throws.
     */
    private void checkAppTokenConflict(Context context, String token) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (token == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (this.appToken != null && !token.equals(this.appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }
    }

    static void logVerbose(String message) {
        Log.v(SdkInfo.sdkName, message);
    }

    private static void logError(String message, Throwable throwable) {
        Log.e(SdkInfo.sdkName, message, throwable);
    }

    /**
     * installHooks uses this to choose between LogFileReader and LogcatReader.
     */
    private static boolean isLogFileAvailable() {
        return new File("/dev/log/main").exists();
    }

    private String normalizeServerUrl(String endpoint) {
        if (endpoint.contains("http://")) {
            endpoint = endpoint.replace("http://", "https://");
        } else if (!endpoint.contains("https")) {
            endpoint = "https://" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        if (!endpoint.contains("services")) {
            endpoint += "services/";
        }

        return endpoint;
    }

    /**
     * Normalizes the endpoint into serverUrl and rebuilds the client. A later beginSession passes
     * this value to resolveEndpoint as the fallback.
     */
    @Override
    public void addEvent(String endpoint) {
        serverUrl = normalizeServerUrl(endpoint);
        apiClient = apiClientFactory.createClient(serverUrl);
    }

    @Override
    public void startSession(Context context, String apiToken) {
        startSessionWithAttributes(context, apiToken, null);
    }

    /**
     * The start proceeds only when beginSession accepts the current state and the INTERNET
     * permission is granted.
     */
    @Override
    public void startSessionWithAttributes(Context context, String appToken, Map<String, String> options) {
        if (beginSession(context, appToken, options)) {
            startNewSession(context, null, false);
        }
    }

    /**
     * Pauses the session timer and background work without ending the session. stopped keeps
     * resumeOrRestartSession from undoing this until uploadSession. Code 34 is added only for an
     * active session.
     */
    @Override
    public void resetSession() {
        if (agent.hasActiveSession()) {
            eventQueue.addCode(34);
        }

        stopped = true;
        pauseSessionTimer();
        stopTimersForBackground();
    }

    /**
     * Clears the stop flag and resumes or replaces the session, then adds code 35 if a session is
     * active afterwards.
     */
    @Override
    public void uploadSession() {
        stopped = false;
        resumeOrRestartSession();

        if (agent.hasActiveSession()) {
            eventQueue.addCode(35);
        }
    }

    /**
     * Adds code 19 when a session is active, then ends the session through stopSessionInternal.
     */
    @Override
    public void resumeRecording() {
        if (agent.hasActiveSession()) {
            eventQueue.addCode(19);
        }

        stopSessionInternal();
    }

    /**
     * Queued whether or not a session is active.
     */
    @Override
    public void addTag(String tag) {
        Map<String, String> map = new HashMap<>(1);
        map.put("name", tag);

        eventQueue.enqueue(new GenericEvent(25, map));
    }

    @Override
    public void setEmail(String email) {
        sessionData.setEmail(email);
    }

    /**
     * Returns whatever sessionData.setAttribute reports for the key and value.
     */
    @Override
    public boolean isFeatureEnabled(String key, String value) {
        return sessionData.setAttribute(key, value);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> attributes) {
        sessionData.addEvent(eventName, attributes);
    }

    @Override
    public String getSessionUrl() {
        return agent.getSessionUrl();
    }

    @Override
    public void setCustomValue(String tag, String message) {
        try {
            // The message enters the same path as captured log lines with priority V, so the tag
            // filters, the caller filter and encryption apply to it. Any failure is swallowed.
            logEventSink.log(System.currentTimeMillis(), "V", tag, message);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void logException(Throwable e) {
        moduleRegistry.recordException(e);
    }

    /**
     * The name is passed to the registered modules as their user id.
     */
    @Override
    public void setGroupName(String groupName) {
        moduleRegistry.setUserId(groupName);
    }

    /**
     * The selector is added to the hidden-view registry used when screens are captured.
     */
    @Override
    public void setServerUrl(String selector) {
        hiddenViewRegistry.addHiddenSelector(selector);
    }

    /**
     * The next capture is postponed only when the registry reports a change for the view and a
     * screenshot task exists.
     */
    @Override
    public void hideView(View view) {
        if (hiddenViewRegistry.hideView(view) && screenshotTask != null) {
            screenshotTask.postponeCapture();
        }
    }

    /**
     * Same rule as hideView, applied to a view hash code.
     */
    @Override
    public void setSampleRate(Integer hashCode) {
        if (hiddenViewRegistry.addHiddenId(hashCode) && screenshotTask != null) {
            screenshotTask.postponeCapture();
        }
    }

    /**
     * Without a session task, the bitmap goes to the static ScreenshotTask entry point.
     */
    @Override
    public void sendScreenshot(Bitmap bitmap) {
        if (screenshotTask != null) {
            screenshotTask.submitBitmap(bitmap);
        } else {
            ScreenshotTask.feedBitmap(bitmap);
        }
    }

    /**
     * Stored for tasks created later, and applied at once to the current task if there is one.
     */
    @Override
    public void runOnSession(Runnable runnable) {
        this.readyCallback = runnable;
        if (screenshotTask != null) {
            screenshotTask.setOnReady(runnable);
        }
    }

    @Override
    public void addRectsProvider(Consumer<Consumer<Rect[]>> regionsLocator) {
        this.rectsProvider = regionsLocator;
        if (screenshotTask != null) {
            screenshotTask.setRectsSupplier(regionsLocator);
        }
    }

    /**
     * Ignored until startNewSession has created the uploader.
     */
    @Override
    public void addAudioSample(AudioSample audioSample) {
        if (audioUploader != null) {
            audioUploader.sendAudioSample(audioSample);
        }
    }

    @Override
    public void sendSessionData(URI url, String method, int responseCode, long requestStartTime, long requestEndTime,
                                long sentBytes, long receivedBytes, String errorDesc) {
        sendSessionDataWithMedia(url, method, responseCode, requestStartTime, requestEndTime,
                sentBytes, receivedBytes, errorDesc, null, null, null, null);
    }

    /**
     * Builds one GenericEvent 24 per request. Nothing is queued without an active session.
     */
    @Override
    public void sendSessionDataWithMedia(URI url, String method, int responseCode, long requestStartTime, long requestEndTime,
                                         long sentBytes, long receivedBytes, String errorDesc,
                                         String requestHeaders, byte[] requestBody, String responseHeaders,
                                         byte[] responseBody) {

        if (!agent.hasActiveSession()) {
            Log.d(SdkInfo.sdkName, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map<String, String> metadata = new HashMap<>(16);
        // errorCode is fixed at -1, and errorDesc, which may be null, goes into errorMessage.
        metadata.put("errorCode", "-1");
        metadata.put("errorMessage", errorDesc);
        metadata.put("host", url.getHost());
        metadata.put("method", method);
        metadata.put("received", String.valueOf(receivedBytes));
        metadata.put("responseCode", String.valueOf(responseCode));
        // Example: a start of 1,000 and an end of 1,250 give a responseTime of 250.
        metadata.put("responseTime", String.valueOf(requestEndTime - requestStartTime));
        metadata.put("sent", String.valueOf(sentBytes));
        metadata.put("url", url.toString());

        // Headers and bodies are captured only when the configuration enables network bodies.
        // Bodies are Base64-encoded without line breaks.
        SessionConfiguration settings = agent.getConfiguration();
        if (settings.isNetworkBodiesEnabled()) {
            if (requestHeaders != null && requestHeaders.length() < MAX_BODY_SIZE) {
                metadata.put("requestHeaders", requestHeaders);
            }

            if (requestBody != null && requestBody.length < MAX_BODY_SIZE) {
                metadata.put("requestBody", Base64.encodeToString(requestBody, Base64.NO_WRAP));
            }

            if (responseHeaders != null && responseHeaders.length() < MAX_BODY_SIZE) {
                metadata.put("responseHeaders", responseHeaders);
            }

            if (responseBody != null && responseBody.length < MAX_BODY_SIZE) {
                metadata.put("responseBody", Base64.encodeToString(responseBody, Base64.NO_WRAP));
            }
        }

        GenericEvent event = new GenericEvent(24, metadata);
        // Offset in whole seconds from session start, truncated by integer division: a request
        // starting 12,500 ms after session start gets 12.
        event.setTimeOffset((requestStartTime - session.getStartTime()) / DateUtils.SECOND_IN_MILLIS);

        eventQueue.enqueue(event);
    }

    /**
     * Opens the form without keeping a screenshot.
     */
    @Override
    public void stopRecording() {
        openFeedbackScreen(false, null);
    }

    /**
     * Opens the form and keeps the given bitmap.
     */
    @Override
    public void addScreenshot(Bitmap screenshot) {
        openFeedbackScreen(true, screenshot);
    }

    /**
     * Asks for a kept screenshot but passes no bitmap.
     */
    public void triggerFeedback() {
        openFeedbackScreen(true, null);
    }

    /**
     * Can open feedback before any session exists. keepScreenshot is passed through unchanged.
     */
    @Override
    public void setFeedbackEnabled(Context context, String token, boolean keepScreenshot) {
        openFeedbackScreen(context, token, keepScreenshot, null);
    }

    @Override
    public void showFeedbackWithImage(Context context, String appToken, Bitmap screenshot) {
        openFeedbackScreen(context, appToken, true, screenshot);
    }

    /**
     * Prepares the token, lifecycle callbacks, context, components and a configuration without
     * starting a session, then saves the options cache.
     */
    @Override
    public void setAppVersion(Context context, String token) {
        checkAppTokenConflict(context, token);
        appToken = token;

        ensureLifecycleCallbacks(context);
        appContext = context.getApplicationContext();

        if (appComponents == null) {
            appComponents = new AppComponents(appContext);
        }

        if (configuration == null) {
            applySessionOptions("");
        }

        OptionsCache.save(agent.getFilesDir(), apiClient);
    }

    /**
     * Unlike maybeShowFeedbackForm, this starts shake listening regardless of the feedback option
     * or the configuration.
     */
    @Override
    public void showFeedbackDialog(Context context, String appToken) {
        setAppVersion(context, appToken);
        refreshFeedbackForm();
        if (!feedbackForm.isListening()) {
            feedbackForm.startListening();
        }
    }

    /**
     * Stored for forms created later, and applied at once to the current form.
     */
    @Override
    public void setFeedbackOptions(FeedbackOptions options) {
        feedbackOptions = options;
        if (feedbackForm != null) {
            feedbackForm.setOptions(feedbackOptions);
        }
    }

    @Override
    public void setFeedbackVerifier(FeedbackVerifier verifier) {
        this.feedbackVerifier = verifier;
        if (feedbackForm != null) {
            feedbackForm.setVerifier(verifier);
        }
    }

    @Override
    public void addFileAttachment(File attachmentFile) {
        moduleRegistry.attachFile(attachmentFile);
    }

    /**
     * Duplicates by equals are skipped. Nothing here removes a listener, so listeners stay for the
     * life of this object.
     */
    @Override
    public void addSessionListener(SessionStateListener listener) {
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    /**
     * Sets up encryption from the given public key with a random 32-byte AES key and a 16-byte IV.
     * A second call is ignored once encryption is set, including after a failed setup left a
     * NullEncryption.
     */
    @Override
    public void setUserId(String publicKey) {
        if (encryption != null) {
            setCustomValue(SdkInfo.sdkName, "Cannot call setPublicKey() twice. Request ignored.");
            Log.e(SdkInfo.sdkName, "Cannot call setPublicKey() twice. Request ignored.");
            return;
        }

        final RandomBytes random = new RandomBytes();
        final byte[] aesKey = random.generate(32);
        final byte[] aesIv = random.generate(16);

        try {
            final PublicKeyEncryptor encryptor = new PublicKeyEncryptor(publicKey);

            keyExchangeTask = new Runnable() {
                // The session object's hash at the last send. It is compared on each run to skip a
                // repeat for the same session.
                private int lastHash = 0;

                @Override
                public void run() {
                    try {
                        // the key is sent once per session
                        if (session.getStartTime() != 0 && lastHash == session.hashCode()) {
                            return;
                        }

                        lastHash = session.hashCode();

                        // Key and IV are each Base64-encoded, turned into UTF-8 bytes and
                        // encrypted with the public key, then queued together as GenericEvent 16.
                        Map map = new HashMap<>(4);
                        map.put("type", 28);
                        map.put("version", 1);
                        map.put("aesKey", encryptor.encrypt(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                        map.put("aesIv", encryptor.encrypt(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
                        eventQueue.enqueue(new GenericEvent(16, map));
                    } catch (Exception e) {
                        // A failure in any run also downgrades encryption to NullEncryption and
                        // queues ErrorEvent 29.
                        logEncryptionFailure();
                        eventQueue.enqueue(new ErrorEvent(29));
                        encryption = new NullEncryption();
                    }
                }
            };

            // Encryption is set before the first run so that a failure in that run can replace it.
            encryption = new AesEncryption(aesKey, aesIv, false);

            // The first run happens here so the key event is queued right away; a failure in it
            // leaves NullEncryption. startNewSession and restartSessionNoUpgrade run it again for
            // every later session.
            keyExchangeTask.run();
        } catch (Exception e) {
            // When PublicKeyEncryptor rejects the key, no key exchange task is created, so later
            // sessions send no key event.
            logEncryptionFailure();
            eventQueue.enqueue(new ErrorEvent(29));
            encryption = new NullEncryption();
        }
    }

    private void logEncryptionFailure() {
        String message = "Could not initialize encryption. Public key is invalid. Please refer to documentation.";
        setCustomValue(SdkInfo.sdkName, message);
        Log.e(SdkInfo.sdkName, message);
    }

    /**
     * Needs setUserId to have run first. The flags are set only when the encryption object exposes
     * a policy.
     */
    @Override
    public void setFlags(boolean encryptLogs, boolean encryptMedia) {
        if (encryption == null) {
            setCustomValue(SdkInfo.sdkName, "Cannot call setEncryptionPolicy() before setting a public key. Request ignored.");
            Log.e(SdkInfo.sdkName, "Cannot call setEncryptionPolicy() before setting a public key. Request ignored.");
            return;
        }

        try {
            if (encryption.getPolicy() != null) {
                encryption.getPolicy().setEncryptLogs(encryptLogs);
                encryption.getPolicy().setEncryptMedia(encryptMedia);
            }
        } catch (GeneralSecurityException e) {
            setCustomValue(SdkInfo.sdkName, "Cannot call setEncryptionPolicy() before setting a valid public key. Request ignored.");
            Log.e(SdkInfo.sdkName, "Cannot call setEncryptionPolicy() before setting a valid public key. Request ignored.");
        }
    }

    @Override
    public void setSessionTag(String tag) {
        customEventSender.setTag(tag);
    }

    /**
     * Reads args as key, value pairs. Example: ("a", 1, "b", null, 5) gives a=1 and b="null", and
     * the trailing 5 is skipped because it is not a String key. A key at the end with no value is
     * also skipped.
     */
    @Override
    public void logFormattedEvent(String eventName, Object... args) {
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < args.length; i += 2) {
            if (args[i] instanceof String && i + 1 < args.length) {
                properties.put((String) args[i], args[i + 1] != null ? args[i + 1].toString() : "null");
            }
        }

        customEventSender.sendWithProperties(eventName, properties);
    }

    @Override
    public void logEventWithProperties(String eventName, Map<String, String> properties) {
        customEventSender.sendWithProperties(eventName, properties);
    }

    /**
     * Sends the options as string properties under eventName. Booleans become "true" or "false",
     * and null options send an empty map.
     */
    @Override
    public void showFeedbackWithOptions(String eventName, FeedbackOptions options) {
        Map<String, String> properties = new HashMap<String, String>();
        if (options != null) {
            properties.put("browserUrl", options.getFeedbackUrl());
            properties.put("defaultText", options.getDefaultText());
            properties.put("isEmailFieldVisible", "" + options.isEmailFieldVisible());
            properties.put("isEmailMandatory", "" + options.isEmailMandatory());
            properties.put("isTakeScreenshotButtonVisible", "" +
                    options.isTakeScreenshotButtonVisible());
            properties.put("isTakeRecordingButtonVisible", "" +
                    options.isTakeRecordingButtonVisible());
        }

        customEventSender.sendWithProperties(eventName, properties);
    }

    /**
     * Reports network connectivity for the given context through systemChecker.
     */
    @Override
    public boolean isStarted(Context appContext) {
        return systemChecker.isNetworkConnected(appContext);
    }

    /**
     * These option setters change only sessionOptions. Their effect depends on when the next
     * configuration is built or the options are read.
     */
    @Override
    public void startRecording() {
        sessionOptions.enableCrashReporter();
    }

    @Override
    public void pause() {
        sessionOptions.disableCrashReporter();
    }

    @Override
    public void setMode(String metric) {
        sessionOptions.disableMetric(metric);
    }

    @Override
    public void setSessionLabel(String metric) {
        sessionOptions.enableMetric(metric);
    }

    /**
     * Only the policy is used, and the other two arguments are ignored.
     */
    @Deprecated
    @Override
    public void logMetric(String policy, String unused, float samplingRate) {
        sessionOptions.setVideoPolicy(policy);
    }

    @Override
    public void setEnvironment(String policy) {
        sessionOptions.setVideoPolicy(policy);
    }

    @Override
    public void clearUserData() {
        sessionOptions.disableVideoRecording();
    }

    @Override
    public void setUploadServer(String method) {
        sessionOptions.setFeedbackMethod(method);
    }

    @Override
    public void initialize() {
        sessionOptions.ignoreAutoUpdate();
    }

    @Override
    public void setSamplingRate(float maxSessionLength) {
        sessionOptions.setMaxSessionLength(maxSessionLength);
    }

    @Override
    public void disableRecording() {
        sessionOptions.disableFeedbackForm();
    }

    /**
     * Checks distribution status through its own client built from the resolved endpoint.
     * serverUrl and apiClient are left unchanged, but appContext and appComponents are
     * overwritten.
     */
    @Override
    public void checkDistribution(Context context, String app, DistributionStatusListener listener) {
        if (context == null) {
            Log.e(SdkInfo.sdkName, "Context cannot be null");
            return;
        }

        appContext = context.getApplicationContext();

        appComponents = new AppComponents(appContext);

        String endpoint = resolveEndpoint(context, serverUrl);
        ApiClient client = apiClientFactory.createClient(endpoint);
        DistributionChecker checker = new DistributionChecker(agent, client);

        checker.check(app, listener);
    }

    @Override
    public void setLogFilter(LogEventFilter filter) {
        this.logEventFilter = filter;
    }

    /**
     * Queues GenericEvent 18 only when the name changes, so repeating the same name does nothing.
     * startNewSession calls this with the context's class name.
     */
    @Override
    public void setDeviceId(String screenName) {
        if (this.screenName == null || !this.screenName.equals(screenName)) {
            this.screenName = screenName;
            Map<String, String> map = new HashMap<>(2);
            map.put("name", screenName);

            eventQueue.enqueue(new GenericEvent(18, map));
        }
    }

    /**
     * Dropped when the session is not active. Invalid interaction data is logged as a warning
     * instead of being thrown.
     */
    @Override
    public void logUserInteraction(UserInteractionKind kind, String viewIdentificator, Map<String, String>
            viewMetaData) {

        if (session.isActive()) {
            try {
                eventQueue.enqueue(new ViewInteractionEvent(kind, viewIdentificator, viewMetaData));

            } catch (ViewInteractionEvent.InvalidEventException invalidEventException) {

                String errorMessage = invalidEventException.getMessage();
                if (errorMessage != null) {
                    Log.w(SdkInfo.sdkName, errorMessage);
                } else {
                    Log.w(SdkInfo.sdkName, "Cannot add user interaction. Added info contains unsupported meta data.");
                }
            }
        }
    }

    /**
     * Captures and uploads the current screen when a session is active. It does not end the
     * session.
     */
    @Override
    public void stopSession() {
        if (agent.hasActiveSession()) {
            ScreenshotTask.captureAndUpload(agent, lifecycleCallbacks);
        }
    }

    /**
     * Listener and context are required. The capture runs through the static ScreenshotTask path
     * after the same setup as setAppVersion, but without a token.
     */
    @Override
    public void takeScreenshot(Context context, final TakeScreenshotListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot take a screenshot without a listener.");
        }
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        ensureLifecycleCallbacks(context);

        appContext = context.getApplicationContext();

        if (appComponents == null) {
            appComponents = new AppComponents(appContext);
        }

        if (configuration == null) {
            applySessionOptions("");
        }

        ScreenshotTask.captureWithCallback(agent, lifecycleCallbacks, new ScreenshotResultCallback() {
            @Override
            public void onScreenshot(Screenshot capture) {
                // Exceptions from the listener are caught and logged, so they do not escape the
                // capture callback.
                try {
                    if (capture != null) {
                        listener.onScreenshotTaken(capture.getBitmap());
                    } else {
                        Log.w(SdkInfo.sdkName, "LanviZa could not detect an activity, the Bitmap is null.");
                        listener.onScreenshotTaken(null);
                    }
                } catch (Throwable e) {
                    Log.e(SdkInfo.sdkName, "Encountered exception after taking screenshot", e);
                }
            }
        });
    }

    @Override
    public void addEventText(String text) {
        addImageAttachment(text, null);
    }

    /**
     * Sends feedback text and an optional screenshot. The feedback is tied to the active session
     * when there is one and is anonymous otherwise.
     */
    @Override
    public void addImageAttachment(String text, Bitmap screenshot) {
        // Seconds since session start, as a float: 2,750 ms after start gives 2.75. When no
        // session is active, 0 is sent.
        float timestamp = 0.f;
        if (agent.hasActiveSession()) {
            timestamp = ((float) (System.currentTimeMillis() - agent.getSession().getStartTime())) / 1000.f;
        }

        // Starts from the shared session parameters, which are built lazily if no session has
        // created them.
        HttpParams form = new HttpParams(getSessionParams());

        form.put("text", text);
        form.put("timestamp", String.valueOf(timestamp));

        String sessionAttributes = new JSONObject(sessionData.getAttributes()).toString();
        form.put("sessionAttributes", sessionAttributes);

        // A screenshot that BitmapUtils cannot convert is left out, and the feedback is still
        // sent.
        if (screenshot != null) {
            byte[] bytes = BitmapUtils.toBytes(screenshot);
            if (bytes != null) {
                form.put("screenshot", new ByteArrayInputStream(bytes));
            }
        }

        // sends user feedback, anonymous when there is no active session
        boolean inSession = agent.hasActiveSession() && agent.getSession().getSessionId() != null;
        // The session path also needs a non-null session id. Otherwise the app token identifies
        // the anonymous feedback.
        if (inSession) {
            form.put("sessionToken", agent.getSession().getSessionId());

            apiClient.sendFeedback(form, new NamedResponseHandler("addUserFeedback"));
        } else {
            form.put("token", appToken);

            apiClient.sendAnonymousFeedback(form, new NamedResponseHandler("addAnonymousUserFeedback"));
        }

        // make sure we saved the last copy of options
        OptionsCache.save(agent.getFilesDir(), apiClient);
    }

    @Override
    public void identifyUser(Context context, String token, String userId) {
        identifyUserWithImage(context, token, userId, null);
    }

    /**
     * Sets the token, context and components, then sends userId as the feedback text through
     * addImageAttachment.
     */
    @Override
    public void identifyUserWithImage(Context context, String token, String userId, Bitmap screenshot) {
        checkAppTokenConflict(context, token);
        appToken = token;

        appContext = context.getApplicationContext();

        if (appComponents == null) {
            appComponents = new AppComponents(appContext);
        }

        addImageAttachment(userId, screenshot);
    }

    /**
     * Ignored when no session has created a location recorder, or after stopSessionInternal has
     * cleared it.
     */
    @Override
    public void setLocation(Location location) {
        if (locationRecorder != null) {
            locationRecorder.updateLocation(location);
        }
    }

    /**
     * Starts without a previous URL and without forcing the dialog.
     */
    void restartSession(Context context) {
        startNewSession(context, null, false);
    }

    /**
     * Resets the session, rebuilds the per-session helpers, loads cached options and sends the
     * start request. The reply continues in onServerResponse.
     */
    void startNewSession(Context context, String prevSessionUrl, boolean forceShowDialog) {

        // Only one start runs at a time: readyToStart is set false below and set back to true by
        // the HTTP callback's onFinish.
        if (!readyToStart) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        logVerbose("Using LanviZa server endpoint: " + serverUrl);

        readyToStart = false;

        logVerbose("Starting new session, " + this + ", previous session url = " + prevSessionUrl + ". " + "1.11.43");

        // prepare the session
        session.reset();
        // Binds the custom event sender to the queue for this session.
        customEventSender.setEventQueue(eventQueue);
        appContext = context.getApplicationContext();
        moduleRegistry.notifyContext(appContext);

        // Records the previous session's URL under code 18 when this start replaces an ended
        // session.
        if (prevSessionUrl != null) {
            eventQueue.addCodeWithPayload(18, "previousSessionUrl", prevSessionUrl);
        }

        // add activity name to session metrics
        setDeviceId(context.getClass().getName());

        // The crash handler uses the session-less directory until installHooks points it at the
        // session directory.
        if (sessionOptions.getBoolean("enableCrashReporter", true)) {
            CrashHandler.enable(this, FilePaths.getSessionDir(agent.getFilesDir(), null));
        } else {
            CrashHandler.disable();
        }

        // A new CrashReporter is created for each session on the current client.
        crashReporter = new CrashReporter(apiClient, agent.getFilesDir());
        crashReporter.start();

        OptionsCache.save(agent.getFilesDir(), apiClient);

        audioUploader = new AudioUploader(agent);

        // AppComponents is rebuilt on each start, and NetworkState is initialised from its
        // managers.
        appComponents = new AppComponents(appContext);

        NetworkState.init(appComponents.connectivityManager, appComponents.wifiManager);

        // Created before the request is sent so that installHooks can add tasks to it once the
        // reply arrives.
        sensorTimerTask = new SensorTimerTask();
        session.addStoppable(sensorTimerTask);
        session.addPausable(sensorTimerTask);

        locationRecorder = new LocationRecorder(eventQueue);
        session.addStoppable(locationRecorder);
        session.addPausable(locationRecorder);

        eventQueue.setStorageDir(agent.getFilesDir());
        // This value comes from getCachedOptions and is parsed as a comma-separated option list
        // by applySessionOptions. A null value applies no options.
        String cachedOptions = getCachedOptions(appContext);
        if (cachedOptions != null) {
            Log.d(SdkInfo.sdkName, "Cached options was found '" + cachedOptions + "'");
        }

        // Cached options apply now, so a configuration exists before the server replies.
        // onSessionStartOk then replaces them with the reply's options.
        applySessionOptions(cachedOptions);

        refreshFeedbackForm();

        // Rebuilt on every start, so getSessionParams and restartSessionNoUpgrade use the current
        // context and plugins.
        requestParams = RequestParams.create(
                appContext,
                appToken,
                agent,
                appComponents != null ? appComponents.packageManager : null,
                pluginRegistry != null ? pluginRegistry.getPluginNames() : null,
                sdkVersion
        );

        // Runs before sending, so the key event is already queued for the new session.
        if (keyExchangeTask != null) {
            keyExchangeTask.run();
        }

        boolean networkEnabled = systemChecker.isNetworkConnected(appContext);
        long networkCacheMillis = systemChecker.getOfflineMillis(appContext);

        apiClient.sendStartSession(requestParams.buildRequest(sessionOptions, session, sessionData, networkEnabled,
                networkCacheMillis, encryption, false, forceShowDialog), createHttpCallback());
    }

    /*
    Report crash
    */
    @Override
    public void didCrash(String message, String stacktrace) {
        // Builds a crash report from device data, user id, session attributes and session params,
        // then gives the modules a screenshot when one can be taken.
        String deviceData = agent.getDeviceData().toString();
        String userId = agent.getUserId();
        String sessionAttributes = new JSONObject(agent.getSessionAttributes()).toString();

        Map<String, String> params = new HashMap<>(getSessionParams());
        params.put("deviceData", deviceData);
        params.put("userId", userId);
        params.put("sessionAttributes", sessionAttributes);

        /* Add timestamp manually */
        long now = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
        // Whole seconds: milliseconds divided by 1000 and truncated.
        params.put("timestamp", String.valueOf(now));

        params.put("message", message);
        params.put("stackTrace", stacktrace);
        /* send json crash report to server */
        this.crashReporter.report(session.getSessionId(), params);

        ScreenshotResultCallback callback = new ScreenshotResultCallback() {
            @Override
            public void onScreenshot(Screenshot result) {
                moduleRegistry.notifyCrash(appContext, result);
            }
        };
        // With an active session, the queue is flushed at once. Modules receive a crash notice
        // only if screenshots are enabled, because notifyCrash runs only in the capture callback.
        // Without a session, they are notified with a null screenshot.
        if (agent.hasActiveSession()) {
            eventQueue.flushNow();
            if (configuration != null && configuration.isScreenshotEnabled()) {
                ScreenshotTask.captureWithCallback(agent, lifecycleCallbacks, callback);
            }
        } else {
            callback.onScreenshot(null);
        }
    }

    /**
     * Turns the throwable into message and stack-trace text. The thread argument is not used.
     */
    @Override
    public void didCrash(Thread thread, Throwable throwable) {
        didCrash(throwable.getMessage(), Log.getStackTraceString(throwable));
    }

    /**
     * Sets the token and context and enables crash handling without starting a session. Components
     * and the crash reporter are created only when no session id exists yet.
     */
    @Override
    public void setAppToken(Context context, String token) {
        checkAppTokenConflict(context, token);

        appContext = context.getApplicationContext();
        appToken = token;

        if (session.getSessionId() == null) {

            if (appComponents == null) {
                appComponents = new AppComponents(appContext);
            }

            if (crashReporter == null) {
                crashReporter = new CrashReporter(apiClient, agent.getFilesDir());
                crashReporter.start();
            }
        }

        // Enabled regardless of session state, using the session-less directory.
        CrashHandler.enable(this, FilePaths.getSessionDir(agent.getFilesDir(), null));
    }

    /**
     * Delegates to ServerSession. Called by beginSession, onNewBuildResponse and
     * checkDistribution.
     */
    String resolveEndpoint(Context context, String fallback) {
        return ServerSession.resolveEndpoint(context, fallback);
    }

    void storeNewBuild(Context context, String appToken, String url) {
        ServerSession.storeNewBuild(context, appToken, url);
    }

    void hideFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.hideDialog();
        }
    }

    /**
     * Unregisters the same lifecycleCallbacks object that ensureLifecycleCallbacks registered.
     * Nothing happens when no appContext is set.
     */
    void unregisterLifecycle() {
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    boolean isReadyToStart() {
        return readyToStart;
    }

    void setReadyToStart(boolean readyToStart) {
        this.readyToStart = readyToStart;
    }

    /**
     * Reads the session's own background state, not the inBackground flag.
     */
    boolean isInBackgroundTimer() {
        return session.isInBackground();
    }

    Session getSession() {
        return session;
    }

    ApiClient getApiClient() {
        return apiClient;
    }

    LogEventSink getLogEventSink() {
        return logEventSink;
    }

    SensorTimerTask getSensorTimerTask() {
        return sensorTimerTask;
    }

    SessionData getSessionData() {
        return sessionData;
    }

    ServerSession getServerSession() {
        return serverSession;
    }

    ShakeFeedbackManager getFeedbackForm() {
        return feedbackForm;
    }

    ModuleRegistry getModuleRegistry() {
        return moduleRegistry;
    }

    ServerCommand getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * Replaces only the factory. Unlike updateApiClientFactory, the current apiClient stays in use
     * until something rebuilds it.
     */
    void setApiClientFactory(ApiClientFactory factory) {
        apiClientFactory = factory;
    }

    void updateApiClientFactory(ApiClientFactory factory) {
        apiClientFactory = factory;
        apiClient = apiClientFactory.createClient(serverUrl);
    }

    /**
     * Receives every captured or custom log line. onFailure replaces a failing file reader with a
     * logcat reader.
     */
    class LogEventListener implements LogEventSink {

        /**
         * TimeAdjuster and TagFilter belong to each listener and are used in log below, to compute
         * the event timestamp and to apply the built-in tag rules.
         */
        TimeAdjuster timeAdjuster = new TimeAdjuster();
        TagFilter tagFilter = new TagFilter();

        /**
         * Turns a log line into a session event
         */
        @Override
        public void log(long time, String priority, String tag, String message) {
            // Every step sits in one try block, so any exception drops the line silently.
            try {
                LogEntry entry = new LogEntry(tag, message);
                // Hidden-view lines end here. The message must parse as an integer; otherwise the
                // exception goes to the catch below and the line is dropped.
                if (VIEW_ID_TAG.equals(entry.tag)) {
                    Integer viewHashCode = Integer.valueOf(entry.message);
                    hiddenViewRegistry.addHiddenId(viewHashCode);
                    return;
                }

                // The built-in tag filter runs first. The caller filter is then read once into a
                // local, so a concurrent setLogFilter cannot swap it partway through the check.
                if (!tagFilter.accept(priority, entry.tag, entry.message)) {
                    return;
                }

                LogEventFilter filter = logEventFilter;
                if (filter != null && !filter.accept(priority, entry.tag, entry.message)) {
                    return;
                }

                // Lines older than the active session's start are dropped. With no active session,
                // the time is set to 0 before it is adjusted.
                if (time < agent.getSessionStartTime() && agent.hasActiveSession()) {
                    return;
                }

                if (!agent.hasActiveSession()) {
                    time = 0L;
                }

                double timestamp = timeAdjuster.adjust(time, agent.getSessionStartTime());

                // When the encryption policy is enabled, the message text is encrypted and sent as
                // an EncryptedLogEvent, while tag and priority stay plain.
                if (encryption != null && encryption.getPolicy().isEnabled()) {
                    byte[] encrypted = encryption.encrypt(entry.message.getBytes("UTF-8"));
                    eventQueue.enqueue(new EncryptedLogEvent(timestamp, priority, entry.tag, encrypted));
                    return;
                }

                eventQueue.enqueue(new LogEvent(timestamp, priority, entry.tag, entry.message));

            } catch (Throwable e) {
            }
        }

        /**
         * Called when a LogReader fails. It runs under the session lock shared with
         * stopSessionInternal and installHooks.
         */
        @Override
        public void onFailure() {
            synchronized (session) {
                if (logReader instanceof LogFileReader) {
                    if (session == null) {
                        logVerbose("Don't start LogcatReader, there is no session!");
                        return;
                    }

                    logVerbose("LogFileReader fail, start LogcatReader");

                    // The failed reader is stopped and removed from the session before a
                    // replacement is made, so session stop and pause reach only the live reader.
                    logReader.stop();
                    session.removeStoppable(logReader);
                    session.removePausable(logReader);

                    // A logcat replacement starts only for an active session.
                    if (session.isActive()) {
                        logReader = new LogcatReader(this, configuration.getLogBuffer());
                        logReader.start();
                        session.addStoppable(logReader);
                        session.addPausable(logReader);

                        logVerbose("Started a new log reader " + logReader);
                    }
                } else {
                    // A failure of any other reader is recorded as code 3, and the queue is
                    // flushed.
                    eventQueue.addCode(3);
                    eventQueue.flush();
                }
            }
        }
    }
}
