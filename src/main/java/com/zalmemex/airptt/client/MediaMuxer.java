package com.zalmemex.airptt.client;

import com.zalmemex.tblock.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes received PCM (16 bit, little endian) into a WAV file. The frames go to a work file
 * beside the target while the talk lasts; at the end writeHeader puts the 44 byte RIFF/WAVE header
 * into the target, copyFrames appends the frames after it and uninitialize closes and removes the
 * work file. The sample rate sits at bytes 24-27 and the PCM starts at byte 44.
 */
public class MediaMuxer {

	private static final String HEADER_KEY_BIT_PER_SAMPLE = "HEADER_KEY_BIT_PER_SAMPLE";
	private static final String HEADER_KEY_SAMPLERATE = "HEADER_KEY_SAMPLERATE";
	private static final String HEADER_KEY_CHANNELS = "HEADER_KEY_CHANNELS";
	private static final String HEADER_KEY_BYTE_RATE = "HEADER_KEY_BYTE_RATE";

	private static final int WAV_HEADER_SIZE = 44;

	private static final String FRAME_FILE_SUFFIX = ".pcm";

	private int audioSampleRate = 8000;
	private String filePath = null;
	private File frameFile = null;
	private OutputStream frameOutput = null;
	private OutputStream fileOutput = null;
	private long frameBytes = 0;

	public MediaMuxer() {
	}

	/**
	 * Creates the folder and opens the work file for the frames. With overwrite an existing file
	 * at filePath is replaced.
	 */
	public boolean initialize(String folderPath, String filePath, boolean overwrite) {
		uninitialize();

		try {
			File folder = new File(folderPath);
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}

			File target = new File(filePath);
			if (target.exists() && !overwrite) {
				Logger.error(getClass().getSimpleName(), "initialize file exists filePath=" + filePath);
				return false;
			}

			this.filePath = filePath;
			this.frameFile = new File(filePath + FRAME_FILE_SUFFIX);
			this.frameOutput = new BufferedOutputStream(new FileOutputStream(frameFile, false));
			this.frameBytes = 0;
			return true;
		} catch (IOException e) {
			Logger.error(getClass().getSimpleName(), "initialize Exception filePath=" + filePath, e);
			uninitialize();
			return false;
		}
	}

	public void writeFrame(byte[] data, int length) {
		if (frameOutput == null || data == null) {
			return;
		}

		try {
			frameOutput.write(data, 0, length);
			frameBytes += length;
		} catch (IOException e) {
			Logger.error(getClass().getSimpleName(), "writeFrame Exception", e);
		}
	}

	public void setAudioSampleRate(int sampleRate) {
		this.audioSampleRate = sampleRate;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	/**
	 * Opens the target file and writes the WAV header after offset bytes of zeros. Missing header
	 * values are taken from the sample rate set here, 16 bit and one channel.
	 */
	public void writeHeader(int offset, Map<String, ?> header) {
		if (filePath == null) {
			return;
		}

		int bitsPerSample = headerValue(header, HEADER_KEY_BIT_PER_SAMPLE, 16);
		int sampleRate = headerValue(header, HEADER_KEY_SAMPLERATE, audioSampleRate);
		int channels = headerValue(header, HEADER_KEY_CHANNELS, 1);
		int byteRate = headerValue(header, HEADER_KEY_BYTE_RATE, sampleRate * channels * bitsPerSample / 8);

		try {
			if (frameOutput != null) {
				frameOutput.flush();
			}

			fileOutput = new BufferedOutputStream(new FileOutputStream(filePath, false));
			if (offset > 0) {
				fileOutput.write(new byte[offset]);
			}
			fileOutput.write(makeWavHeader(frameBytes, sampleRate, channels, bitsPerSample, byteRate));
		} catch (IOException e) {
			Logger.error(getClass().getSimpleName(), "writeHeader Exception filePath=" + filePath, e);
			closeQuietly(fileOutput);
			fileOutput = null;
		}
	}

	/**
	 * Appends the frames written so far to the target file, after the header.
	 */
	public void copyFrames() {
		if (fileOutput == null || frameFile == null) {
			return;
		}

		InputStream in = null;
		try {
			if (frameOutput != null) {
				frameOutput.flush();
			}

			in = new FileInputStream(frameFile);
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				fileOutput.write(buffer, 0, count);
			}
			fileOutput.flush();
		} catch (IOException e) {
			Logger.error(getClass().getSimpleName(), "copyFrames Exception filePath=" + filePath, e);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Closes both files and deletes the work file.
	 */
	public void uninitialize() {
		closeQuietly(frameOutput);
		frameOutput = null;
		closeQuietly(fileOutput);
		fileOutput = null;

		if (frameFile != null && frameFile.exists()) {
			frameFile.delete();
		}
		frameFile = null;
		filePath = null;
		frameBytes = 0;
	}

	/**
	 * The canonical 44 byte header of a PCM WAVE file, all numbers little endian.
	 */
	private static byte[] makeWavHeader(long dataSize, int sampleRate, int channels, int bitsPerSample, int byteRate) {
		byte[] header = new byte[WAV_HEADER_SIZE];

		putAscii(header, 0, "RIFF");
		putInt(header, 4, (int) (dataSize + WAV_HEADER_SIZE - 8));
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16);                                 // fmt chunk size
		putShort(header, 20, 1);                                // PCM
		putShort(header, 22, channels);
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		putShort(header, 32, channels * bitsPerSample / 8);     // block align
		putShort(header, 34, bitsPerSample);
		putAscii(header, 36, "data");
		putInt(header, 40, (int) dataSize);

		return header;
	}

	private static int headerValue(Map<String, ?> header, String key, int defaultValue) {
		if (header != null) {
			Object value = header.get(key);
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
		}
		return defaultValue;
	}

	private static void putAscii(byte[] buf, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			buf[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value & 0xff);
		buf[offset + 1] = (byte) ((value >> 8) & 0xff);
		buf[offset + 2] = (byte) ((value >> 16) & 0xff);
		buf[offset + 3] = (byte) ((value >> 24) & 0xff);
	}

	private static void putShort(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value & 0xff);
		buf[offset + 1] = (byte) ((value >> 8) & 0xff);
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
