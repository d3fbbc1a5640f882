/*
 * Downloads images and files on background threads, at most five at a time, and tells listeners
 * and waiting ImageViews when each one finishes. Requests go into a shared queue, and
 * loadFromStack starts the next one whenever a slot is free. Each finished download frees its slot
 * and calls loadFromStack again, so the queue drains in order. Image downloads are cached by URL
 * together with the views waiting for them, while raw file downloads are written to disk and not
 * cached. Every access to the queue and the counter holds the class lock.
 */
package tormevan.android.sketchlens.noticeAPI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class PictureLoader {
    /**
     * Size in bytes of the buffered stream wrappers; copy itself reads 1024 bytes at a time.
     */
    private static final int BUFFER_IO_SIZE = 8000;
    private static final int MAX_DOWNLOADS = 5;
    /**
     * Image requests by URL; no entry is ever removed, so a finished bitmap is reused by later
     * setPicture calls.
     */
    private static HashMap<String, Picture> pictures = new HashMap<String, Picture>();

    private static Queue<Picture> queue = new LinkedList<Picture>();
    /**
     * Number of downloads running; raised in loadFromStack and lowered when a download ends, it
     * stays between 0 and MAX_DOWNLOADS.
     */
    private static int nbDownloads = 0;

    interface DownloadPictureListener {
        void onDownloadComplete(Bitmap bitmap);
        void onDownloadFailed(Bitmap bitmap);
    }

    static class Picture {
        public String url;
        public Vector<ImageView> views;
        public Bitmap bitmap;
        public DownloadPictureListener listener;
        /**
         * When true, the body is saved to savePath and no bitmap is decoded, so bitmap stays null.
         */
        public boolean save_raw_file = false;
        public String savePath;

        public Picture(String url) {
            this.views = new Vector<ImageView>();
            this.bitmap = null;
            this.url = url;
            this.listener = null;
        }

        public Picture(String url, String path, DownloadPictureListener listener) {
            this.views = new Vector<ImageView>();
            this.save_raw_file = true;
            this.url = url;
            this.savePath = path;
            this.listener = listener;
        }
    }

    // Download Picture without Imageview
    public static synchronized void downloadPicture(String newUrl, DownloadPictureListener l) {
        // With no view and no old URL, this only queues the download for its listener.
        PictureLoader.setPicture(null, newUrl, null, l);
    }

    public static synchronized boolean setPicture(String oldUrl, String newUrl, ImageView img) {
        return PictureLoader.setPicture(oldUrl, newUrl, img, null);
    }

    /**
     * Always returns false; the file is queued without caching, so the same URL requested twice is
     * downloaded twice.
     */
    public static synchronized boolean downloadFile(String remoteUrl, String savePath, DownloadPictureListener listener) {
        Picture p = new Picture(remoteUrl, savePath, listener);
        queue.add(p);
        loadFromStack();
        return false;
    }

    /* DownloadPictureListener can be null */
    public static synchronized boolean setPicture(String oldUrl, String newUrl, ImageView img,
                                     DownloadPictureListener l) {
        // Detaches the view from the URL it showed before, so it is not overwritten when that
        // older download finishes.
        Picture p = pictures.get(oldUrl);
        if (p != null && oldUrl != null) {
            p.views.remove(img);
        }

        p = pictures.get(newUrl);
        if (p != null) {
            // A cached bitmap is applied at once only when there is a view; a call with no view
            // falls through and downloads the URL again, so its listener is still called.
            if (p.bitmap != null && img != null) {
                img.setImageBitmap(p.bitmap);
                return true;
            }
        } else {
            p = new Picture(newUrl);
            pictures.put(newUrl, p);
        }
        // The latest listener given for a url is the one told of its download.
        if (l != null) {
            p.listener = l;
        }

        // Keeps a waiting request from being queued twice; a request already taken from the queue
        // and still running is no longer in it.
        if (!queue.contains(p)) {
            queue.add(p);
        }

        if (img != null) {
            p.views.add(img);
        }
        loadFromStack();
        return false;
    }

    public static synchronized void loadFromStack() {
        // Starts at most one download per call; for example, with five running, a new request
        // waits until a finishing download calls this again.
        if (nbDownloads < MAX_DOWNLOADS && !queue.isEmpty()) {
            nbDownloads++;
            Picture p = queue.poll();
            loadPicture(p);
        }
    }

    // gets called after download is complete
    private static synchronized void finishLoading(final Picture p) {
        // Runs with the class lock held, so listeners are called on the download thread while
        // other requests wait.
        if (p.bitmap != null) {
            if (p.listener != null) p.listener.onDownloadComplete(p.bitmap);
        } else {
            if (p.listener != null) p.listener.onDownloadFailed(p.bitmap);
        }

        if (p.bitmap != null && p.views.size() > 0) {
            Activity a = (Activity) NoticeAPIHelper.context;
            // temp vector use to avoid concurrency problem
            @SuppressWarnings("unchecked")
            final Vector<ImageView> v = (Vector<ImageView>) p.views.clone();
            p.views.clear();
            a.runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < v.size(); i++) {
                        v.elementAt(i).setImageBitmap(p.bitmap);
                    }
                }
            });
        }
        // Frees the slot and starts the next queued request, which keeps the chain going.
        nbDownloads--;
        loadFromStack();
    }

    public static void loadPicture(final Picture p) {
        new Thread(new Runnable() {
            public void run() {
                // Raw file downloads report only through the listener, with a null bitmap, and
                // never go through finishLoading.
                if (p.save_raw_file) {
                    boolean isSaved = saveFile(p.url, p.savePath);
                    if (p.listener != null) {
                        if (isSaved) p.listener.onDownloadComplete(p.bitmap);
                        else p.listener.onDownloadFailed(p.bitmap);
                    }
                    // Free the download slot taken in loadFromStack()
                    synchronized (PictureLoader.class) {
                        // Takes the same lock as the synchronized methods, because this code runs
                        // on the download thread.
                        nbDownloads--;
                        loadFromStack();
                    }
                } else {
                    // A failed download or undecodable data leaves bitmap null, which
                    // finishLoading reports as a failure.
                    p.bitmap = loadImageFromUrl(p.url);
                    finishLoading(p);
                }
            }
        }).start();
    }

    /**
     * Returns true only when the whole body was copied and flushed; an IOException, including one
     * from a bad URL, returns false and may leave a partial file.
     */
    public static boolean saveFile(String remoteUrl, String savePath) {
        URL url;
        boolean saved = false;

        try {
            url = new URL(remoteUrl);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            try (InputStream is = ucon.getInputStream();
                 FileOutputStream fos = new FileOutputStream(new File(savePath))) {
                BufferedInputStream bis = new BufferedInputStream(is, BUFFER_IO_SIZE);
                BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_IO_SIZE);

                copy(bis, bos);
                // The buffered wrapper is never closed, only fos is, so without this flush the
                // last buffered bytes would be lost.
                bos.flush();
            }

            saved = true;

        } catch (IOException e) {
            saved = false;
            e.printStackTrace();
        }

        return saved;
    }


    /**
     * Reads the whole body into memory before decoding; BitmapFactory returns null for data it
     * cannot decode.
     */
    public static Bitmap loadImageFromUrl(String remoteUrl) {
        URL url;
        Bitmap bitmap = null;

        try {
            url = new URL(remoteUrl);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = ucon.getInputStream()) {
                BufferedInputStream bis = new BufferedInputStream(is, BUFFER_IO_SIZE);
                BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_IO_SIZE);

                copy(bis, bos);
                // Moves the last buffered bytes into baos before it is read.
                bos.flush();
            }
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Internal buffered copy of data from one IO stream to another IO stream
     *
     * @param input  The input stream
     * @param output The output stream
     * @throws IOException
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        int count = 0;
        final byte[] buf = new byte[1024];

        while (true) {
            count = input.read(buf);
            // read returns -1 at the end of the stream; a read of 0 bytes just loops again.
            if (count < 0) break;
            output.write(buf, 0, count);
        }
    }




}
