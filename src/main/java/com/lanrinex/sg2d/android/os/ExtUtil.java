/*
 * Static helpers for the native layer: random UUID strings, a one-time vibration, and a queue of
 * media paths fed to a single MediaScannerConnection one at a time, moving on when the scanner
 * connects and after each completed scan.
 */
package com.lanrinex.sg2d.android.os;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Vibrator;

import com.lanrinex.sg2d.android.SG2DNative;

import java.util.UUID;
import java.util.Vector;

public class ExtUtil {
    /**
     * True only while the scanner is connected and no scan is in flight; it is cleared before each
     * scanFile call.
     */
    private static boolean canDoScan;
    private static MediaScannerConnection mediaScanConnection;
    private static Vector<String> waitScanQueue;

    public static String createUUIDString() {
        return UUID.randomUUID().toString();
    }

    /**
     * The first call creates and connects the scanner, so its path waits in the queue until
     * onMediaScannerConnected starts it; later calls queue the path and try to start at once.
     */
    public static void scanMediaFile(String path) {
        if (mediaScanConnection == null) {
            waitScanQueue = new Vector<>();
            MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    ExtUtil.canDoScan = true;
                    ExtUtil.scanNextMediaFile();
                }

                @Override
                public void onMediaScannerConnected() {
                    ExtUtil.canDoScan = true;
                    ExtUtil.scanNextMediaFile();
                }
            };
            mediaScanConnection = new MediaScannerConnection(SG2DNative.context, client);
            waitScanQueue.add(path);
            mediaScanConnection.connect();
            return;
        }
        waitScanQueue.add(path);
        scanNextMediaFile();
    }

    /**
     * Synchronized so the flag test and reset happen under one lock; it scans the oldest path and
     * then drops it, and does nothing while a scan is pending or the queue is empty.
     */
    private static synchronized void scanNextMediaFile() {
        if (canDoScan && waitScanQueue.size() > 0) {
            canDoScan = false;
            mediaScanConnection.scanFile(waitScanQueue.get(0), null);
            waitScanQueue.remove(0);
        }
    }

    /**
     * Pattern {100, 600} with repeat -1 means wait 100 ms, vibrate 600 ms, once.
     */
    public static void shakeDevice() {
        ((Vibrator) SG2DNative.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{100, 600}, -1);
    }
}
