package com.lanviza.queue;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.config.SessionConfiguration;
import com.lanviza.core.Session;
import com.lanviza.events.BaseEvent;
import com.lanviza.events.GenericEvent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Collects session events and sends them in batches to the session's events endpoint. Events
 * queued before a session exists wait for the first flush after start(). While offline, the
 * queued events are written to a file in the storage directory and sent with the next flush of
 * an active session.
 */
public class EventQueue {

    private static final String SPILL_FILE_NAME = "lanviza_events";
    /**
     * While offline, more queued events than this are moved from memory to the spill file.
     */
    private static final int MAX_BUFFERED_OFFLINE = 100;

    private final List<JSONObject> events = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-events");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Session session;
    private SessionConfiguration configuration;
    private File storageDir;
    private boolean offline = false;

    public void enqueue(BaseEvent event) {
        add(event.toJson());
    }

    /**
     * Queues the event stamped with the given time (epoch ms) instead of its creation time.
     */
    public void addWithTimestamp(BaseEvent event, long time) {
        JSONObject json = event.toJson();
        try {
            json.put("time", time);
        } catch (JSONException ignored) {
            // the key is not null
        }
        add(json);
    }

    /**
     * Queues a status code event (type 1).
     */
    public void addCode(int code) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("code", code);
        enqueue(new GenericEvent(1, data));
    }

    /**
     * Queues a status code event (type 1) with one extra value.
     */
    public void addCodeWithPayload(int code, String key, String value) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("code", code);
        data.put(key, value);
        enqueue(new GenericEvent(1, data));
    }

    private synchronized void add(JSONObject json) {
        events.add(json);
        if (offline && storageDir != null && events.size() > MAX_BUFFERED_OFFLINE) {
            scheduleSpill();
        }
    }

    /**
     * No session could be started: queued events are kept in the storage directory until a
     * session is active again.
     */
    public synchronized void goOffline() {
        offline = true;
        scheduleSpill();
    }

    public synchronized void setSession(Session session) {
        this.session = session;
    }

    /**
     * The session is up: flushes send again, including what was stored while offline.
     */
    public synchronized void start() {
        offline = false;
    }

    public synchronized void setConfiguration(SessionConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized void setStorageDir(String storageDir) {
        this.storageDir = storageDir != null ? new File(storageDir) : null;
    }

    /**
     * Sends the queued events on the queue's own thread, to the session that is active now (a
     * session closing right after this call still gets them).
     */
    public void flush() {
        final Session current = activeSession();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                send(current);
            }
        });
    }

    /**
     * Sends the queued events from the calling thread before returning, for a crash, when the
     * queue's thread may not get to run.
     */
    public void flushNow() {
        send(activeSession());
    }

    /**
     * The session to send to, or null when offline or without an active session. The session is
     * asked outside this queue's lock, since session code queues events while holding its own.
     */
    private Session activeSession() {
        Session current;
        synchronized (this) {
            if (offline) {
                return null;
            }
            current = session;
        }
        if (current == null || !current.isActive() || current.getRestClient() == null) {
            return null;
        }
        return current;
    }

    /**
     * Hands every queued event to the session's REST client in one batch; a failed batch goes
     * back to the front of the queue. Without a session the events stay queued (on disk while
     * offline).
     */
    private void send(Session current) {
        final List<JSONObject> batch;
        synchronized (this) {
            if (current == null) {
                if (offline) {
                    spill();
                }
                return;
            }
            batch = readSpilled();
            batch.addAll(events);
            events.clear();
        }
        if (batch.isEmpty()) {
            return;
        }

        HttpParams params = new HttpParams();
        params.put("sessionToken", current.getSessionId());
        params.put("events", new JSONArray(batch).toString());

        ApiClient client = current.getRestClient();
        client.sendEvents(params, new ResponseHandler() {
            @Override
            public void onFailure(Throwable error, String response) {
                Log.d(SdkInfo.sdkName, "Could not send " + batch.size() + " events, keeping them: " + error.getMessage());
                synchronized (EventQueue.this) {
                    events.addAll(0, batch);
                }
            }
        });
    }

    private void scheduleSpill() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (EventQueue.this) {
                    spill();
                }
            }
        });
    }

    /**
     * Appends the queued events to the spill file, one JSON object per line. Without a storage
     * directory they stay in memory.
     */
    private void spill() {
        if (storageDir == null || events.isEmpty()) {
            return;
        }
        Writer writer = null;
        try {
            storageDir.mkdirs();
            writer = new OutputStreamWriter(new FileOutputStream(new File(storageDir, SPILL_FILE_NAME), true), StandardCharsets.UTF_8);
            for (JSONObject event : events) {
                writer.write(event.toString());
                writer.write('\n');
            }
            writer.flush();
            events.clear();
        } catch (IOException e) {
            Log.d(SdkInfo.sdkName, "Could not store events offline", e);
        } finally {
            close(writer);
        }
    }

    /**
     * Reads and deletes the spill file; unreadable lines are dropped.
     */
    private List<JSONObject> readSpilled() {
        List<JSONObject> stored = new ArrayList<>();
        if (storageDir == null) {
            return stored;
        }
        File file = new File(storageDir, SPILL_FILE_NAME);
        if (!file.exists()) {
            return stored;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    stored.add(new JSONObject(line));
                } catch (JSONException ignored) {
                    // a line cut short by a crash while writing
                }
            }
        } catch (IOException e) {
            Log.d(SdkInfo.sdkName, "Could not read stored events", e);
        } finally {
            close(reader);
        }
        file.delete();
        return stored;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
