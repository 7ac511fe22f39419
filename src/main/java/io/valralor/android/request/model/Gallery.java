/*
 * Serializable gallery with an id and its list of image items.
 */
package io.valralor.android.request.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Gallery implements Serializable {
    public int id;
    public ArrayList<GalleryItem> images;
}
