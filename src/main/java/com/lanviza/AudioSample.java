/*
 * Holds one block of PCM audio and its format in final fields, and turns it into WAV bytes on
 * demand. toWavFile builds a 44-byte little-endian RIFF header from channels, bitsPerSample and
 * sampleRate, then appends the sample bytes unchanged.
 */
package com.lanviza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A piece of PCM audio recorded by the app, sent with addAudioSample.
 */
public class AudioSample {

    private final long timestamp;
    private final int source;
    private final int channels;
    private final int bitsPerSample;
    private final int sampleRate;
    private final byte[] samples;

    /**
     * @param timestamp when the recording started (epoch ms)
     * @param samples   little-endian PCM data
     */
    public AudioSample(long timestamp, int source, int channels, int bitsPerSample, int sampleRate, byte[] samples) {
        this.timestamp = timestamp;
        this.source = source;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.samples = samples;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSource() {
        return source;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The samples as a WAV file (RIFF header + PCM data).
     */
    public byte[] toWavFile() throws IOException {
        // Null samples throw rather than produce a header with no data; an empty array still
        // yields a 44-byte, header-only file.
        if (samples == null) {
            throw new IOException("No samples");
        }
        // For 44100 Hz stereo 16-bit audio, byteRate = 44100*2*16/8 = 176400 and blockAlign =
        // 2*16/8 = 4. Integer division truncates bit depths that are not multiples of 8.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size excludes the first 8 bytes: it counts the 36 remaining header bytes plus
        // the sample data.
        header.putInt(36 + samples.length);
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        header.putInt(16);
        // Format tag 1 marks uncompressed PCM; the 16 written just above is the length of this fmt
        // chunk.
        header.putShort((short) 1);
        header.putShort((short) channels);
        header.putInt(sampleRate);
        header.putInt(byteRate);
        header.putShort((short) blockAlign);
        header.putShort((short) bitsPerSample);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt(samples.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples.length);
        out.write(header.array());
        out.write(samples);
        return out.toByteArray();
    }
}
