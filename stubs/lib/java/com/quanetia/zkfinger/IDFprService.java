/*
 * Stand-in for the scanner vendor's native image-matching library (IDFprService and its .so),
 * which cannot be had. It makes a template from the grey image with the FingerprintService
 * stand-in's rule and scores it against the given template (0..100); quality is the image's
 * brightness standard deviation, at most 100. It needs no init.
 */
package com.quanetia.zkfinger;

public class IDFprService {

    /** Similarity of the image's template to temp, or -1 for an image without ridges or a bad template. */
    public static int FP_ImageMatch(byte[] bitmapImage, byte[] temp, float[] quality) {
        if (null == bitmapImage) {
            return -1;
        }
        if (null != quality && quality.length > 0) {
            quality[0] = Math.min(100, FingerprintService.contrast(bitmapImage, bitmapImage.length));
        }
        byte[] template = FingerprintService.makeTemplate(bitmapImage, bitmapImage.length);
        return (null == template) ? -1 : FingerprintService.similarity(template, temp);
    }

    public static int FP_GetQualityScore(byte[] bitmapImage, byte[] score) {
        if (null == bitmapImage || null == score || score.length < 1) {
            return -1;
        }
        int quality = Math.min(100, FingerprintService.contrast(bitmapImage, bitmapImage.length));
        score[0] = (byte) quality;
        return quality;
    }

    public static int FP_GetVersion(byte[] libVersion) {
        byte[] version = "1.0-standin".getBytes();
        if (null == libVersion || libVersion.length < version.length) {
            return -1;
        }
        System.arraycopy(version, 0, libVersion, 0, version.length);
        return version.length;
    }
}
