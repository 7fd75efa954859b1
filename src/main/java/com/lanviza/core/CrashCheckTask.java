package com.lanviza.core;

import com.lanviza.agent.Agent;
import com.lanviza.modules.crash.CrashCallback;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.utils.common.FilePaths;

import java.util.TimerTask;

/**
 * Runs once after the session started: if the app replaced the SDK's crash handler meanwhile,
 * the handler is enabled again for this session.
 */
public class CrashCheckTask extends TimerTask {

    private final CrashCallback callback;
    private final Agent agent;

    public CrashCheckTask(CrashCallback callback, Agent agent) {
        this.callback = callback;
        this.agent = agent;
    }

    @Override
    public void run() {
        if (!agent.hasActiveSession() || agent.isCrashHandlerEnabled()) {
            return;
        }
        String sessionId = agent.getSession().getSessionId();
        CrashHandler.enable(callback, FilePaths.getSessionDir(agent.getFilesDir(), sessionId));
        CrashHandler.install(FilePaths.getSessionDir(agent.getFilesDir(), sessionId), sessionId);
    }
}
