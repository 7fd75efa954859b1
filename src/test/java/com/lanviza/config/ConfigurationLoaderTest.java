/*
 * Tests how ConfigurationLoader turns a comma-separated server options string into a
 * SessionConfiguration. A bare name turns a flag on, a name=value pair sets a value, spaces and
 * empty entries are ignored, and absent or unreadable values get defaults. It also checks that
 * options on the AgentConfig given to the loader win over the server's.
 */
package com.lanviza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.AgentConfig;

import org.junit.Test;

/**
 * The server's options string as the SDK reads it, and the start options that override it.
 */
public class ConfigurationLoaderTest {

    private static SessionConfiguration load(AgentConfig startOptions, String serverOptions) {
        // Splitting on "," keeps the spaces around each entry and yields an empty string for ",,",
        // so the loader has to trim entries and skip empty ones.
        return new ConfigurationLoader(startOptions).load(serverOptions.split(","));
    }

    @Test
    public void readsFlagsAndValuesAndFallsBackToDefaults() {
        SessionConfiguration config = load(new AgentConfig(),
                " screenshot ,,videoRecording, logBuffer = radio ,inactivityTimeout=300,screenshotQuality=high");
        assertTrue(config.isScreenshotEnabled());
        assertTrue(config.isRecordingEnabled());
        assertFalse(config.isLogReaderEnabled());
        assertEquals("radio", config.getLogBuffer());
        assertEquals(300, config.getInactivityTimeout());
        // "high" is not a number, so the loader keeps the default quality of 80 instead of
        // failing.
        assertEquals(80, config.getScreenshotQuality());

        // An empty array means the server sent no options: every flag stays off, the buffer is
        // "main" and the timeout is -1.
        SessionConfiguration none = new ConfigurationLoader(new AgentConfig()).load(new String[0]);
        assertFalse(none.isScreenshotEnabled());
        assertEquals("main", none.getLogBuffer());
        assertEquals(-1, none.getInactivityTimeout());
    }

    @Test
    public void startOptionsOverrideTheServer() {
        AgentConfig startOptions = new AgentConfig();
        startOptions.disableMetric("screenshot");
        startOptions.enableMetric("logReader");
        startOptions.disableVideoRecording();
        // The start option is a string, "50", and it beats the server's inactivityTimeout=300.
        startOptions.put("inactivityTimeout", "50");

        SessionConfiguration config = load(startOptions, "screenshot,videoRecording,inactivityTimeout=300");
        assertFalse(config.isScreenshotEnabled());
        assertTrue(config.isLogReaderEnabled());
        assertFalse(config.isRecordingEnabled());
        assertEquals(50, config.getInactivityTimeout());
    }
}
