/*
 * Plays mono 16-bit PCM audio that native code supplies, through an AudioTrack. init creates the
 * track, works out how many samples go in each write, and starts a receiver thread that passes the
 * session and that count to native code. playBuffer starts a thread that pulls frames into a
 * shared buffer and writes them to the track until stop or release clears its running flag. The
 * play thread does nothing if init has not created the track. release joins both threads before it
 * frees the track.
 */
package com.ralrilor.application;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class Aout {
	private static final String TAG = "LibVLC/aout";
	private int Session;
	private int size;
	private audioPlayThread playThread = null;
	private audioRecvThread recvThread = null;
	private ByteBuffer audioBuf = ByteBuffer.allocateDirect(4096);
	private AudioTrack mAudioTrack;

	public void init(int sampleRate, int session) {
		int minBufSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("Aout --> minBufferSize = " + minBufSize);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufSize, AudioTrack.MODE_STREAM);

		// round the buffer up to whole 320-byte blocks, counted in 16-bit samples
		int k = minBufSize / 320;
		// For example, a minimum buffer of 1000 bytes gives k = 3 and size = 640 samples, so each
		// write sends 1280 bytes.
		size = 320 * (k + 1) / 2;
		Session = session;
		// The receiver thread starts only once, so a second init reuses it while still creating a
		// new track.
		if (recvThread == null) {
			recvThread = new audioRecvThread();
			recvThread.start();
		}
	}

	public void release() {
		if (playThread != null) {
			playThread.isRunning = false;
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playThread = null;
		}
		if (recvThread != null) {
			try {
				// Nothing signals this thread to stop, so the join waits until the native receive
				// call returns on its own.
				recvThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recvThread = null;
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public void stop() {
		if (playThread != null) {
			playThread.isRunning = false;
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playThread = null;
		}
	}

	public void playBuffer() {
		if (playThread == null) {
			playThread = new audioPlayThread();
			playThread.isRunning = true;
			playThread.start();
		}
	}

	class audioPlayThread extends Thread {
		/**
		 * stop and release clear this flag to end the write loop.
		 */
		boolean isRunning;

		@Override
		public void run() {
			int ret;
			if (mAudioTrack != null) {
				mAudioTrack.play();
				while (isRunning) {
					ret = JNI.getAudioFrame(audioBuf);
					// A return of 0 means a frame was placed in audioBuf; any other value waits 5
					// ms before polling again.
					if (ret == 0) {
						mAudioTrack.write(audioBuf.array(), 0, 2 * size);
					} else {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// drain any frames still queued
				while (true) {
					// Frames fetched here are thrown away, not written, and the loop ends at the
					// first nonzero return.
					ret = JNI.getAudioFrame(audioBuf);
					if (ret == 0) {
						continue;
					} else {
						break;
					}
				}
				mAudioTrack.stop();
			}
		}
	}

	class audioRecvThread extends Thread {

		@Override
		public void run() {
			JNI.recvAudioFromP2P(Session, 1, size);
		}

	}
}
