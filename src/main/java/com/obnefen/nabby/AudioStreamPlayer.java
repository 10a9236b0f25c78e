package com.obnefen.nabby;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

/**
 * Decodes 8-bit compressed audio frames and streams them to an AudioTrack,
 * optionally normalizing the volume.
 */
public class AudioStreamPlayer {
	
	private String tag;
	private AudioTrack audioTrack;
	/**
	 * Holds 16-bit little-endian PCM, two bytes per decoded sample, so 2400 samples fill exactly
	 * 4800 bytes.
	 */
	private final byte[] buffer = new byte[4800];
	/**
	 * Capacity caps how many 8-bit input bytes one write decodes; longer frames are truncated to
	 * 2400.
	 */
	private final int[] samples = new int[1200*2]; 
	
	private long overflowUntil = 0;
	private boolean playing;
	private long lastWriteTime;
	private float amplification = 1;
	private boolean normalize = false;
	/**
	 * Static, so a change applies only to tracks created after it.
	 */
	private static int streamType = android.media.AudioManager.STREAM_ALARM;

	public AudioStreamPlayer(String name, int sampleRate) {
		initTrack(name, sampleRate);
	}

	/**
	 * The flag enables normalization in decode; the rate is fixed at 8130 Hz.
	 */
	public AudioStreamPlayer(String name, boolean normalize) {
		this.normalize = normalize;
		initTrack(name, 8130);
	}

	private void initTrack(String name, int sampleRate) {
		tag = "NabbyAudioStreamPlayer." + name;
		int minSizeInBytes = android.media.AudioTrack.getMinBufferSize(sampleRate,
			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// At least 2400 bytes, that is 1200 16-bit samples, even if the platform minimum is
		// smaller.
		int bufferSizeInBytes = Math.max(2400, minSizeInBytes);
		if (DebugConfig.debugLogging)
			Log.d(tag, "Audio bufferSizeInBytes=" + bufferSizeInBytes);
		audioTrack = new AudioTrack(getStreamType(), sampleRate,
			android.media.AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, 
			AudioTrack.MODE_STREAM);
		
		try {
			// Leaves the track in a non-playing state so writeBuffered takes its start-up path on
			// the first write.
			audioTrack.stop();
		} catch (Exception e) {
			// Ignored: stopping a freshly created track may fail.
		}
	}

	/**
	 * Decodes the given frame and writes it to the audio track while playing.
	 */
	public void write(byte[] buf, int off, int length, float volume) {
		if (!playing) {
			stopPlayback();
			return;
		}
		
		long timeSince =  SystemClock.uptimeMillis() - lastWriteTime;
		if (DebugConfig.debugLogging) 
			Log.d(tag, "timeSince=" + timeSince);
		// After a gap of over 2 s the track is reset and amplification restarts at 6; amplify then
		// lowers it to the frame's limit and ramps it back.
		if (timeSince > 2000) {
			if (DebugConfig.debugLogging) 
				Log.d(tag, "timeSince=" + timeSince + ", RESETTING AUDIOTRACK...");
			stopPlayback();
			amplification = 6;
		}
		lastWriteTime = SystemClock.uptimeMillis();
		
		if (length > samples.length) {
			length = samples.length;
		}
		decode(buf, off, length, volume);
		// Re-checked because stop() may have been called from another thread during decoding.
		if (!playing) {
			stopPlayback();
			return;
		}
		writeBuffered(length);
	}

	private void writeBuffered(int length) {
		int playState = audioTrack.getPlayState();
		if (playState == AudioTrack.PLAYSTATE_PLAYING) {
			// Inside the skip window the decoded frame is dropped rather than queued behind a full
			// track.
			if (overflowUntil > SystemClock.elapsedRealtime()) {
				if (DebugConfig.debugLogging) 
					Log.d(tag, "Audiotrack still overflowing, skipping data.");
			} else {
				long writeTime = SystemClock.elapsedRealtime();
				// Length is in samples, so the byte count is doubled.
				writeToTrack(buffer, 0, length*2);
				
				// Compute delay caused by call
				long writeDuration = SystemClock.elapsedRealtime() - writeTime;
				if (DebugConfig.debugLogging) 
					Log.d(tag, "Writing to audiotrack took=" + writeDuration);
				// Mute if full buffer causes call to block for over 400ms 
				if (writeDuration > 400) {
					// If we're getting overflows, skip all data for the
					// next 590ms so we don't keep overflowing
					if (DebugConfig.debugLogging) 
						Log.d(tag, "Audiotrack overflowing, skipping some data.");
					overflowUntil = SystemClock.elapsedRealtime() + 590;
					audioTrack.flush();
				}
			}
		} else {
			// When the track is not playing, wait briefly, then write; writeToTrack starts
			// playback after the first successful write.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			if (!playing) {
				stopPlayback();
				return;
			}
			writeToTrack(buffer, 0, length*2);
		}
	}

	private void writeToTrack(byte[] buff, int offset, int end) {
		// Write buffer to audio track until the end index is reached
		while(offset < end) {
			// A stream-mode write may accept fewer bytes than asked, so the loop continues from
			// the new offset.
			int written = audioTrack.write(buff, offset, end-offset);
			if (DebugConfig.debugLogging) 
				Log.d(tag, "Written to audiotrack = " + written);
			if (written <= 0) {
				// Writing failed, we had an error so audiotrack must have 
				// been stopped. Just break out of loop without trying to write more
				break;
			}
			else {
				offset += written;
				
				// There was no error, but check if we are paused
				int playState = audioTrack.getPlayState();
				// A write can succeed on a stopped or paused track; play() is called so the data
				// is actually heard.
				if (playState != AudioTrack.PLAYSTATE_PLAYING) {
					if (DebugConfig.debugLogging) 
						Log.d(tag, "audioTrack.play()");
					audioTrack.play();
				}
			}
		}
	}

	void decode(byte[] buffer8bit, int off, int length, float volume) {
		int x;
		int mantissa;
		int exponent;
		int z;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		if (length > samples.length) {
			length = samples.length;
		}
		for (int i = 0; i < length; i++) {
			// The XOR with 0x55 undoes the alternate-bit inversion of 8-bit A-law before the bit
			// fields are read.
			x = buffer8bit[off+i] ^ 0x55;
			
			// Exponent in bits 4-6, mantissa in bits 0-3, sign in bit 7
			mantissa = x & 0x0F;
			exponent = (x >> 4) & 0x07;

			if (exponent > 0) {
				// Rebuilds the segment value with the implied leading bit and a half-step rounding
				// bit, e.g. mantissa 3, exponent 2 gives ((3|16)<<2)|2 = 78.
				z = ((mantissa | 0x10) << exponent) | (1 << (exponent - 1));
			} else {
				z = (mantissa << 1) | 1;
			}
			if ((x & 0x80) != 0) {
				z = -z;
			}
			// Scales the 13-bit range up to full 16-bit PCM; 78 becomes 624.
			z = z << 3;

			// With normalization, samples are kept as ints for amplify to scale; otherwise they go
			// straight into buffer.
			if (normalize) {
				if (z < min) {
					min = z;
				}
				if (z > max) {
					max = z;
				}
				samples[i] = z;
			} else {
				buffer[(i*2)+0] = (byte) (z & 0xff);
				buffer[(i*2)+1] = (byte) (z >> 8);
			}
		}
		
		if (DebugConfig.debugLogging) 
			Log.d(tag, "min=" + min + ", max=" + max);
		
		if (normalize) {
			amplify(length, volume, min, max);
		}
	}

	public void amplify(int length, float volume, int min, int max) {
		// The peak on the side where the midpoint lies sets the span; e.g. min -3000, max 1000
		// gives mid -1000 and span 6000.
		int mid = (min+max) / 2;
		int span;
		if (mid < 0) {
			span = -2*min;
		} else {
			span = 2*max;
		}
		// Gain that would make that peak nearly full scale; span 6000 gives about 10.9, then
		// clamped to the range 1 to 6. A zero span divides to infinity and clamps to 6.
		float maxFactor = 65200.0f / span;
		if (DebugConfig.debugLogging) 
			Log.d(tag, "START span=" + span + ", maxFactor=" + maxFactor);
		if (maxFactor > 6)
			maxFactor = 6;
		if (maxFactor <= 1)
			maxFactor = 1;
		// The volume sets a further ceiling: volume 0 allows 2x, volume 1 allows 6x.
		float maxVolFactor = (2 + 4 * volume);
		if (maxFactor > maxVolFactor) {
			maxFactor = maxVolFactor;
		}
		
		// Gain drops at once to the new limit but below climbs only gradually in the loop.
		if (maxFactor < amplification) {
			amplification = maxFactor;
		}
		if (DebugConfig.debugLogging) 
			Log.d(tag, "START activeAmplification=" + amplification);
		
		for (int i = 0; i < length; i++) {
			// The product is not clamped, so it depends on maxFactor keeping it within 16 bits.
			int num = (int) (samples[i] * amplification);
			buffer[(i*2)+0] = (byte) (num & 0xff);
			buffer[(i*2)+1] = (byte) (num >> 8);
			
			if (amplification < maxFactor) {
				// Grows 0.3% per sample while below the limit; going from 1x to 2x takes about 230
				// samples.
				amplification = amplification * 1.003f;
			}
		}
		if (DebugConfig.debugLogging) 
			Log.d(tag, "END activeAmplification=" + amplification);
	}

	/**
	 * Stops and releases the audio track.
	 */
	public void release() {
		try {
			audioTrack.stop();
			audioTrack.release();
		} catch (Exception e) {
			if (DebugConfig.debugLogging) 
				Log.e(tag, "destroy failed, ignoring.", e);
		}
	}

	public void stop() {
		playing = false;
		stopPlayback();
	}

	public void start() {
		playing = true;
	}
	
	private void stopPlayback() {
		if (DebugConfig.debugLogging) 
			Log.d(tag, "audioTrack.stop()");
		try {
			audioTrack.stop();
			// stop, then pause and flush, so flush runs on a non-playing track and discards queued
			// data.
			audioTrack.pause();
			audioTrack.flush();
		} catch (Exception e) {
			if (DebugConfig.debugLogging) 
				Log.e(tag, "resetAudioPlayback failed, ignoring.", e);
		}
	}

	public static int getStreamType() {
		return streamType;
	}

	public static void setStreamType(int streamType) {
		AudioStreamPlayer.streamType = streamType;
	}

	/**
	 * Bypasses decoding; length is an end offset in bytes, not a count.
	 */
	public void writeRaw(byte[] byteArray, int off, int length) {
		writeToTrack(byteArray, off, length);
	}
}
