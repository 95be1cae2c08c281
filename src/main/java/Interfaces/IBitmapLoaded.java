/*
 * Callback that hands a loaded Bitmap to its listener, together with two integers, w and h.
 */
package Interfaces;

import android.graphics.Bitmap;

public interface IBitmapLoaded {

    public void onBitmapLoaded(Bitmap bitmap,int w,int h);
}
