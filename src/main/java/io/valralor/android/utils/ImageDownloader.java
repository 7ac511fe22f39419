/*
 * Background task that queues one issue page image with the system DownloadManager and records it
 * in DBSavedIssues. Parameters are, in order, the image URL, image name, serial number, category,
 * issue number and directory name. The file goes under the public Pictures directory as
 * .issuearchive/dir/name.jpg. When a task finishes, it adds to a shared preference counter, and
 * the task that reaches the expected count clears the downloading flag and shows the success
 * message.
 */
package io.valralor.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.controllers.saved.DBSavedIssues;

import java.io.File;

public class ImageDownloader extends AsyncTask<String, Integer, String> {

    /**
     * Number of tasks expected for the whole issue, compared with the shared counter after each
     * task.
     */
    private final int cnt;
    private final Context context;

    private String thePath = "";
    private static final String TAG = "ImageDownloader";

    public ImageDownloader(Context context, int issuesToDownload) {
        this.context = context;
        this.cnt = issuesToDownload;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String dirName=params[5];
        File myDir = new File(Environment.DIRECTORY_PICTURES + File.separator +
                ".issuearchive" + File.separator + dirName);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        Log.d(TAG, "doInBackground: myDir.path = "+myDir.getAbsolutePath());
        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(params[0]);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        String imageName = params[1];


        // Downloads may run over Wi-Fi or mobile data, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Downloading")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                        File.separator + ".issuearchive" + File.separator + dirName + File.separator + imageName + ".jpg");

        String serialNumber = params[2];
        String category = params[3];
        String issueNumber = params[4];

        // Takes the piece between the first and second hyphen and drops .png, e.g. a URL ending in
        // page-12.png gives "12"; a URL without any hyphen throws ArrayIndexOutOfBoundsException.
        String logicalNumber = params[0].split("-")[1].replace(".png", "");

        thePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + ".issuearchive" + File.separator + dirName + File.separator + imageName + ".jpg";
        Log.d(TAG, "doInBackground: thePath = "+ thePath);
        // The database row is saved before the download is queued. If saving fails, a toast
        // appears only when the context is IssuesActivity, posted to its UI thread, and the
        // download is queued anyway.
        if (!DBSavedIssues.getInstance(context).save(imageName, 2, serialNumber, category, issueNumber, logicalNumber, thePath)) {
            if (context instanceof IssuesActivity) {
                ((IssuesActivity) context).runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show());
            }

        }
        downloadmanager.enqueue(request);
        return thePath;
    }


    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        // onPostExecute runs on the main thread, so tasks update this counter one at a time.
        // Example with cnt 3: the first two tasks store 1 and 2, and the third reads 2, reaches 3
        // and takes the completion branch.
        int issuesDownloaded = sharedPreferences.getInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, 0);
        issuesDownloaded++;

        if (issuesDownloaded == cnt) {
            sharedPreferences.edit().putBoolean(Constants.PREF_KEY_IS_ISSUE_CURRENTLY_DOWNLOADING, false).apply();
            Toast.makeText(context, context.getString(R.string.issue_saved_successfully), Toast.LENGTH_SHORT).show();
        } else {
            sharedPreferences.edit().putInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, issuesDownloaded).apply();
        }
    }
}
