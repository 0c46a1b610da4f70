package com.ralreria.libs.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.FilePaths;
import com.ralreria.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Downloader {
    public Downloader() {
    }

    public static String fileNameForTag(String assetTag) {
        File file;
        if (assetTag.startsWith("file://")) {
            String name = assetTag.substring("file://".length());
            file = new File(name);
        } else {
            File cacheDir = FilePaths.getCacheDir();
            if (! cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            file = new File(cacheDir, assetTag);
        }

        return file.getAbsolutePath();
    }

    /**
     * Download a file and return the file name it saved at.
     *
     * If we are in an interrupted thread we return null.
     *
     * @param fileName Is the filename used only for naming the saved file. Not used for url processing, though I guess it could be
     * @param source
     * @return the real on filesystem fully qualified filename or null if we were interrupted
     * @throws IOException
     * @throws MalformedURLException
     */
    private static String downloadFileBasic(String fileName, Uri source) throws MalformedURLException, IOException {
        Context context = AppKeys.getContext();

        // Interruption is checked only here, before any stream is opened, so a null result means
        // nothing was written; downloadFile treats that as a used try and loops again.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        File file;
        if (fileName.startsWith("file://")) {
            String name = fileName.substring("file://".length());
            file = new File(name);
        } else {
            File cacheDir = FilePaths.getCacheDir();
            if (! cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            file = new File(cacheDir, fileName);
        }

        InputStream inputStream = null;

        if (source.toString().startsWith("http://") || source.toString().startsWith("https://")) {
            inputStream = new URL(source.toString()).openStream();
        } else {
            inputStream = context.getContentResolver().openInputStream(source);
        }


        OutputStream out = null;
        // The explicit close calls let a failing flush surface as an IOException to the caller;
        // closeQuietly in finally covers the error path and does nothing harmful after a normal
        // close.
        try {
            out = new FileOutputStream(file);
            IOUtils.copy(inputStream, out);
            out.close();
            inputStream.close();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(inputStream);
        }
        String path = file.getAbsolutePath();

        return path;
    }

    public static String downloadFile(String fileNameSuggestion, String source, int retry) {
        return downloadFile(fileNameSuggestion, Uri.parse(source), retry);
    }

    /**
     * Attempts to downloads a file. Retries x times before returning null.
     */
    public static String downloadFile(String fileNameSugesstion, Uri source, int retry) {
        // retry counts extra attempts on top of the first, so retry 2 gives tries 3.
        int tries = retry + 1;

        for (int i = 0 ; i < tries ; i++) {
            try {
                String dstPath = downloadFileBasic(fileNameSugesstion, source);

                if (dstPath != null) {
                    // success
                    return dstPath;
                }

                // else lets keep looping if we have more turns
            } catch (FileNotFoundException e) {
                // On the last try (e.g. i 2 with tries 3) a missing source ends the call with
                // null; on earlier tries the loop moves to the alternative Picasa URI if there is
                // one, and otherwise stops at once, since the same missing source would fail
                // again.
                if ((tries == i + 1)) {
                    e.printStackTrace();
                    return null;
                }

                Uri nextSource = GalleryUtils.alternativePicasaUri(source);
                if (nextSource != null) {
                    source = nextSource;
                    continue;
                }

                // else break out of loop
                break;
            } catch (MalformedURLException e) {
                // A malformed URL cannot succeed on a retry, so it is rethrown unchecked instead
                // of using up tries.
                throw new RuntimeException("Malformed " + source.toString(), e);
            } catch (IOException e) {
                // Any other I/O error uses up one try; after the last one the loop falls through
                // to return null.
                continue; // keep trying
            }
        }

        return null;
    }


    public static String downloadBitmap(String name, Uri destination, int retry) {
        File cacheDir = FilePaths.getCacheDir();
        Context context = AppKeys.getContext();

        InputStream inputStream = null;
        String dstPath = null;

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        if (! cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = new File(cacheDir, name);

        // A negative retry is rejected before any stream is opened.
        if (retry < 0) {
            throw new IndexOutOfBoundsException("retry is negative? " + retry);
        }

        try {

            // Only the two gallery3d content authorities are opened through the ContentResolver;
            // every other destination must be a URL that java.net.URL can open.
            if (destination.toString().startsWith("content://com.google.android.gallery3d")
                    || destination.toString().startsWith("content://com.android.gallery3d.provider")
                ) {
                inputStream = context.getContentResolver().openInputStream(destination);
            } else {
                inputStream = new URL(destination.toString()).openStream();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                IOUtils.copy(inputStream, out);
                out.close();
                inputStream.close();
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(inputStream);
            }
            dstPath = file.getAbsolutePath();

            return dstPath;
        } catch (FileNotFoundException e) {
            // Not found with retry 0 throws. If a Picasa alternative exists, the call restarts on
            // it with retry 0, so a second miss throws; without one, retry is halved each time,
            // e.g. 5 to 2 to 1 to 0, and then it throws.
            if (retry == 0) {
                throw new RuntimeException("file not found " + destination.toString(), e);
            } else {
                Uri picasaAlternative = GalleryUtils.alternativePicasaUri(destination);
                if (picasaAlternative != null) {
                    return Downloader.downloadBitmap(name, picasaAlternative, 0);
                }

                return Downloader.downloadBitmap(name, destination, retry / 2);
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed " + destination.toString(), e);
        } catch (IOException e) {
            // Other I/O errors retry the same destination with one try fewer; at 0 the method
            // returns null rather than throwing.
            if (retry > 0) {
                return Downloader.downloadBitmap(name, destination, retry - 1);
            }
        }

        return null;
    }

    /**
     * Wraps the checked MalformedURLException so callers get a RuntimeException that carries the
     * offending text.
     */
    static URL makeURL(String http) {
        URL url = null;
        try {
            url = new URL(http);
        } catch (MalformedURLException e) {
            throw new RuntimeException("malformed url: " + http, e);
        }

        return url;
    }


    /**
     * One timed request that returns UTF-8 lines, or null on timeout or I/O error; each exit path
     * calls end so curThread is cleared, because a skipped end would make the next begin throw.
     */
    List<String> downloadString_(String http) {
        URL form = makeURL(http);
        List<String> lines = null;

        begin();
        InputStream stream = null;
        try {
            URLConnection connection = form.openConnection();
            connection.setConnectTimeout(timeOutMillis);
            connection.setReadTimeout(timeOutMillis);
            stream = connection.getInputStream();

            // If the watchdog fired while connecting, the data is discarded and the request counts
            // as failed.
            if (didTimeout) {
                IOUtils.closeQuietly(stream);
                end();
                return null;
            }

            lines = IOUtils.readLines(stream, "UTF-8");
            end();
            IOUtils.closeQuietly(stream);
        } catch (IOException e) {
            lines = null;
            e.printStackTrace();
            IOUtils.closeQuietly(stream);
            end();
        }

        return lines;
    }

    /**
     * Watchdog state is shared between the requesting thread and the main thread; begin, end and
     * timedOut change it under synchronized(this).
     */
    Handler handler = ThreadUtils.getMainHandler();
    Thread curThread = null;
    boolean didTimeout = false;
    /**
     * Used both as the connect and read timeouts and as the watchdog delay.
     */
    int timeOutMillis = 10000;
    TimeOutRunner timeOutRunner = new TimeOutRunner(this);

    /**
     * Records the calling thread and posts timeOutRunner to the main handler after timeOutMillis;
     * a second begin on this instance before end throws.
     */
    void begin() {
        synchronized (this) {
            if (curThread != null) {
                throw new RuntimeException("one at a time only");
            }

            curThread = Thread.currentThread();
            didTimeout = false;

            handler.postDelayed(timeOutRunner, timeOutMillis);
        }
    }

    /**
     * Cancels the pending watchdog; if it already fired, Thread.interrupted() clears the interrupt
     * flag it set on this thread, so the flag does not carry into the caller's later blocking
     * calls.
     */
    void end() {
        synchronized (this) {
            if (curThread == null) {
                throw new RuntimeException("was it doing something?");
            }

            curThread = null;
            handler.removeCallbacks(timeOutRunner);
            if (didTimeout) {
                Thread.interrupted();
            }

            didTimeout = false;
        }
    }

    public List<String> downloadString(String http) {
        return downloadString(http, 3);
    }

    /**
     * Makes up to retrys attempts and stops at the first non-null list; a retrys of 0 or less
     * returns null without any request.
     */
    public List<String> downloadString(String http, int retrys) {
        List<String> lines = null;

        for (int i = 0 ; i < retrys ; i++) {
            lines = downloadString_(http);
            if (lines != null) {
                break;
            }
        }

        return lines;
    }


    /**
     * Runs on the main thread through TimeOutRunner; it sets the flag that downloadString_ checks
     * and interrupts the request thread so blocking calls that respond to interruption stop.
     */
    public void timedOut() {
        synchronized (this) {
            didTimeout = true;

            if (curThread != null) {
                curThread.interrupt();
            }
        }
    }

    /**
     * Posted and removed by identity, which is why one instance per Downloader is kept in the
     * timeOutRunner field.
     */
    static class TimeOutRunner implements Runnable {
        public TimeOutRunner(Downloader downloader) {
            this.downloader = downloader;
        }

        Downloader downloader;

        @Override
        public void run() {
            downloader.timedOut();
        }
    }
}
