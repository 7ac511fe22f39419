/*
 * One gallery image: its URL and caption text.
 */
package io.valralor.android.request.model;

import java.io.Serializable;

public class GalleryItem implements Serializable {
    public String imageUrl;
    public String caption;
}
