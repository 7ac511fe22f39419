package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for PRDownloader's DownloadRequest (and its builder): start downloads the URL with
 * HttpURLConnection on a background thread into dirPath/fileName (made anew, its folder created)
 * and calls the listeners on the main thread: onStartOrResume when the transfer begins, then
 * onDownloadComplete, or onError with the failure (an HTTP status of 400 or more is an
 * IOException; a partial file is deleted).
 */
public class DownloadRequest {
    public final String url;
    public final File file;
    public OnStartOrResumeListener onStartOrResumeListener;

    public interface OnStartOrResumeListener {
        void onStartOrResume();
    }

    public static class Builder {
        public final String url;
        public final String dirPath;
        public final String fileName;

        public Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, new File(dirPath, fileName));
        }
    }

    public DownloadRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public void start(final OnDownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                download(main);
                main.post(listener::onDownloadComplete);
            } catch (final Exception e) {
                file.delete();
                main.post(() -> listener.onError(new Error(e)));
            }
        }).start();
    }

    private void download(Handler main) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            if (onStartOrResumeListener != null) {
                main.post(onStartOrResumeListener::onStartOrResume);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
