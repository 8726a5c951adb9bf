/*
 * Supplies a ViewPager with one zoomable ImageViewTouch per photo file, tagged with its position
 * so that the activity can find the visible page. The size limits are static and shared, so
 * shrinking them after an out-of-memory error affects every later page.
 */
package com.garvivia;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garvivia.imagemanager.ImageViewTouch;
import com.garvivia.imagemanager.ImgMgrLoader;

import java.io.File;
import java.util.List;

public class ImgPagerAdapter extends PagerAdapter {

	private List<File> gfiles;
	private MediaActivity context;
	public static int MAX_W = 2272;
	public static int MAX_H = 1704;


	public ImgPagerAdapter(MediaActivity context,List<File> gfiles)
	{
		this.context = context;
		this.gfiles = gfiles;
	}


	@Override
	public int getCount() {
		return gfiles.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE; // forces the pager to recreate its views on every data change
	}

	@Override
	// Cria a view a partir da imagem do gfile do array
	public Object instantiateItem(View collection, int position) {
		// Each call builds a new view. There is no recycling, and destroyItem just removes the
		// view from the pager.
		ImageViewTouch  imgView = new ImageViewTouch(context);

		File gfile = gfiles.get(position);
		Bitmap bm;
		
		try {
			bm = ImgMgrLoader.loadFromFileOrResource( context, gfile, 0,MAX_W, MAX_H );
		} catch (java.lang.OutOfMemoryError e1) {
			// Halves the shared limits permanently, from 2272x1704 to 1136x852, and then retries
			// once at the smaller size.
			MAX_W = MAX_W / 2;
			MAX_H = MAX_H / 2;
				bm = ImgMgrLoader.loadFromFileOrResource( context, gfile, 0,MAX_W, MAX_H );
		}
		if (bm == null)
			bm = ImgMgrLoader.loadFromFileOrResource( context, null, R.drawable.nofoto, MAX_W, MAX_H );
			

		
		imgView.setImageBitmapReset( bm,true );
		// This position tag is what ImageZoomActivity looks up with findViewWithTag.
		imgView.setTag(position);

		((ViewPager) collection).addView(imgView, 0);

		return imgView;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) 
	{
		((ViewPager) collection).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
