/*
 * Stores the user's id, e-mail and attributes, which RequestParams reads when it builds a start
 * request. As a ServerCommand module it also reacts to the user id, exception and file-attach
 * hooks. Events and exceptions are queued on the agent's event queue; attached files are uploaded
 * at once through the session's client.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.agent.Agent;
import com.lanviza.events.GenericEvent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.NamedResponseHandler;
import com.lanviza.lifecycle.ServerCommand;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user data of the session (user id, e-mail, attributes) and the module that turns custom
 * events, exceptions and attached files into requests.
 */
public class SessionData extends ServerCommand {

    private final Agent agent;
    /**
     * A concurrent map, since attributes may be set on app threads while a request reads them.
     * getAttributes hands out this live map, not a copy.
     */
    private final Map<String, String> attributes = new ConcurrentHashMap<>();
    private volatile String userId;
    private volatile String email;

    public SessionData(Agent agent) {
        this.agent = agent;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores a session attribute; a null value removes it.
     */
    public boolean setAttribute(String key, String value) {
        // A null key is refused with false; ConcurrentHashMap would throw on it, and it also
        // rejects null values, hence the remove branch.
        if (key == null) {
            return false;
        }
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        return true;
    }

    /**
     * Unlike CustomEventSender, no tag is added, and the queue is taken from the agent on each
     * call.
     */
    public void addEvent(String eventName, Map<String, Object> eventAttributes) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("name", eventName);
        data.put("properties", eventAttributes != null ? new JSONObject(eventAttributes) : new JSONObject());
        agent.getEventQueue().enqueue(new GenericEvent(12, data));
    }

    /**
     * The user id (set by setGroupName) identifies the user in the start request, crash reports
     * and feedback.
     */
    @Override
    public void onUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void onException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Map<String, String> data = new HashMap<>(4);
        data.put("name", throwable.getClass().getName());
        // String.valueOf turns a missing message into the text "null" instead of leaving the key
        // out.
        data.put("message", String.valueOf(throwable.getMessage()));
        data.put("stackTrace", Log.getStackTraceString(throwable));
        agent.getEventQueue().enqueue(new GenericEvent(13, data));
    }

    @Override
    public void onAttachFile(File file) {
        Session session = agent.getSession();
        // The session is read once before the checks, so the token and client used below belong to
        // the session that passed them. Nothing is sent without an active session and a client.
        if (file == null || !agent.hasActiveSession() || session.getRestClient() == null) {
            Log.d(SdkInfo.sdkName, "File can't be attached without an active session");
            return;
        }

        try {
            HttpParams params = new HttpParams();
            params.put("sessionToken", session.getSessionId());
            // The stream is opened here and handed to the request. A missing or unreadable file
            // throws FileNotFoundException, an IOException, which is logged below, and nothing is
            // sent.
            params.put("file", new FileInputStream(file), file.getName(), "application/octet-stream");
            session.getRestClient().sendFile(params, new NamedResponseHandler("addFile"));
        } catch (IOException e) {
            Log.e(SdkInfo.sdkName, "Could not read attached file " + file, e);
        }
    }
}
