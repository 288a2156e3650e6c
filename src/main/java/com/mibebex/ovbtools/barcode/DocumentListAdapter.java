/*
 * Adapter that draws each Document as a row showing its upload state, read from
 * DocumentUploadManager by unique document ID, and its thumbnail from DocumentThumbnailCache. When
 * a thumbnail is not cached, the document is queued in the cache with this adapter as listener.
 * The load callback calls notifyDataSetChanged, and the redraw finds the bitmap in the cache. Rows
 * in PROGRESS or FAILURE are styled as clickable, and PENDING and SUCCESS rows are greyed out.
 */
package com.mibebex.ovbtools.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.barcode.DocumentThumbnailCache.OnDocumentThumbnailLoadedListener;
import com.mibebex.ovbtools.barcode.DocumentUploadManager.DocumentProgress;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import java.text.DecimalFormat;

import junit.framework.Assert;

public class DocumentListAdapter extends ArrayAdapter<Document> implements OnDocumentThumbnailLoadedListener {

	public DocumentListAdapter(Context context) {		
		super(context, 0);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every branch below sets both progress bars, the colours and
		// the background again, or a row would keep another document's look.
		View v;
		if(convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.listelem_document, null);
		} else {
			v = convertView;
		}
		TextView txt = (TextView) v.findViewById(R.id.document_name);
		
		Document d = getItem(position);
		
		DocumentProgress progress = DocumentUploadManager.getInstance().getDocumentProgress(d.getUniqueDocumentID());
		Assert.assertNotNull(progress);
		
		boolean clickable = true;	
		
		TextView size = (TextView) v.findViewById(R.id.document_progressmb);
		// Sizes in MB with up to two decimals, e.g. 1572864 of 3145728 bytes gives "1.5 MB / 3
		// MB". The decimal separator follows the default locale. A total of 0 or less leaves the
		// field empty.
		if(progress.totalBytes > 0) {
			DecimalFormat format = new DecimalFormat("##.##");
			size.setText(
					String.format("%s MB / %s MB", 
					format.format(progress.progressBytes / 1024.0 / 1024.0), 
					format.format(progress.totalBytes / 1024.0 / 1024.0)));
		} else {
			size.setText("");
		}
		
		if(progress.state == DocumentProgress.DocumentState.PROGRESS) {
			txt.setText(LanguageResourceManager.getInstance().resolve("documents_uploadprogress"));
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.document_progress);
			progressBar.setVisibility(View.VISIBLE);
			v.findViewById(R.id.document_progress_fail).setVisibility(View.GONE);
			// The progress value is scaled by 100 to fit the bar's range, so 0.42 shows as 42.
			progressBar.setProgress((int) (progress.progress * 100D));			
		} else if(progress.state == DocumentProgress.DocumentState.FAILURE) {
			// A failure message from the upload is shown if one exists, otherwise the generic
			// translated failure text.
			if(progress.documentUploadedText != null && progress.documentUploadedText.length() > 0) {
				txt.setText(progress.documentUploadedText);							
			} else {
				txt.setText(LanguageResourceManager.getInstance().resolve("documents_uploadfailed"));
			}
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.document_progress_fail);
			progressBar.setVisibility(View.VISIBLE);
			v.findViewById(R.id.document_progress).setVisibility(View.GONE);
			progressBar.setProgress(0);
		} else {
			if(progress.state == DocumentProgress.DocumentState.PENDING) {
				txt.setText(LanguageResourceManager.getInstance().resolve("documents_uploadprogress"));
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.document_progress);
				progressBar.setVisibility(View.VISIBLE);
				v.findViewById(R.id.document_progress_fail).setVisibility(View.GONE);
				progressBar.setProgress(0);
			} else if(progress.state == DocumentProgress.DocumentState.SUCCESS) {
				txt.setText(progress.documentUploadedText);
				v.findViewById(R.id.document_progress_fail).setVisibility(View.GONE);
				v.findViewById(R.id.document_progress).setVisibility(View.GONE);
			}
			// Pending and finished uploads are styled as not clickable.
			clickable = false;
		}
		
		if(clickable) {
			txt.setTextColor(getContext().getResources().getColor(R.color.TEXT_BLUE));
			size.setTextColor(getContext().getResources().getColor(R.color.TEXT_BLUE));
			v.setBackgroundResource(R.drawable.item_selector);
		} else {
			txt.setTextColor(getContext().getResources().getColor(R.color.TEXT_INACTIVE));
			size.setTextColor(getContext().getResources().getColor(R.color.TEXT_INACTIVE));
			v.setBackgroundResource(android.R.color.transparent);
		}
		
		ImageView img = (ImageView) v.findViewById(R.id.document_icon);
		Bitmap b = DocumentThumbnailCache.getInstance().getThumbnail(d.getUniqueDocumentID());
		// A missing thumbnail is queued only if it is not already loading, so repeated redraws
		// don't queue duplicate jobs. The image is cleared so a recycled row doesn't show another
		// document's thumbnail.
		if(b == null) {
			if(!DocumentThumbnailCache.getInstance().isLoading(d.getUniqueDocumentID())) {
				DocumentThumbnailCache.getInstance().add(d, this);
			} 
			img.setImageBitmap(null);
		} else {						
			img.setImageBitmap(b);
		}
		
		return v;
	}

	@Override
	public void onDocumentThumbnailLoaded(String uniqueID, Bitmap bitmap) {
		// Only requests a redraw. getView then reads the bitmap from the cache, which stores it
		// right after this callback returns.
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing, so repeated failure reports from add during getView trigger no further
	 * redraws.
	 */
	@Override
	public void onDocumentThumbnailLoadFailed(String uniqueID) {
		
	}
}
