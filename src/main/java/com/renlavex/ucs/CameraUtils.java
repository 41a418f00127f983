package com.renlavex.ucs;

/**
 * Camera frame helpers.
 */
public class CameraUtils {

	/**
	 * Turns an NV21 frame (Y plane, then interleaved V/U at half resolution) clockwise by 90, 180 or
	 * 270 degrees into dst. At 90 and 270 the result is height x width. Other degrees copy it as is.
	 */
	public static void rotateNV21(byte[] src, byte[] dst, int width, int height, int degrees) {
		int ySize = width * height;
		int cw = width / 2, ch = height / 2;
		if (degrees == 90) {
			for (int y = 0; y < width; y++)
				for (int x = 0; x < height; x++)
					dst[y * height + x] = src[(height - 1 - x) * width + y];
			for (int j = 0; j < cw; j++)
				for (int i = 0; i < ch; i++) {
					int s = ySize + (ch - 1 - i) * width + 2 * j;
					int d = ySize + j * height + 2 * i;
					dst[d] = src[s];
					dst[d + 1] = src[s + 1];
				}
		} else if (degrees == 270) {
			for (int y = 0; y < width; y++)
				for (int x = 0; x < height; x++)
					dst[y * height + x] = src[x * width + (width - 1 - y)];
			for (int j = 0; j < cw; j++)
				for (int i = 0; i < ch; i++) {
					int s = ySize + i * width + 2 * (cw - 1 - j);
					int d = ySize + j * height + 2 * i;
					dst[d] = src[s];
					dst[d + 1] = src[s + 1];
				}
		} else if (degrees == 180) {
			for (int k = 0; k < ySize; k++)
				dst[ySize - 1 - k] = src[k];
			int pairs = cw * ch;
			for (int k = 0; k < pairs; k++) {
				int s = ySize + 2 * k;
				int d = ySize + 2 * (pairs - 1 - k);
				dst[d] = src[s];
				dst[d + 1] = src[s + 1];
			}
		} else {
			System.arraycopy(src, 0, dst, 0, ySize * 3 / 2);
		}
	}
}
