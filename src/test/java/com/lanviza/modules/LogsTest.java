package com.lanviza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.SdkHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Log lines as session events (type 2). Robolectric's JVM has neither /dev/log/main nor a logcat binary, so the
 * log reader the "logReader" option starts can only fail here; lines reach the sink through setCustomValue.
 */
public class LogsTest extends SdkHarness {

    @After
    public void stopSession() {
        sdk.resumeRecording();
    }

    @Test
    public void customValueIsSentAsVerboseLogLine() throws Exception {
        startSession();
        sdk.setCustomValue(" screen ", "checkout opened");

        JSONObject line = awaitEvent(2, d -> d.optString("message").equals("checkout opened"));
        assertNotNull(line);
        assertEquals("V", line.getString("priority"));
        assertEquals("screen", line.getString("tag"));
        assertTrue(line.getDouble("timestamp") >= 0);
    }

    @Test
    public void failingLogReaderIsReported() throws Exception {
        server.setOptions("logReader");
        startSession();

        assertNotNull("code 3: log reader failed", awaitEvent(1, d -> d.optInt("code") == 3));
    }

    @Test
    public void filtersDropRefusedLines() throws Exception {
        List<String> asked = new ArrayList<>();
        sdk.setLogFilter((priority, tag, message) -> {
            asked.add(priority + "/" + tag + "/" + message);
            return !tag.equals("secret");
        });
        startSession();
        sdk.setCustomValue("secret", "pin 1234");
        sdk.setCustomValue("chatty", "uid=1 expire 3 lines");
        sdk.setCustomValue("empty", "");
        sdk.setCustomValue("kept", "visible");
        sdk.setLogFilter(null);
        sdk.setCustomValue("secret", "after filter removed");

        assertNotNull(awaitEvent(2, d -> d.optString("message").equals("after filter removed")));
        List<String> sent = sentEvents(2).stream().map(d -> d.optString("tag") + "/" + d.optString("message"))
                .collect(Collectors.toList());
        assertEquals(List.of("kept/visible", "secret/after filter removed"), sent);
        // the SDK's own TagFilter refuses chatty and empty lines before the app's filter is asked
        assertEquals(List.of("V/secret/pin 1234", "V/kept/visible"), asked);
    }
}
