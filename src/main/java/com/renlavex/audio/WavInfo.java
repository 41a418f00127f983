package com.renlavex.audio;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the header of a RIFF/WAVE file.
 */
public class WavInfo {

	/**
	 * Reads the RIFF/WAVE header and skips every chunk ("fmt " included) up to the samples of the
	 * "data" chunk, where the stream is left. Anything else, or an early end, throws IOException.
	 */
	public static void readHeader(DataInputStream dis) throws IOException {
		if (!"RIFF".equals(readId(dis))) {
			throw new IOException("not a RIFF file");
		}
		readIntLE(dis);
		if (!"WAVE".equals(readId(dis))) {
			throw new IOException("not a WAVE file");
		}
		while (true) {
			String id = readId(dis);
			long size = readIntLE(dis) & 0xFFFFFFFFL;
			if ("data".equals(id)) {
				return;
			}
			// Chunks are padded to an even size.
			for (long n = size + (size & 1); n > 0; n--) {
				dis.readByte();
			}
		}
	}

	private static String readId(DataInputStream dis) throws IOException {
		byte[] b = new byte[4];
		dis.readFully(b);
		return new String(b, "US-ASCII");
	}

	private static int readIntLE(DataInputStream dis) throws IOException {
		return Integer.reverseBytes(dis.readInt());
	}
}
