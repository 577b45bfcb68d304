/*
 * Feeds a pager with one image view per bitmap in a shared ImageList. getCount reports the list
 * size, and instantiateItem builds an ImageView for a position and adds it to the container.
 * destroyItem removes that view again, and the pager matches pages to views by identity because
 * each page object is the view itself.
 */
package com.dordatra.hariprasad.viewlock;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageAdapter extends PagerAdapter {

    private Context mContext;
    private ImageList bitmaps;

    public ImageAdapter(){
        bitmaps = new ImageList();
    }

    /**
     * Keeps the caller's ImageList object, so every call reads whatever list that holder has at
     * the time.
     */
    public void setBitmaps(ImageList bitmaps){
        this.bitmaps = bitmaps;
    }

    /**
     * setBitmaps must follow before the pager calls getCount, because this constructor leaves the
     * list null.
     */
    ImageAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getCount(){
        return bitmaps.getBitmaps().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(bitmaps.getBitmaps().get(position));
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView((ImageView) object);
    }
}
