/*
 * Records PCM audio from an AudioRecord into a RandomAccessFile that begins with 44 zero bytes,
 * which are later overwritten by a WAV header. The calls must come in this order: constructor,
 * setOutputFile, prepare, start, stop, then release. Each step checks the state the previous one
 * left and otherwise sets ERROR, which nothing clears. While the state is RECORDING, a background
 * thread hands each fifth-second buffer to take, which appends it, adds to dataSize and updates
 * the level. stop ends that loop through the shared state, joins the thread and writes the header
 * from dataSize.
 */
package com.velvitec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a PCM WAV file and keeps the RMS level of the latest samples.
 */
public class RawRecorder {
	private static final String TAG = RawRecorder.class.getSimpleName();
	/**
	 * The header is 12 bytes of RIFF chunk header, 24 of fmt chunk and 8 of data chunk header, and
	 * writeHeader writes exactly these.
	 */
	private static final int HEADER_SIZE = 44;

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	private AudioRecord audioRecord;
	/**
	 * Volatile because the read thread polls it while stop sets it from the caller's thread.
	 */
	private volatile State state;
	private File outputFile;
	private RandomAccessFile writer;
	private Thread readThread;
	/**
	 * Written by the read thread and read by other threads through getRmsdb.
	 */
	private volatile float rmsdb = 0;
	private int dataSize;
	private final int sampleRate;
	private final short channels;
	private final short bitsPerSample;
	private final byte[] buffer;

	public RawRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		// Only the two stereo constants give 2 channels; any other configuration counts as mono.
		channels = (short) (channelConfig == AudioFormat.CHANNEL_IN_STEREO
				|| channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1);
		bitsPerSample = (short) (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8);
		// One read holds a fifth of a second, the pace at which the level is asked for.
		buffer = new byte[sampleRate / 5 * channels * bitsPerSample / 8];
		try {
			// Holds at least two reads' worth. For 8000 Hz mono 16-bit a read is 8000 / 5 * 1 * 16
			// / 8 = 3200 bytes, so this is 6400 unless getMinBufferSize asks for more; a negative
			// error code from it loses to the max.
			int bufferSize = Math.max(buffer.length * 2,
					AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat));
			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
			state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
		} catch (RuntimeException e) {
			Log.e(TAG, "AudioRecord setup failed", e);
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(File file) {
		outputFile = file;
	}

	public void prepare() {
		if (state != State.INITIALIZING || outputFile == null) {
			state = State.ERROR;
			return;
		}
		try {
			writer = new RandomAccessFile(outputFile, "rw");
			writer.setLength(0);
			// The zero bytes hold the header's place, so audio starts at byte 44 and writeHeader
			// overwrites them in place. setLength(0) first drops any older, longer content.
			writer.write(new byte[HEADER_SIZE]);
			dataSize = 0;
			state = State.READY;
		} catch (IOException e) {
			Log.e(TAG, "Can't open " + outputFile, e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		audioRecord.startRecording();
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (state == State.RECORDING) {
					int read = audioRecord.read(buffer, 0, buffer.length);
					// Negative error codes and empty reads are skipped, and the loop reads again.
					if (read > 0)
						take(read);
				}
			}
		});
		// Set before the thread starts, or its loop would see READY and end at once.
		state = State.RECORDING;
		readThread.start();
	}

	private void take(int read) {
		try {
			writer.write(buffer, 0, read);
			dataSize += read;
		} catch (IOException e) {
			Log.e(TAG, "Can't write " + outputFile, e);
		}
		double sum = 0;
		int count = 0;
		// Steps one sample's bytes at a time, counting interleaved channels alike; a trailing
		// partial sample is left out. For 16-bit, bytes 0x00 0x40 give 16384; for 8-bit, 0xC0
		// gives (192 - 128) * 256 = 16384.
		for (int i = 0; i + bitsPerSample / 8 <= read; i += bitsPerSample / 8) {
			// 8-bit samples are unsigned; both sizes are taken as signed 16-bit values.
			int sample = bitsPerSample == 16 ? (buffer[i] & 0xff) | (buffer[i + 1] << 8)
					: ((buffer[i] & 0xff) - 128) * 256;
			sum += (double) sample * sample;
			count++;
		}
		// An RMS of 16384 gives 20 * log10(16384) ≈ 84.3 dB. The floor of 1 turns silence into 0
		// dB instead of taking log10(0).
		rmsdb = (float) (20 * Math.log10(Math.max(1, Math.sqrt(sum / count))));
	}

	public boolean isRecording() {
		return state == State.RECORDING;
	}

	public float getRmsdb() {
		return rmsdb;
	}

	public void stop() {
		if (state != State.RECORDING)
			return;
		state = State.STOPPED;
		try {
			// Joining first means no buffer write can land after the header is written.
			readThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		try {
			writeHeader();
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Can't finish " + outputFile, e);
		}
	}

	private void writeHeader() throws IOException {
		int blockAlign = channels * bitsPerSample / 8;
		writer.seek(0);
		writer.writeBytes("RIFF");
		// Values are byte-reversed into little-endian, as WAV needs, because RandomAccessFile
		// writes big-endian. The RIFF size is the file length minus 8, for example 3236 for 3200
		// data bytes.
		writer.writeInt(Integer.reverseBytes(36 + dataSize));
		writer.writeBytes("WAVEfmt ");
		writer.writeInt(Integer.reverseBytes(16));
		writer.writeShort(Short.reverseBytes((short) 1));
		writer.writeShort(Short.reverseBytes(channels));
		writer.writeInt(Integer.reverseBytes(sampleRate));
		// Byte rate: 8000 Hz with a 2-byte block gives 16000.
		writer.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
		writer.writeShort(Short.reverseBytes((short) blockAlign));
		writer.writeShort(Short.reverseBytes(bitsPerSample));
		writer.writeBytes("data");
		writer.writeInt(Integer.reverseBytes(dataSize));
	}

	public void release() {
		// A prepared but unstarted file is only closed and keeps its zero header. audioRecord is
		// null only when its constructor threw.
		if (state == State.RECORDING) {
			stop();
		} else if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "Can't close " + outputFile, e);
			}
		}
		if (audioRecord != null) {
			audioRecord.release();
		}
	}
}
