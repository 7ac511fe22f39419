package io.valralor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Reads the page images that ImageDownloader saved under Pictures/.issuearchive/<issueId>.
 */
public class ImageSaver {

    private static final ImageSaver INSTANCE = new ImageSaver();

    /**
     * The files are found by path alone, so the context is not kept.
     */
    public static ImageSaver getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * A quarter-size copy of the page for thumbnails; null when the page file is missing.
     */
    public static Bitmap getSmallImageFromId(String pageId, String issueId) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".issuearchive" + File.separator + issueId + File.separator + pageId + ".jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
