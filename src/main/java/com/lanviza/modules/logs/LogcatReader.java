/*
 * Runs logcat as a child process with epoch timestamps, filtered to this pid and optionally to one
 * buffer. Each output line is parsed with a regex into time, priority, tag and message. Lines that
 * do not match, or that carry another pid, are skipped. stop() destroys the process, which ends
 * the read loop, and onFailure is reported only when the end was not caused by stop().
 */
package com.lanviza.modules.logs;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads this process's lines from `logcat` for the given buffer (main, system, crash, all, ...).
 */
public class LogcatReader extends LogReader {

    /**
     * "-v epoch" lines: seconds.fraction pid tid priority tag: message
     */
    private static final Pattern LINE = Pattern.compile(
            "^\\s*(\\d+)\\.(\\d{3})\\d*\\s+(\\d+)\\s+\\d+\\s+([VDIWEFA])\\s+(.*?)\\s*: (.*)$");

    private final String buffer;
    private java.lang.Process process;

    public LogcatReader(LogEventSink sink, String buffer) {
        super(sink, "LanviZa-logcat");
        this.buffer = buffer;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    protected void read() {
        String pid = String.valueOf(Process.myPid());
        BufferedReader reader = null;
        try {
            java.lang.Process started;
            // The stopped check and the process start share the lock with stop(), so stop() either
            // prevents the start or finds process set and destroys it.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // With a null or empty buffer, -b is left out and logcat reads its default
                // buffers.
                String[] command = buffer != null && !buffer.isEmpty()
                        ? new String[]{"logcat", "-b", buffer, "-v", "epoch", "--pid=" + pid}
                        : new String[]{"logcat", "-v", "epoch", "--pid=" + pid};
                // stderr is merged into the same stream; its lines fail the pattern and are
                // skipped like any other non-matching line.
                started = new ProcessBuilder(command).redirectErrorStream(true).start();
                process = started;
            }
            reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINE.matcher(line);
                // "--------- beginning of main" and other lines without the format are skipped
                if (!matcher.matches() || !pid.equals(matcher.group(3))) {
                    continue;
                }
                // Group 2 holds the first three fraction digits, which are milliseconds; for
                // example, "42.123456" gives 42 * 1000 + 123 = 42123.
                long time = Long.parseLong(matcher.group(1)) * 1000 + Long.parseLong(matcher.group(2));
                deliver(time, matcher.group(4), matcher.group(5), matcher.group(6));
            }
        } catch (IOException e) {
            // reported below
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (!stopped) {
            sink.onFailure();
        }
    }
}
