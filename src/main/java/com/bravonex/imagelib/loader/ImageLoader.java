/*
 * Fills ImageViews with decoded bitmaps, from the cache when possible and otherwise through a
 * background task. loadInto shows a cached bitmap at once, or sets the placeholder and, for a
 * valid filter, queues a LoadTask whose reference it stores in the view's tag. Each task decodes
 * under the shared static lock, rotates, runs the request's processor and cuts a thumbnail of the
 * requested size, then caches it and shows it only if the view still carries that task. loadAsync
 * sets running and clears the cache.
 */
package com.bravonex.imagelib.loader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.app.release.BitmapCache;
import com.bravonex.baselib.common.SerialTask;
import com.bravonex.imagelib.filter.FilterViewHelper;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// decode from memory or storage
public class ImageLoader {

	private static final Lock decodeLock = new ReentrantLock();
	
	private BitmapSource source; 
	private final BitmapCache cache;
	// 1 decodes from the source's file stream, anything else asks the source for a bitmap
	private int sourceType = 1;
	
	/**
	 * Boxed and handed to each task when it is queued; a task keeps the value it received, so
	 * setting this later does not reach tasks already queued.
	 */
	private Boolean running = false;
	
	// contract
	public interface BitmapProcessor {
		Bitmap process(Bitmap bmp, LoadRequest request);
	}
	
	public interface BitmapSource {
		Bitmap decode(LoadRequest req);
		FileInputStream openStream(LoadRequest req);
	}
	
	public interface LoadListener {
		void onStart();
		void onBackground();
	}
	
	public ImageLoader(BitmapCache cache) {
		this.cache = cache;
	}
	
	public void setSourceType(int type) {
		sourceType = type;
	}
	
	public void setSource(BitmapSource source) {
		this.source = source;
	}
	
	public void loadInto(ImageView view, LoadRequest request, Drawable loading) {		
		if(source == null) {
			throw new RuntimeException("not set bitmap loader");
		}
		
		// A cache hit clears the tag so an older pending task cannot overwrite this bitmap in
		// deliverResult.
		Bitmap cached = cache.get(request.key);
		if(cached != null) {
			view.setTag(null);
			view.setImageBitmap(cached);
			return;
		}
		else {
			view.setImageDrawable(loading);
		}
		
		if(FilterViewHelper.isValid(request.filter)) {
			if(shouldLoad(view, request)) {
				LoadTask task = new LoadTask(this, view, request, cache);
				view.setTag(task);		
				
				task.executeOnExecutor(SerialTask.SINGLE_EXECUTOR, running, source);
			}
		}
		
	}
	
	/**
	 * Skips the load when the view's task has the same key and is not finished; any other existing
	 * task is cancelled and replaced.
	 */
	private boolean shouldLoad(ImageView view, LoadRequest request) {
		LoadTask task = (LoadTask) view.getTag();
		
		if(task == null)
			return true;
		
		if(task.request.key.equals(request.key) && task.getStatus() != SerialTask.TaskStatus.FINISHED) {			
			return false;
		}
		else {
			task.cancel(true);				
			return true;
		}
	}

	// loading 잠시 중지.
	public void loadAsync(LoadListener listener) {
		if(running) {
			return;
		}
		
		// Holding decodeLock means the cache is cleared between decodes, never during one.
		decodeLock.lock();
		
		try {
			running = true;
			
			if(cache != null)
				cache.clear();
			
			if(listener == null)
				return;
		
			// The listener's onBackground runs in the task's background step and onStart after it.
			new ListenerTask(listener).executeOnExecutor(SerialTask.SINGLE_EXECUTOR);
		}
		finally {			
			decodeLock.unlock();
		}
		
	}
	
	private static class LoadTask extends SerialTask {
		private final BitmapCache cache;
		private final LoadRequest request;
		private final WeakReference<ImageLoader> loaderRef;
		private final WeakReference<ImageView> viewRef;
		
		public LoadTask(ImageLoader loader, ImageView view, LoadRequest request, BitmapCache cache) {
			this.loaderRef = new WeakReference<ImageLoader>(loader);
			this.viewRef = new WeakReference<ImageView>(view);
			this.request = request;
			this.cache = cache;
		}
	
		@Override
		protected Object doInBackground(Object[] params) {
			return decodeInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((Bitmap) result);
		}
			
		/**
		 * Returns null when cancelled, when running was true, when the loader is gone, or when
		 * decoding or processing yields nothing.
		 */
		protected Bitmap decodeInBackground(Object... params) {			
			if(isCancelled())
				return null;
			
			decodeLock.lock();
			
			try {	
				final Boolean running = (Boolean) params[0];
				final Bitmap result;
				
				if(!running) {
					final int width = request.options.width;
					final int height = request.options.height;
					final BitmapSource source = (BitmapSource) params[1];
					
					final ImageLoader loader = loaderRef.get();
					if(loader == null)
						return null;
					
					if(loader.sourceType == 1) {
						FileInputStream fs = source.openStream(request);
								
						if(fs == null)
							result = null;
						else
							result = BitmapUtils.getInstance().decodeStream(fs, width, height, request.options.config);
					}
					else {
						result = source.decode(request);
					}
					
					if(result != null) {
						Bitmap rotated = result;
						int rotation = request.options.rotation;
						
						// Only positive rotations are applied; the unrotated bitmap is recycled
						// once a new one exists.
						if(rotation > 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
							
							if(rotated != result) {
								if(!result.isRecycled())
									result.recycle();
								
							}
						}
						
						// A processor returning a new bitmap replaces the rotated one, which is
						// recycled; a null or recycled result discards the image.
						if(request.processor != null) {
							Bitmap filtered = request.processor.process(rotated, request);
							
							if(filtered != null && rotated != filtered) {
								if(rotated != null && !rotated.isRecycled())
									rotated.recycle();
								
								rotated = filtered;
							}
							
							if(filtered == null || filtered.isRecycled()) {
								rotated.recycle();
								rotated = null;
							}
						}
											
						// OPTIONS_RECYCLE_INPUT makes extractThumbnail recycle its input after
						// scaling and center-cropping to the requested size.
						if(rotated != null && !rotated.isRecycled())
							return ThumbnailUtils.extractThumbnail(rotated, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					}
				}
			}			
			finally {
				decodeLock.unlock();
			}
			
			
			return null;
		}
		
		/**
		 * The bitmap is cached even if the view is gone or reused, but shown only while the view's
		 * tag still points to this task.
		 */
		protected void deliverResult(Bitmap result) {
			if(isCancelled())
				return;
			
			if(result == null)
				return;
			
			cache.put(request.key, result); 
			
			final ImageView view = viewRef.get();
			
			if(view == null)
				return;
			
			LoadTask task = (LoadTask) view.getTag();
			
			if(task == null || task != this)
				return;
			
			view.setImageBitmap(result);
		}
	}
	
	private static class ListenerTask extends SerialTask {
		
		private final LoadListener listener;

		public ListenerTask(LoadListener listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runBackground(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			notifyFinished((Boolean) result);
		}
			
		protected Boolean runBackground(Object... params) {
			if(listener != null) {
				listener.onBackground();
				return true;
			}
			
			return false;
		}
		
		protected void notifyFinished(Boolean flag) {
			if(listener == null)
				return;
			
			listener.onStart();
		}

	}	

}
