/*
 * Loads images from the class path and wraps them as drawables scaled to the screen density.
 * loadDrawable opens the stream, decodes it, treats pixel sizes as dp, rescales only when the size
 * changes, and returns null on any failure. loadCloseButton applies this to one bundled image.
 */
package ads.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.InputStream;

/**
 *
 * Common drawable resource loading.
 *
 */
public final class DrawableLoader {

  public static Drawable loadCloseButton(Context context) {
    // The leading slash makes getResourceAsStream resolve the path from the class-path root rather
    // than from this class's package.
    return loadDrawable(context, "/res/drawable/adoceansdk_close_interstitial_button.png");
  }

  public static Drawable loadDrawable(Context context, String path) {
    InputStream is = null;
    try {
      is = DrawableLoader.class.getResourceAsStream(path);
      // decodeStream returns null for a null stream or data it cannot decode, so a missing
      // resource ends at the null return.
      Bitmap original = BitmapFactory.decodeStream(is);
      if (original != null) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Bitmap pixel sizes are treated as dp and scaled to the screen density
        int originW = original.getWidth(),
                originH = original.getHeight(),
                resizedW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originW, metrics),
                resizedH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originH, metrics);
        // At density 2.0 a 24x24 image becomes 48x48; at 1.0 the sizes match and the original
        // bitmap is kept.
        if (resizedW != originW || resizedH != originH) {
          original = Bitmap.createScaledBitmap(original, resizedW, resizedH, false);
        }

        return new BitmapDrawable(context.getResources(), original);
      }
    } catch (Exception e) {
      SDKLog.i("ResourceManager cannot find resource " + path, e);
    } catch (Throwable t) {
      SDKLog.i("Cannot load resource " + path, t);
    } finally {
      // Runs on every path, including the early return after a successful decode.
      Utils.closeQuietly(is);
    }
    return null;
  }
}
