/*
 * Opens the log device and reads it in a loop into a buffer sized for one entry. Each read is
 * parsed as a little-endian header followed by a priority, tag and message payload. Entries whose
 * header pid is not this process are skipped. stop() closes the stream from another thread to
 * break the blocking read, and read() reports onFailure only when it ended without a stop.
 */
package com.lanviza.modules.logs;

import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads this process's entries straight from the kernel log device (/dev/log/main), where each
 * read returns one binary entry.
 */
public class LogFileReader extends LogReader {

    private static final String LOG_FILE = "/dev/log/main";
    /**
     * Each read fills at most this many bytes of the entry buffer.
     */
    private static final int MAX_ENTRY = 5 * 1024 + 100;
    private static final int V1_HEADER_SIZE = 20;
    /**
     * Indexed by the priority byte: 4 maps to 'I' and 6 to 'E', and codes outside 0..8 become "?".
     */
    private static final String PRIORITIES = "??VDIWEFS";

    private InputStream input;

    public LogFileReader(LogEventSink sink) {
        super(sink, "LanviZa-logfile");
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void read() {
        int pid = Process.myPid();
        byte[] entry = new byte[MAX_ENTRY];
        try {
            InputStream in;
            // The stopped flag is checked and the stream opened under the lock shared with stop(),
            // so a racing stop() either prevents the open or finds input set and closes it.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                in = new FileInputStream(LOG_FILE);
                input = in;
            }
            int length;
            while ((length = in.read(entry)) > 0) {
                // length is the number of bytes this read returned, and only those bytes are
                // wrapped.
                parse(ByteBuffer.wrap(entry, 0, length).order(ByteOrder.LITTLE_ENDIAN), length, pid);
            }
        } catch (IOException e) {
            // reported below
        }
        // After stop(), the closed stream ends the loop or throws; that is expected and is not
        // reported.
        if (!stopped) {
            sink.onFailure();
        }
    }

    /**
     * Header: payload length (u16), header size (u16, 0 in v1), pid, tid, sec, nsec; payload:
     * priority byte, tag\0, message\0.
     */
    private void parse(ByteBuffer buffer, int length, int pid) {
        // Anything shorter than a v1 header plus a priority byte and two terminators has nothing
        // to parse.
        if (length < V1_HEADER_SIZE + 3) {
            return;
        }
        // Masking with 0xFFFF reads the u16 fields as unsigned values.
        int payloadLength = buffer.getShort(0) & 0xFFFF;
        int headerSize = buffer.getShort(2) & 0xFFFF;
        if (headerSize == 0) {
            headerSize = V1_HEADER_SIZE;
        }
        if (buffer.getInt(4) != pid) {
            return;
        }
        // Seconds times 1000 plus nanoseconds over one million gives epoch ms; for example, sec
        // 100 and nsec 250000000 give 100250.
        long time = buffer.getInt(12) * 1000L + buffer.getInt(16) / 1000000;
        // end clamps the payload to the bytes actually read, so a header claiming a longer payload
        // cannot push the scans past them.
        int end = Math.min(length, headerSize + payloadLength);
        if (headerSize >= end) {
            return;
        }
        byte[] data = buffer.array();
        int priorityCode = data[headerSize];
        int tagStart = headerSize + 1;
        int tagEnd = indexOfZero(data, tagStart, end);
        int messageEnd = indexOfZero(data, tagEnd + 1, end);
        String tag = new String(data, tagStart, tagEnd - tagStart, StandardCharsets.UTF_8);
        // When the tag runs up to end there is no message, and "" is used.
        String message = tagEnd + 1 < end ? new String(data, tagEnd + 1, messageEnd - tagEnd - 1, StandardCharsets.UTF_8) : "";
        String priority = priorityCode >= 0 && priorityCode < PRIORITIES.length() ? String.valueOf(PRIORITIES.charAt(priorityCode)) : "?";
        deliver(time, priority, tag, message.trim());
    }

    private static int indexOfZero(byte[] data, int from, int end) {
        for (int i = from; i < end; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return end;
    }
}
