/*
 * Shows images in ImageViews through two asynchronous steps. The first task checks a static
 * in-memory cache keyed by URL and sample size; on a miss it shows a placeholder and starts the
 * second task. The second task reads the file cache, falls back to an HTTP download saved as PNG,
 * stores the result in memory and sets it on the view. The caches and decode options are static,
 * so each new ImageLoader replaces them for every instance. When tag checking is on, the view's
 * tag holds the URL, and a view that has since been given another URL ignores the older result.
 */
package com.garvivia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

	/**
	 * Shown while a bitmap is not yet in memory.
	 */
	static final int PLACEHOLDER_IMAGE = R.drawable.trans512;
	private static MemoryCacheNew memoryCache = new MemoryCacheNew();
	private static FileCache fileCache;
	private static BitmapFactory.Options bitmapOptions;
	/**
	 * Also part of the memory-cache key, so the same URL loaded at different sample sizes is
	 * stored separately.
	 */
	private static int mInSampleSize;

	public ImageLoader(Context context,int inSampleSize)
	{
		fileCache = new FileCache(context);

		bitmapOptions = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, about a quarter of the pixels. It applies only
		// to bitmaps decoded from the file cache, because downloads are decoded without these
		// options.
		bitmapOptions.inSampleSize = mInSampleSize = inSampleSize;
		// 2 bytes per pixel and no alpha channel.
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inDither = false;

	}

	/**
	 * Always returns true. A failure to start the task is only printed.
	 */
	public boolean DisplayImage(String url,ImageView imageView,boolean
			putPlaceholderImage,boolean checkTags){
		try{
			new AsyncPhotoTask(imageView,url,checkTags).execute();

		}catch(Exception e){
			e.printStackTrace();
		}

		return true;

	}

	public boolean DisplayImage(String url,ImageView imageView,boolean
			putPlaceholderImage){

		return DisplayImage(url,imageView,putPlaceholderImage,true);

	}


	/**
	 * Tries the file cache first and downloads only if that decode yields nothing. A downloaded
	 * bitmap is written back to the same cache file.
	 */
	private Bitmap getBitmap(String url) 
	{
		//from SD cache
		Bitmap b = null;
		File f = fileCache.getFile(url);
		
		if (f != null )
		{
			b = decodeFile(f);				
			if(b!=null)
				return b;
		}

		//from web
		try 
		{			
			b = getBitmapFromURL(url);
			if (b != null )
			{			
				//save image to SDcard
				OutputStream os = new FileOutputStream(f);
				// PNG is lossless, so the quality value 80 has no effect on the saved file.
				b.compress(Bitmap.CompressFormat.PNG, 80, os);
				os.close();
			}
		} catch (OutOfMemoryError e){
			// Out-of-memory during download or save is swallowed, and whatever b holds at that
			// point is returned.
			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return b;
	}

	private static Bitmap getBitmapFromURL(String src) 
	{
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myBitmap;
	}

	/**
	 * Decodes with the shared sample size and RGB_565 options. Returns null on a read error or on
	 * out-of-memory.
	 */
	private static Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		try (FileInputStream in = new FileInputStream(f)) {
			b = BitmapFactory.decodeStream(in, null, bitmapOptions);
		} catch (IOException e) {
			b = null;
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return b;
	}

	/**
	 * Quick pass that answers only from the memory cache. On a miss it hands off to
	 * AsyncPhotoLoad.
	 */
	private class AsyncPhotoTask extends AsyncTask<Void, Void, Bitmap>
	{
		private ImageView imageView;
		private String url;
		private boolean checkTags;
		public AsyncPhotoTask(ImageView imageView, String url,boolean checkTags)
		{
			this.imageView = imageView;
			this.url = url;
			this.checkTags = checkTags;
		}

		@Override 
		protected Bitmap doInBackground(Void... params)
		{
			try
			{
				// The tag is set before the lookup so that AsyncPhotoLoad can later tell whether
				// the view still wants this URL.
				if (checkTags)
					imageView.setTag(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return memoryCache.get(url,mInSampleSize);
		}

		@Override 
		protected void onPostExecute(Bitmap result)
		{
			try
			{
				// A bitmap recycled elsewhere is treated like a cache miss and reloaded.
				if (result == null || result.isRecycled()){
					imageView.setImageResource(PLACEHOLDER_IMAGE);
					new AsyncPhotoLoad(imageView,url,checkTags).execute();
				}
				else{
					imageView.setImageBitmap(result);
					imageView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Slow pass that reads from disk or the network. It skips work and drops results when the
	 * view's tag no longer matches url.
	 */
	private class AsyncPhotoLoad extends AsyncTask<Void, Void, Bitmap>
	{
		private ImageView imageView;
		private String url;
		private Bitmap bmp;
		private boolean checkTags;

		public AsyncPhotoLoad(ImageView imageView, String url,boolean checkTags)
		{
			this.imageView = imageView;
			this.url = url;
			this.checkTags = checkTags;	
		}
		@Override
		protected Bitmap doInBackground(Void... arg0) 
		{
			Bitmap bmp = null;
			try
			{
				if (checkTags)
				{
					String s = (String)imageView.getTag();
					// A null tag throws here, which is caught, so nothing is loaded.
					if (!s.equals(url)) return null;
				}
				bmp = getBitmap(url);
				if (bmp != null){
					// Cached under the current sample size so that the next AsyncPhotoTask for
					// this URL finds it.
					memoryCache.put(url, bmp,mInSampleSize);
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) 
		{
			if (result != null)
			{
				try
				{
					if (checkTags)
					{
						String s = (String)imageView.getTag();
						if (!s.equals(url)) return;
					}
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(result);
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (checkTags)
			{
				try
				{
				String s = (String)imageView.getTag();
				s.equals(url);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * URL-keyed cache that never evicts entries. Bitmaps sit behind soft references, so the
	 * garbage collector can reclaim them, after which get returns null and the load path runs
	 * again.
	 */
	public static class MemoryCacheNew {
		
		private HashMap<String,CachedBitmap> cache = new HashMap<String,CachedBitmap>();
		
		//Returns the cached bitmap only if it was stored with the same sample size
		public Bitmap get(String id,int sampleSize){
			Bitmap bitmap;
			if(!cache.containsKey(id)) return null;
			if (cache.get(id) == null) return null;
			// A bitmap stored at sample size 2 is not returned for a request at size 1, which
			// forces a reload at the new size.
			if (cache.get(id).sampleSize != sampleSize){
				return null;
			}
			
			SoftReference<Bitmap> ref = cache.get(id).softBitmap;
			bitmap = ref.get();
			//if bitmap == null, call again loader
			return bitmap;
		}

		public void put(String id, Bitmap bitmap, int sampleSize){
			cache.put(id, new CachedBitmap(bitmap,sampleSize));
		}
		
		public void clear() {
			cache.clear();
		}
		
		private static class CachedBitmap {

			public int sampleSize;
			public SoftReference<Bitmap> softBitmap;
			
			public CachedBitmap(Bitmap bitmap,int sampleSize){
				softBitmap = new SoftReference<Bitmap>(bitmap);
				this.sampleSize = sampleSize;
			}
		}

	}

}
