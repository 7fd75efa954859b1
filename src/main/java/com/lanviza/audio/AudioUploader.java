package com.lanviza.audio;

import android.util.Log;

import com.lanviza.AudioSample;
import com.lanviza.SdkInfo;
import com.lanviza.agent.Agent;
import com.lanviza.core.Session;
import com.lanviza.library.http.HttpParams;
import com.lanviza.network.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Uploads one recorded audio sample per call through the session's REST client.
 */
public class AudioUploader {

	private Agent agent;

	/**
	 * Static, so the sequence counter is shared by all uploaders in the process and never resets.
	 */
	private static int sequence = 0;
	

	public AudioUploader(Agent agent) {
		this.agent = agent;
	}

	public void sendAudioSample(AudioSample audioSample) {

		Log.i(SdkInfo.sdkName, "Sending audio sample");

		Session session = agent.getSession();

		// Samples arriving before the session exists are dropped, not queued.
		if (session == null || agent.getApiClient() == null || session.getRestClient() == null) {
			Log.i(SdkInfo.sdkName, "Session hasn't been initialized yet, discarding audio buffer");
			return;
		}

		HttpParams reportParameters;

		try {
			reportParameters = new HttpParams();
			reportParameters.put("sessionToken", session.getSessionId());
			reportParameters.put("seq", String.valueOf(sequence));
			reportParameters.put("timestamp", String.valueOf(audioSample.getTimestamp()));
			reportParameters.put("samples", new ByteArrayInputStream(audioSample.toWavFile()));
			reportParameters.put("channels", String.valueOf(audioSample.getChannels()));
			reportParameters.put("source", String.valueOf(audioSample.getSource()));
			reportParameters.put("bitsPerSample", String.valueOf(audioSample.getBitsPerSample()));
			reportParameters.put("sampleRate", String.valueOf(audioSample.getSampleRate()));
			// Both sample rate fields carry the same value from getSampleRate.
			reportParameters.put("recordedSampleRate", String.valueOf(audioSample.getSampleRate()));

			Log.d(SdkInfo.sdkName, "Audio parameters " + reportParameters);

			// Incremented only after all parameters are built; an IOException while building
			// leaves the number unused for the next sample.
			sequence++;

			ApiClient client = session.getRestClient();
			if (client != null) {
				client.sendAudioSample(reportParameters, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
