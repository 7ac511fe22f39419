/*
 * Background task that downloads a URL into a named file in the public Downloads directory. It
 * takes the URL and the file name as its first two parameters and hands the transfer to
 * FileDownloader.
 */
package io.valralor.android.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DownloadFile extends AsyncTask<String, Void, Void> {

    private static final String TAG = DownloadFile.class.getSimpleName();

    // Downloading file in background thread
    @Override
    protected Void doInBackground(String... downloadParams) {
        String fileUrl = downloadParams[0];
        String fileName = downloadParams[1];
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File myFile = new File(extStorageDirectory, fileName);
        try {
            // A failure to create the file is only logged; the download is attempted regardless,
            // and FileDownloader handles its own errors.
            myFile.createNewFile();
            Log.v(TAG, "doInBackground() file created: " + myFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileDownloader.downloadFile(fileUrl, myFile);
        return null;
    }
}
