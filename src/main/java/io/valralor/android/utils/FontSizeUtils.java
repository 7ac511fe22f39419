/*
 * Lets the user pick a text size in a single-choice dialog, stores the choice in the default
 * SharedPreferences and posts it on App.BUS as EventFontSizeChanged. The choice is stored as the
 * enum constant name, not the display text, so changing the localised names does not affect it.
 * getSelectedFont reads the choice back, with NORMAL as the default.
 */
package io.valralor.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.bus_events.EventFontSizeChanged;

public class FontSizeUtils {

    private static final String PREFERENCES_KEY_FONT_SIZE = "FONT_SIZE";
    private static FontSizeUtils instance;
    private Context context;

    private FontSizeUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Created once with the application context of the first caller; contexts passed in later
     * calls are ignored.
     */
    public static FontSizeUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FontSizeUtils(context);
        }
        return instance;
    }

    public void showFontSizeControls(final Context activityContext) {
        new AlertDialog.Builder(activityContext, R.style.AlertDialog)
                .setTitle(R.string.font_size_title)
                .setSingleChoiceItems(FONT_SIZE.getFontSizesNames(activityContext.getResources()), FONT_SIZE.getIndex(activityContext.getResources(), getSelectedFont()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The clicked index is mapped through getFontSizes, whose order matches
                        // the item list and checked index built above.
                        setFont(FONT_SIZE.getFontSizes(activityContext.getResources())[which]);
                    }
                })
                .show();
    }

    public FONT_SIZE getSelectedFont() {
        String name = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(PREFERENCES_KEY_FONT_SIZE, FONT_SIZE.NORMAL.name());
        // valueOf throws IllegalArgumentException if the stored text is not a constant name.
        return FONT_SIZE.valueOf(name);
    }

    private void setFont(FONT_SIZE font) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(PREFERENCES_KEY_FONT_SIZE, font.name())
                .apply();

        App.BUS.post(new EventFontSizeChanged(font));
    }
}
