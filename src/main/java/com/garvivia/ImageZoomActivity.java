/*
 * Full-screen photo viewer that pages through the files from Utils.getPhotos, with an ad banner
 * above. It tracks the focused page and a rotation angle. The rotate and zoom handlers find the
 * current ImageViewTouch by looking up the page position, which ImgPagerAdapter sets as each
 * view's tag. Deleting a photo removes the file and rebuilds the pager from a fresh list, starting
 * at the first page.
 */
package com.garvivia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivia.imagemanager.ImageViewTouch;
import com.garvivia.imagemanager.RotateBitmap;
import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ImageZoomActivity extends MediaActivity {
	/**
	 * Index into gfiles of the visible page. It is kept in step by MyPageChangeListener.
	 */
	private int focusedPage = 0;
	private CustomViewPager myPager;
	private View adView;
	private ImgPagerAdapter adapter;
	private List<File> gfiles;
	/**
	 * Cumulative degrees, reset to 0 on each page change. Two left rotations give -180.
	 */
	private int rotation = 0;
	TextView txtName,txtNro;
	LinearLayout layAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviewer);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtNro = (TextView)findViewById(R.id.txtNro);
		
		
		// Ad failures are reported and do not stop the viewer from opening.
		loadAd();
		FillPager();
	}
	
	private void updateText() 
	{
		java.text.DateFormat tfTime = DateFormat.getTimeFormat(this);
		java.text.DateFormat tfDate = DateFormat.getDateFormat(this);
		// Requires gfiles to be non-null with focusedPage in range; FillPager finishes the viewer
		// when there are no photos.
		Date fdate = new Date(gfiles.get(focusedPage).lastModified());
		txtName.setText(tfDate.format(fdate) + " " + tfTime.format(fdate));
		txtNro.setText((focusedPage + 1) + "/" + gfiles.size());	
	
		
	}

	protected void loadAd() 
    {
    	try
    	{
    		layAd = (LinearLayout)findViewById(R.id.layAdmob);

    	    AdLoader aLoader = new AdLoader(this);
    	    adView = aLoader.getAdView();
    	    layAd.addView(adView);
    		
    	}
    	catch (Exception e)
		{
			ErrorReporter er = ErrorReporter.getInstance();
			er.sendToServer(e,Utils.APP_CODE+".ImageLoadAd");
		}
    }
	
	
	private void FillPager() 
	{
		int pos = 0;

		// The list is re-read on each call, so a deleted file drops out. A null list closes the
		// activity.
		gfiles = Utils.getPhotos();
		if (gfiles != null)
		{
			adapter = new ImgPagerAdapter(this,gfiles);
			myPager = (CustomViewPager) findViewById(R.id.imagepager);
			
			myPager.setOnPageChangeListener(new MyPageChangeListener());
			myPager.setAdapter(adapter);
			// Always starts at the first photo, including after a delete.
			myPager.setCurrentItem(pos);
			updateText();
		}
		else
			finish();
	}


	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener 
	{
		@Override
		public void onPageSelected(int position) 
		{
			focusedPage = position;
			rotation = 0;
			
			updateText();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the current rotation to the new layout and resets the zoom factor to 1.
		refreshImageView(true);



	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the ad view according to which ad library created it.
		if (adView instanceof AdView)
			((AdView)adView).destroy();
		if (adView instanceof IMAdView)
			((IMAdView)adView).destroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		System.gc();

	}
	
	@Override
	public void setPagingEnabled(boolean bEnabled) 
	{
		myPager.setPagingEnabled(bEnabled);
	}

	public void rotateLeft(View v) {
		rotation -= 90;
		refreshImageView(false);
	}

	public void rotateRight(View v) {
		rotation += 90;
		refreshImageView(false);
	}
	
	private void refreshImageView(boolean viewChanged) 
    {
	
		// The page position is autoboxed to an Integer, which matches the tag that the adapter
		// sets with setTag(position).
		ImageViewTouch im = (ImageViewTouch) myPager.findViewWithTag(focusedPage);
		if (im != null)
		{
			RotateBitmap bm = im.getDisplayBitmap();
			im.setImageBitmapReset( bm.getBitmap(), rotation, viewChanged );
			if (viewChanged )
			{
				im.zoomTo(1, 200);
			}
		}
    }

	
	public void zoomIn(View v)
	{
		doZoom(1);
	}
	
	public void zoomOut(View v)
	{
		doZoom(-1);
	}
	
	private void doZoom(int direction)
	{
        Display display = getWindowManager().getDefaultDisplay(); 
        // The integer division happens before the conversion to float, so a width of 1081 gives
        // 540.
        float centerw = display.getWidth()/2;
        float centerh = display.getHeight()/2;
		ImageViewTouch im = (ImageViewTouch) myPager.findViewWithTag(focusedPage);
		// Sets the zoom direction first, so that doubleTapZoom zooms in or out around the screen
		// centre.
		im.mDoubleTapDirection = direction;
		im.doubleTapZoom(centerw, centerh);
	}
	
	public void deleteImage(View v)
	{
		if (gfiles != null && gfiles.size() > focusedPage)
		{
			File f = gfiles.get(focusedPage);
			if (f != null)
			{
				// The delete result is ignored. The rebuilt list simply reflects whatever files
				// remain.
				f.delete();
				focusedPage = 0;
				FillPager();
				
			}
		}
	}
}
