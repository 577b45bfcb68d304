/*
 * Wraps a swappable bitmap list so several holders share one object; it starts empty, and
 * setBitmaps replaces the reference.
 */
package com.dordatra.hariprasad.viewlock;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageList {

    private List<Bitmap> bitmaps ;

    protected ImageList(){
        bitmaps = new ArrayList<Bitmap>();
    }

    protected List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    protected void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }
}
