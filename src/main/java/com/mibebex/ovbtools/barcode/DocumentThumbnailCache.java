/*
 * Process-wide singleton that loads document thumbnails in the background and keeps them in a
 * memory-limited LRU cache keyed by unique document ID. add queues a job, schedule starts an
 * AsyncTask for the head of the queue, and onPostExecute removes that job, notifies its listener,
 * caches the bitmap or records the failure, then schedules the next. Failed IDs are remembered, so
 * later add calls report failure at once without reloading. createInstance must run before
 * getInstance, which returns null until then.
 */
package com.mibebex.ovbtools.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.collection.LruCache;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.ImageHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DocumentThumbnailCache {
	/**
	 * Pairs a document to load with the listener to notify when it finishes; the listener may be
	 * null.
	 */
	private static class DocumentJob {
		private Document document;
		private OnDocumentThumbnailLoadedListener listener;
	}
	
	private LruCache<String, Bitmap> thumbnailCache;
	private LinkedList<DocumentJob> documentQueue;
	private Context context;
	private static DocumentThumbnailCache instance;
	private Map<String, Document> failedDocuments;
	
	public interface OnDocumentThumbnailLoadedListener {
		void onDocumentThumbnailLoaded(String uniqueID, Bitmap bitmap);
		void onDocumentThumbnailLoadFailed(String uniqueID);
	}
	
	private DocumentThumbnailCache(Context context) {
		documentQueue = new LinkedList<DocumentJob>();
		failedDocuments = new HashMap<String, Document>();
		this.context = context;
		
		//Cache up to 1/8 of the maximum heap size
	    final int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 8L);
		// The budget is in bytes because sizeOf returns bytes: a 64 MB heap gives 8 MB, and a
		// 100×100 ARGB_8888 bitmap (400 row bytes) counts as 40000.
		thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	public static DocumentThumbnailCache getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call creates the instance; the context of later calls is ignored.
	 */
	public static void createInstance(Context context) {
		if(DocumentThumbnailCache.instance == null) {
			DocumentThumbnailCache.instance = new DocumentThumbnailCache(context);
		}
	}
	
	private void schedule() {
		if(documentQueue.size() == 0) {
			return;
		}
		// The job is peeked, not removed, so it stays in the queue while loading and isLoading
		// reports it.
		final DocumentJob job = documentQueue.peek();		
		
		new AsyncTask<Void, Void, Bitmap>() {						
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Scaled to the thumbnail_size dimension on both sides. A null result counts as a
				// failure.
				return ImageHelper.loadImage(
						job.document.imagePath,
						context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size),
						context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size));
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(bitmap == null) {
					//failed
					if(job.listener != null) {
						job.listener.onDocumentThumbnailLoadFailed(job.document.getUniqueDocumentID());
					}
					failedDocuments.put(job.document.getUniqueDocumentID(), job.document);
					
					//Drop the failed job so the remaining ones still get loaded
					documentQueue.poll();
					schedule();
				} else {
					// Removed before the listener runs, so isLoading is already false for this ID
					// during the callback.
					documentQueue.poll();
					if(job.listener != null) {
						job.listener.onDocumentThumbnailLoaded(job.document.getUniqueDocumentID(), bitmap);
					}
					thumbnailCache.put(job.document.getUniqueDocumentID(), bitmap);
					
					schedule();
				} 				
			}
		}.execute();
	}
	
	/**
	 * An ID that failed before is reported to the listener at once and not queued again.
	 */
	public void add(Document document, OnDocumentThumbnailLoadedListener listener) {
		if(isFailed(document.getUniqueDocumentID())) {
			if(listener != null) {
				listener.onDocumentThumbnailLoadFailed(document.getUniqueDocumentID());
			}
		} else {
			DocumentJob job = new DocumentJob();
			job.document = document;
			job.listener = listener;			
			documentQueue.add(job);
			schedule();
		}
	}
	
	/**
	 * Only evicts the cached bitmap. A failed ID stays marked as failed.
	 */
	public void remove(String uniqueID) {
		thumbnailCache.remove(uniqueID);
	}
	
	/**
	 * Linear scan of the queue, including the job currently being loaded.
	 */
	public boolean isLoading(String uniqueID) {
		for(DocumentJob job : documentQueue) {
			if(job.document.getUniqueDocumentID().equals(uniqueID)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isFailed(String uniqueID) {
		return failedDocuments.containsKey(uniqueID);
	}

	/**
	 * Null if the ID was never loaded, failed, was removed or was evicted by the LRU limit.
	 */
	public Bitmap getThumbnail(String uniqueID) {
		return thumbnailCache.get(uniqueID);
	}
}
