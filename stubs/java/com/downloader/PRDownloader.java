package com.downloader;

import android.content.Context;

/**
 * Stand-in for PRDownloader's entry point: download(url, dirPath, fileName) starts a
 * DownloadRequest that fetches url over HTTP into dirPath/fileName.
 */
public class PRDownloader {
    public static void initialize(Context context) {
        // Nothing to set up: each download opens its own connection.
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }
}
