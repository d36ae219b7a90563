/*
 * Runs one recording loop at a time, controlled by the volatile flag isRecording. startAudioRecord
 * sets the flag and starts a thread, stop clears it, and the loop ends on its next pass. A failure
 * also clears the flag, so recording can be started again.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brilevan.yksmartplug.ApplicationManager;

/**
 * 麦克风音量: records from the microphone on its own thread and reports the level about every
 * 100 ms as 10*log10(mean square of the 16-bit samples), roughly 0..90 dB. If the microphone
 * cannot be opened it broadcasts "receiver_mic_close".
 */
public class AudioRecordTool {

	private static final int SAMPLE_RATE = 8000;

	private final AudioToolInterFace mInterFace;
	/**
	 * It is volatile, so a stop from another thread is seen by the recording thread.
	 */
	private volatile boolean isRecording = false;

	public AudioRecordTool(AudioToolInterFace interFace) {
		mInterFace = interFace;
	}

	public void startAudioRecord() {
		// A second start while recording does nothing, which keeps it to one thread and one
		// AudioRecord.
		if (isRecording) {
			return;
		}
		isRecording = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}).start();
	}

	public void stop() {
		isRecording = false;
	}

	private void record() {
		AudioRecord audioRecord = null;
		try {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			short[] buffer = new short[bufferSize];
			// Each pass reads a buffer, reports its level, then sleeps 100 ms, and the flag is
			// checked once per pass.
			while (isRecording) {
				int read = audioRecord.read(buffer, 0, bufferSize);
				if (read < 0) {
					throw new IllegalStateException("AudioRecord read " + read);
				}
				if (read > 0) {
					double sum = 0;
					for (int i = 0; i < read; i++) {
						sum += buffer[i] * buffer[i];
					}
					// For example, samples of ±100 give a mean square of 10000, so the report is
					// 40 dB. Silence is clamped to 1 and gives 0 dB instead of negative infinity.
					mInterFace.notifyVoiceDB(10 * Math.log10(Math.max(1, sum / read)));
				}
				Thread.sleep(100);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			isRecording = false;
			ApplicationManager.getInstance().sendBroadcast(new Intent("receiver_mic_close"));
		} finally {
			if (audioRecord != null) {
				// The recorder is released on both a normal stop and a failure.
				audioRecord.release();
			}
		}
	}
}
