/*
 * Stand-in for the scanner vendor's native fingerprint algorithm library (the JNI class
 * com.quanetia.zkfinger.FingerprintService and its .so), which cannot be had. It does plain work
 * from its inputs: a template is 64 brightness features of the image, three templates merge by
 * averaging, similarity is 100 minus four times the mean feature difference, and the template
 * database is a map keyed by id that lives as long as the process, across the sensor's open and
 * close. init asks the registered CheckSensor callback to reach the sensor and then refuses (the
 * licence is not given here); only a test's call to setLicenceAcceptedForTests(true) makes it
 * accept. Only extract needs a successful init.
 */
package com.quanetia.zkfinger;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FingerprintService {

    public interface CBInterface {
        int CheckSensor(int checkCode);
    }

    /** init results: no callback registered, the sensor did not answer, licence refused. */
    public static final int ERROR_NO_CALLBACK = -1;
    public static final int ERROR_SENSOR_CHECK = -2;
    public static final int ERROR_LICENCE = -3;
    /** extract results: not initialised, bad arguments, no ridges in the image. */
    public static final int ERROR_NOT_INIT = -4;
    public static final int ERROR_PARAM = -5;
    public static final int ERROR_NO_FEATURES = -6;

    static final int FEATURES = 64;
    static final int TEMPLATE_LEN = 4 + FEATURES;
    private static final int MIN_CONTRAST = 8;

    private static CBInterface callBack = null;
    private static boolean licenceAcceptedForTests = false;
    private static boolean initialised = false;
    private static final Map<Integer, Integer> parameters = new HashMap<Integer, Integer>();
    private static final Map<String, byte[]> templates = new LinkedHashMap<String, byte[]>();

    /** Test switch: the only way the stand-in's licence check passes. */
    public static synchronized void setLicenceAcceptedForTests(boolean accepted) {
        licenceAcceptedForTests = accepted;
    }

    public static synchronized void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static synchronized void ResetCallBack(CBInterface cb) {
        if (callBack == cb) {
            callBack = null;
        }
    }

    /** 0 on success with size[0] the template length; else one of the init errors. */
    public static synchronized int init(int[] size) {
        initialised = false;
        if (null == callBack) {
            return ERROR_NO_CALLBACK;
        }
        if (callBack.CheckSensor(new Random().nextInt()) < 0) {
            return ERROR_SENSOR_CHECK;
        }
        if (!licenceAcceptedForTests) {
            return ERROR_LICENCE;
        }
        if (null != size && size.length > 0) {
            size[0] = TEMPLATE_LEN;
        }
        initialised = true;
        return 0;
    }

    public static synchronized int close() {
        initialised = false;
        return 0;
    }

    public static synchronized int setParameter(int code, int value) {
        parameters.put(code, value);
        return 0;
    }

    public static int version(byte[] buf) {
        return putString("10.0-standin", buf);
    }

    /** Template of width * height image bytes into template; its length, or an extract error. */
    public static synchronized int extract(byte[] image, int width, int height, byte[] template) {
        if (!initialised) {
            return ERROR_NOT_INIT;
        }
        if (null == image || width <= 0 || height <= 0 || image.length < width * height
                || null == template || template.length < TEMPLATE_LEN) {
            return ERROR_PARAM;
        }
        byte[] made = makeTemplate(image, width * height);
        if (null == made) {
            return ERROR_NO_FEATURES;
        }
        System.arraycopy(made, 0, template, 0, TEMPLATE_LEN);
        return TEMPLATE_LEN;
    }

    public static synchronized int verify(byte[] temp1, byte[] temp2) {
        return similarity(temp1, temp2);
    }

    public static synchronized int verifyId(byte[] temp, String id) {
        byte[] stored = templates.get(id);
        return (null == stored) ? -1 : similarity(temp, stored);
    }

    /**
     * Writes up to count lines "<id>\t<score>" (best first, scores at or above threshold) into
     * idstr, NUL padded, and returns how many; 0 for no match, -1 for a bad template.
     */
    public static synchronized int identify(byte[] temp, byte[] idstr, int threshold, int count) {
        if (!isTemplate(temp) || null == idstr) {
            return -1;
        }
        List<Map.Entry<String, Integer>> matches = new ArrayList<Map.Entry<String, Integer>>();
        for (Map.Entry<String, byte[]> entry : templates.entrySet()) {
            int score = similarity(temp, entry.getValue());
            if (score >= threshold) {
                matches.add(new AbstractMap.SimpleEntry<String, Integer>(entry.getKey(), score));
            }
        }
        Collections.sort(matches, (a, b) -> b.getValue() - a.getValue());
        StringBuilder text = new StringBuilder();
        int found = Math.min(Math.max(count, 0), matches.size());
        for (int i = 0; i < found; i++) {
            text.append(i > 0 ? "\n" : "").append(matches.get(i).getKey()).append('\t').append(matches.get(i).getValue());
        }
        putString(text.toString(), idstr);
        return found;
    }

    /** Averages three templates into temp; its length, or -1 for a bad template or buffer. */
    public static synchronized int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] temp) {
        if (!isTemplate(temp1) || !isTemplate(temp2) || !isTemplate(temp3) || null == temp || temp.length < TEMPLATE_LEN) {
            return -1;
        }
        System.arraycopy(temp1, 0, temp, 0, 4);
        for (int i = 4; i < TEMPLATE_LEN; i++) {
            temp[i] = (byte) (((temp1[i] & 0xFF) + (temp2[i] & 0xFF) + (temp3[i] & 0xFF) + 1) / 3);
        }
        return TEMPLATE_LEN;
    }

    /** 1 when stored (an equal id is replaced), -1 for a bad template or id. */
    public static synchronized int save(byte[] temp, String id) {
        if (!isTemplate(temp) || null == id || id.isEmpty()) {
            return -1;
        }
        templates.put(id, Arrays.copyOf(temp, TEMPLATE_LEN));
        return 1;
    }

    /** Copies the stored template into temp; its length, or -1 when absent or temp is too short. */
    public static synchronized int get(byte[] temp, String id) {
        byte[] stored = templates.get(id);
        if (null == stored || null == temp || temp.length < TEMPLATE_LEN) {
            return -1;
        }
        System.arraycopy(stored, 0, temp, 0, TEMPLATE_LEN);
        return TEMPLATE_LEN;
    }

    public static synchronized int del(String id) {
        return (null == templates.remove(id)) ? -1 : 1;
    }

    public static synchronized int clear() {
        templates.clear();
        return 0;
    }

    public static synchronized int count() {
        return templates.size();
    }

    /** Mean brightness of 64 equal runs of the first len bytes; null for an image without ridges. */
    static byte[] makeTemplate(byte[] image, int len) {
        if (len < FEATURES || contrast(image, len) < MIN_CONTRAST) {
            return null;
        }
        byte[] template = new byte[TEMPLATE_LEN];
        template[0] = 'F';
        template[1] = 'T';
        template[2] = 1;
        template[3] = FEATURES;
        int run = len / FEATURES;
        for (int f = 0; f < FEATURES; f++) {
            long sum = 0;
            for (int i = f * run; i < (f + 1) * run; i++) {
                sum += image[i] & 0xFF;
            }
            template[4 + f] = (byte) (sum / run);
        }
        return template;
    }

    /** 0..100, or -1 when either is not a template. */
    static int similarity(byte[] temp1, byte[] temp2) {
        if (!isTemplate(temp1) || !isTemplate(temp2)) {
            return -1;
        }
        int diff = 0;
        for (int i = 4; i < TEMPLATE_LEN; i++) {
            diff += Math.abs((temp1[i] & 0xFF) - (temp2[i] & 0xFF));
        }
        return Math.max(0, 100 - 4 * diff / FEATURES);
    }

    /** Standard deviation of the brightness of every 7th of the first len bytes. */
    static int contrast(byte[] image, int len) {
        long n = 0, sum = 0, squares = 0;
        for (int i = 0; i < len; i += 7) {
            int v = image[i] & 0xFF;
            n++;
            sum += v;
            squares += v * v;
        }
        if (0 == n) {
            return 0;
        }
        double mean = (double) sum / n;
        return (int) Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
    }

    private static boolean isTemplate(byte[] temp) {
        return null != temp && temp.length >= TEMPLATE_LEN && 'F' == temp[0] && 'T' == temp[1] && FEATURES == temp[3];
    }

    private static int putString(String text, byte[] buf) {
        if (null == buf) {
            return -1;
        }
        Arrays.fill(buf, (byte) 0);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(bytes.length, buf.length);
        System.arraycopy(bytes, 0, buf, 0, len);
        return len;
    }
}
