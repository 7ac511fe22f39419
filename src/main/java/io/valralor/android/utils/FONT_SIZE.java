/*
 * Lists the text zoom levels as percentages, 100 and 120, with localised display names stored on
 * the constants themselves. getFontSizes attaches those names and fixes the item order used in the
 * dialog, so an index from getIndex or from a dialog click maps back to the same constant.
 */
package io.valralor.android.utils;

import android.content.res.Resources;

import io.valralor.android.R;

public enum FONT_SIZE {
    NORMAL(100),
    BIG(120);

    int zoom;
    /**
     * Shared by every user of the constant and null until getFontSizes has run, so toString
     * returns null before that.
     */
    String name;

    FONT_SIZE(int zoom) {
        this.zoom = zoom;
    }

    public FONT_SIZE setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getValue() {
        return zoom;
    }

    public static FONT_SIZE[] getFontSizes(Resources resources) {
        return new FONT_SIZE[]{FONT_SIZE.NORMAL.setName(resources.getString(R.string.font_size_normal)),
                FONT_SIZE.BIG.setName(resources.getString(R.string.font_size_big))};
    }

    public static CharSequence[] getFontSizesNames(Resources resources) {
        FONT_SIZE[] fontSizes = getFontSizes(resources);
        CharSequence[] fontSizesNames = new CharSequence[fontSizes.length];
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizesNames[i] = fontSizes[i].toString();
        }
        return fontSizesNames;
    }

    public static int getIndex(Resources resources, FONT_SIZE type) {
        FONT_SIZE[] fontSizes = getFontSizes(resources);
        for (int i = 0; i < fontSizes.length; i++) {
            if (fontSizes[i] == type) {
                return i;
            }
        }
        // A value not found falls back to the first entry, NORMAL.
        return 0;
    }
}
