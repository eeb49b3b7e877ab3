// Stand-in for com.youth.banner.loader.ImageLoader (banner library 1.4.x, not served by a registry): only what QRLoginActivity uses.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one banner item (whatever object the caller put in the image list) into an ImageView.
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
