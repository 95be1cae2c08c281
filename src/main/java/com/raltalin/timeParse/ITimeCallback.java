/*
 * Callback reporting whether an operation succeeded, along with a bitmap.
 */
package com.raltalin.timeParse;

import android.graphics.Bitmap;

public interface ITimeCallback {
    public void onResult(boolean isSuccess, Bitmap bmp);
}
