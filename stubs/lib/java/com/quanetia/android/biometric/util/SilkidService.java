/*
 * Stand-in for the scanner vendor's native image-correction library for old firmware (1.4 and
 * earlier), which cannot be had. It does plain work on its inputs: a correction handle keeps the
 * origin frame size, the perspective margins, an optional black frame and the target size, and
 * correctImage crops the margins off the origin frame, takes away the black frame and scales the
 * rest to the target size (nearest pixel). Quality is the frame's brightness standard deviation
 * times 4. Anti-fake compares the mean brightness under the fake LED with that under the visible
 * light. The quality, option and grid settings are checked for a live handle only.
 */
package com.quanetia.android.biometric.util;

import java.util.HashMap;
import java.util.Map;

public class SilkidService {

    private static class Correction {
        int orgWidth, orgHeight, dstWidth, dstHeight;
        int left, top, right, bottom;
        byte[] black;
    }

    private static final Map<Long, Correction> corrections = new HashMap<Long, Correction>();
    private static long nextHandle = 1;

    private static int antiFakeMean = -1;
    private static int visibleMean = -1;

    public static synchronized long correctInit() {
        corrections.put(nextHandle, new Correction());
        return nextHandle++;
    }

    public static synchronized int correctFree(long h) {
        return (null == corrections.remove(h)) ? -1 : 0;
    }

    public static synchronized int correctQuality(long h, int quality) {
        return corrections.containsKey(h) ? 0 : -1;
    }

    public static synchronized int correctOption(long h, int o1, int denoise, int o3, int o4, int o5, int o6) {
        return corrections.containsKey(h) ? 0 : -1;
    }

    public static synchronized int correctGrid(long h, int ltx, int lty, int rtx, int rty, int lbx, int lby, int rbx, int rby) {
        return corrections.containsKey(h) ? 0 : -1;
    }

    /** Margins cut off the origin frame; negative margins count as 0. */
    public static synchronized int correctPerspective(long h, int left, int top, int right, int bottom) {
        Correction c = corrections.get(h);
        if (null == c) {
            return -1;
        }
        c.left = Math.max(0, left);
        c.top = Math.max(0, top);
        c.right = Math.max(0, right);
        c.bottom = Math.max(0, bottom);
        return 0;
    }

    public static synchronized int correctSizeorigin(long h, int width, int height) {
        Correction c = corrections.get(h);
        if (null == c || width <= 0 || height <= 0) {
            return -1;
        }
        c.orgWidth = width;
        c.orgHeight = height;
        return 0;
    }

    public static synchronized int sizeTarget(long h, int width, int height) {
        Correction c = corrections.get(h);
        if (null == c || width <= 0 || height <= 0) {
            return -1;
        }
        c.dstWidth = width;
        c.dstHeight = height;
        return 0;
    }

    public static synchronized int correctUniform(long h, byte[] black, byte[] white) {
        Correction c = corrections.get(h);
        if (null == c) {
            return -1;
        }
        c.black = black;
        return 0;
    }

    /** Fills dst (target size) from src (origin size); 0, or -1 for a bad handle or buffer. */
    public static synchronized int correctImage(long h, byte[] src, byte[] dst) {
        Correction c = corrections.get(h);
        if (null == c || c.dstWidth <= 0 || c.orgWidth <= c.left + c.right || c.orgHeight <= c.top + c.bottom
                || null == src || src.length < c.orgWidth * c.orgHeight || null == dst || dst.length < c.dstWidth * c.dstHeight) {
            return -1;
        }
        int width = c.orgWidth - c.left - c.right;
        int height = c.orgHeight - c.top - c.bottom;
        boolean subtract = null != c.black && c.black.length >= src.length;
        for (int y = 0; y < c.dstHeight; y++) {
            for (int x = 0; x < c.dstWidth; x++) {
                int s = (c.top + y * height / c.dstHeight) * c.orgWidth + c.left + x * width / c.dstWidth;
                int v = (src[s] & 0xFF) - (subtract ? (c.black[s] & 0xFF) : 0);
                dst[y * c.dstWidth + x] = (byte) Math.max(0, v);
            }
        }
        return 0;
    }

    public static int silkidComputeMainFIQ(byte[] image, int width, int height) {
        return 4 * deviation(image, 0, 0, width, width, height);
    }

    /** The four quadrants' deviations of the origin frame into std[0..3]. */
    public static int silkidComputeMainFIQEx(long h, byte[] image, int orgWidth, int orgHeight, int dstWidth, int dstHeight, int[] std) {
        int w = orgWidth / 2, hh = orgHeight / 2;
        std[0] = deviation(image, 0, 0, orgWidth, w, hh);
        std[1] = deviation(image, w, 0, orgWidth, orgWidth, hh);
        std[2] = deviation(image, 0, hh, orgWidth, w, orgHeight);
        std[3] = deviation(image, w, hh, orgWidth, orgWidth, orgHeight);
        return 0;
    }

    /** Each pixel becomes the mean of itself and its right neighbour. */
    public static int silkidBayerSmoothWithGreenOnly(byte[] image, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = y * width; x < (y + 1) * width - 1; x++) {
                image[x] = (byte) (((image[x] & 0xFF) + (image[x + 1] & 0xFF)) / 2);
            }
        }
        return 0;
    }

    public static synchronized int silkidAntiFakeInit(int x, int y) {
        antiFakeMean = -1;
        visibleMean = -1;
        return 0;
    }

    public static synchronized int silkidAntiFakeFree() {
        antiFakeMean = -1;
        visibleMean = -1;
        return 0;
    }

    /** flag 1: the frame under the fake LED; flag 0: under visible light, 1 when both are there. */
    public static synchronized int silkidAntiFakeSetImage(byte[] image, int width, int height, int flag) {
        int mean = mean(image, width * height);
        if (1 == flag) {
            antiFakeMean = mean;
            return 1;
        }
        visibleMean = mean;
        return (antiFakeMean >= 0) ? 1 : 0;
    }

    /** Real (1) when the two frames' mean brightness differs by more than 4 * (level + 1). */
    public static synchronized int silkidAntiFakeGetStatus(int[] status, int level) {
        status[0] = (antiFakeMean >= 0 && visibleMean >= 0 && Math.abs(antiFakeMean - visibleMean) > 4 * (level + 1)) ? 1 : 0;
        return 0;
    }

    private static int mean(byte[] image, int len) {
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += image[i] & 0xFF;
        }
        return (len > 0) ? (int) (sum / len) : 0;
    }

    private static int deviation(byte[] image, int x0, int y0, int stride, int x1, int y1) {
        long n = 0, sum = 0, squares = 0;
        for (int y = y0; y < y1; y += 3) {
            for (int x = x0; x < x1; x += 3) {
                int v = image[y * stride + x] & 0xFF;
                n++;
                sum += v;
                squares += v * v;
            }
        }
        if (0 == n) {
            return 0;
        }
        double mean = (double) sum / n;
        return (int) Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
    }
}
