/*
 * Hosts the capture and crop steps as fragments swapped into R.id.content, and serves as the
 * CropAdapter and PhotoAdapter they call back into. A camera photo or gallery pick becomes a
 * Document carrying client, barcode, batch ID and the next page number, and the crop fragment
 * receives it; onUpload then hands it to the upload manager. Settings come from intent extras
 * first and saved state second. The visible fragment, batch ID, page number and preview size are
 * saved so a recreation resumes the same step. A destroyed flag blocks fragment switches after
 * state is saved.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.barcode.DocumentUploadManager;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.DocumentUtils;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

import java.util.Date;

public class CreateDocumentActivity extends AppCompatActivity implements CropAdapter, PhotoAdapter {
	public enum CaptureMode { SINGLE, BATCH }

	/**
	 * Gallery pick requests use this code; onActivityResult turns the chosen image into a file
	 * path.
	 */
	public static final int REQUEST_GALLERY = 100;

	private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 111;

	private static final String STATE_FRAGMENT = "fragment";

	private static final String STATE_TITLE = "title";

	private static final String STATE_CLIENT = "client";

	private static final String STATE_CAPTURE_MODE = "capture_mode";

	private static final String STATE_BARCODE = "barcode";

	private static final String STATE_SQUARE_CROP = "square_crop";

	private static final String STATE_EDGE_DETECTION = "edge_detection";

	/**
	 * Saved across recreation so that all pages captured in one visit share one batch ID.
	 */
	private static final String STATE_BATCH_ID = "batch_id";

	private static final String STATE_PAGE_NUMBER = "page_number";

	private static final String STATE_LAST_PREVIEW_SIZE_WIDTH = "lastprevsizewidth";

	private static final String STATE_LAST_PREVIEW_SIZE_HEIGHT = "lastprevsizeheight";

	private String title;

	private String clientName;

	private String barcode;

	private String batchID;

	/**
	 * Starts at 1 and is incremented after each loaded image, so it always holds the number the
	 * next page will get.
	 */
	private int pageNumber = 1;

	private PhotoFragment photoFragment;

	private CropFragment cropFragment;

	private ViewState viewState;

	/**
	 * Set in onSaveInstanceState and onDestroy and cleared in onStart, onResume and
	 * onActivityResult; switchState ignores requests while it is true, because committing a
	 * fragment transaction after state is saved throws IllegalStateException.
	 */
	private boolean destroyed;

	private CaptureMode captureMode;

	private boolean doEdgeDetection;

	private int doSquareCrop;

	/**
	 * A value of 1 makes onUpload close the activity after the first upload.
	 */
	private int onlyOnePage;

	// Used for the latest preview
	private Rect lastPreviewSize;

	/**
	 * Set from the camera callback and reset to 0 for gallery picks.
	 */
	private int lastPreviewOrientation;

	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Server.getInstance().isLoggedIn()) {
			finish();
		}

		setContentView(R.layout.activity_create_document);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		Intent myIntent = getIntent();

		if (myIntent.hasExtra("title")) {
			title = myIntent.getStringExtra("title");
		} else if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TITLE)) {
			title = savedInstanceState.getString(STATE_TITLE);
		}

		// Each setting below follows the same order: intent extra first, and the saved bundle only
		// when the extra is missing.
		if (myIntent.hasExtra("capture_mode")) {
			captureMode = (CaptureMode) myIntent.getSerializableExtra("capture_mode");
		} else if (savedInstanceState != null) {
			captureMode = (CaptureMode) savedInstanceState.getSerializable(STATE_CAPTURE_MODE);
		}

		if (myIntent.hasExtra("client")) {
			clientName = myIntent.getStringExtra("client");
		} else if (savedInstanceState != null) {
			clientName = savedInstanceState.getString(STATE_CLIENT);
		}

		if (myIntent.hasExtra("barcode")) {
			barcode = myIntent.getStringExtra("barcode");
		} else if (savedInstanceState != null) {
			barcode = savedInstanceState.getString(STATE_BARCODE);
		}

		// A new batch ID is made only on a first start, from the current time in milliseconds; a
		// recreation keeps the saved one.
		if (savedInstanceState != null) {
			batchID = savedInstanceState.getString(STATE_BATCH_ID);
		} else {
			batchID = String.valueOf(new Date().getTime());
		}

		if (myIntent.hasExtra("page_number")) {
			pageNumber = myIntent.getIntExtra("page_number", 1);
		} else if (savedInstanceState != null) {
			pageNumber = savedInstanceState.getInt(STATE_PAGE_NUMBER);
		}

		if (myIntent.hasExtra("edge_detection")) {
			doEdgeDetection = myIntent.getBooleanExtra("edge_detection", true);
		} else if (savedInstanceState != null) {
			doEdgeDetection = savedInstanceState.getBoolean(STATE_EDGE_DETECTION);
		}

		if (myIntent.hasExtra("square_cropping")) {
			doSquareCrop = myIntent.getIntExtra("square_cropping", 0);
		} else if (savedInstanceState != null) {
			doSquareCrop = savedInstanceState.getInt(STATE_SQUARE_CROP);
		}
		if (myIntent.hasExtra("only_one_page")) {
			onlyOnePage = myIntent.getIntExtra("only_one_page", 0);
		} else if (savedInstanceState != null) {
			// Stored under the literal key "only_one_page" rather than a STATE constant, matching
			// onSaveInstanceState.
			onlyOnePage = savedInstanceState.getInt("only_one_page");
		}

		if (savedInstanceState != null) {
			// Restores whichever fragment was showing and sets viewState to match; the other
			// fragment field stays null until switchState creates it.
			Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT);
			if (fragment instanceof CropFragment) {
				cropFragment = (CropFragment) fragment;
				viewState = ViewState.CROP;
			} else if (fragment instanceof PhotoFragment) {
				photoFragment = (PhotoFragment) fragment;
				viewState = ViewState.CAPTURE;
			}
			if (savedInstanceState.containsKey(STATE_LAST_PREVIEW_SIZE_HEIGHT)) {
				// Only width and height are saved, so the restored rect starts at the origin: a
				// preview of (10,20,650,500) is saved as 640x480 and comes back as (0,0,640,480).
				lastPreviewSize = new Rect(0, 0, savedInstanceState.getInt(STATE_LAST_PREVIEW_SIZE_WIDTH), savedInstanceState.getInt(STATE_LAST_PREVIEW_SIZE_HEIGHT));
			}
		}

		// On a first start, or when no fragment was saved, the capture screen opens.
		if (viewState == null) {
			switchState(ViewState.CAPTURE);
		}

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		updateTitle();
		ViewHelper.hideKeyboard(findViewById(R.id.content).getWindowToken(), this);
	}

	private void updateTitle() {
		mToolbar.setTitle(title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		updateTitle();
	}

	@Override
	protected void onStart() {
		super.onStart();
		destroyed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		destroyed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_CAPTURE_MODE, captureMode);
		outState.putString(STATE_CLIENT, clientName);
		outState.putString(STATE_BATCH_ID, batchID);
		outState.putInt(STATE_PAGE_NUMBER, pageNumber);
		outState.putString(STATE_BARCODE, barcode);
		outState.putString(STATE_TITLE, title);
		outState.putInt("only_one_page", onlyOnePage);
		outState.putBoolean(STATE_EDGE_DETECTION, doEdgeDetection);
		outState.putInt(STATE_SQUARE_CROP, doSquareCrop);
		// Only the fragment that is currently shown is saved, which is what onCreate uses to
		// choose the restored step.
		if (viewState == ViewState.CAPTURE) {
			getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, photoFragment);
		} else if (viewState == ViewState.CROP) {
			getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, cropFragment);
		}
		if (lastPreviewSize != null) {
			outState.putInt(STATE_LAST_PREVIEW_SIZE_WIDTH, lastPreviewSize.width());
			outState.putInt(STATE_LAST_PREVIEW_SIZE_HEIGHT, lastPreviewSize.height());
		}
		// From here on switchState does nothing until onStart, onResume or onActivityResult clears
		// the flag.
		destroyed = true;
	}

	private void switchState(ViewState newState) {
		if (isFinishing() || destroyed) {
			return;
		}
		if (newState == ViewState.CAPTURE) {
			// Fragments are created once and reused, so returning to capture shows the same
			// instance.
			if (photoFragment == null) {
				photoFragment = new PhotoFragment();
			}
			ViewHelper.hideKeyboard(findViewById(R.id.content).getWindowToken(), this);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, photoFragment).commit();
		} else if (newState == ViewState.CROP) {
			if (cropFragment == null) {
				cropFragment = new CropFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.content, cropFragment).commit();
		}
		// viewState changes only when the switch went ahead; the early return leaves the old state
		// in place.
		viewState = newState;
		updateTitle();
	}

	private void confirmQuit() {
		TextView messageText = new TextView(this);
		messageText.setText(LanguageResourceManager.getInstance().resolve("dialog_confirmcancelimages"));
		messageText.setTextSize(18);
		messageText.setTextColor(getResources().getColor(R.color.TEXT_BLUE));
		Dialog confirmDialog = ViewHelper.createCustomDialog(messageText);
		ViewHelper.addDialogButton(confirmDialog, LanguageResourceManager.getInstance().resolve("dialog_cancel"), null);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming cancels and finishes, then deletes the crop fragment's current image
				// if it has unsaved changes; the cancel button has no listener and only closes the
				// dialog.
				setResult(RESULT_CANCELED);
				CreateDocumentActivity.this.finish();
				if (cropFragment != null && cropFragment.hasUnsavedChanges()) {
					cropFragment.deleteCurrentImageFile();
				}
			}
		};
		ViewHelper.addDialogButton(confirmDialog, LanguageResourceManager.getInstance().resolve("dialog_ok"), listener);
		confirmDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so the flag is cleared here to let onLoadImage's
		// switchState go ahead.
		destroyed = false;
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_GALLERY) {
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// The path is resolved in three steps: the MediaStore DATA column, the URI's own
				// path if the query returns null, and then DocumentUtils.getPath; if none works an
				// error toast is shown.
				Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
				String filePath = null;
				if (cursor == null) {
					filePath = selectedImageUri.getPath();
				} else {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0 && cursor.moveToFirst()) {
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				if (filePath == null) {
					// Fall back to resolving the path from the document URI
					filePath = DocumentUtils.getPath(this, selectedImageUri);
				}

				if (filePath == null) {
					Toast.makeText(CreateDocumentActivity.this, LanguageResourceManager.getInstance().resolve("error_load_file"), Toast.LENGTH_SHORT).show();
					return;
				}
				onLoadImage(filePath, null);
			} else if (resultCode != RESULT_CANCELED) {
				Toast.makeText(this, LanguageResourceManager.getInstance().resolve("error_tryagain"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Back key asks for confirmation when the crop view has unsaved changes,
	 * otherwise it cancels and closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewState == ViewState.CROP && cropFragment.hasUnsavedChanges()) {
				confirmQuit();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getClient() {
		return clientName;
	}

	@Override
	public CaptureMode getCaptureMode() {
		return captureMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			// Up is intercepted only when the crop fragment has unsaved changes; unlike the back
			// key, this does not check viewState.
			if (cropFragment != null && cropFragment.hasUnsavedChanges()) {
				confirmQuit();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCapture() {
		switchState(ViewState.CAPTURE);
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}

	private void onLoadImage(String path, Rect previewSize) {
		switchState(ViewState.CROP);
		// Batch mode builds OTHER documents and single mode ANALYSIS ones; pageNumber++ uses the
		// current number and then advances it, so the first image gets page 1 and leaves
		// pageNumber at 2.
		Document document = new DocumentUploadManager.DocumentBuilder().clientName(clientName)
				.documentType(captureMode == CaptureMode.BATCH ? Document.DocumentType.OTHER : Document.DocumentType.ANALYSIS)
				.pageNumber(pageNumber++)
				.imagePath(path)
				.batchID(batchID)
				.barcode(barcode)
				.build();
		cropFragment.onLoadDocument(document, doEdgeDetection, doSquareCrop);
		updateTitle();
	}

	@Override
	public void onPhotoTaken(String filePath, Rect previewSize, int previewOrientation) {
		// Remembers the camera preview geometry for getLastPreviewSize and
		// getLastPreviewOrientation and for saving state.
		lastPreviewSize = previewSize;
		lastPreviewOrientation = previewOrientation;
		onLoadImage(filePath, previewSize);
	}

	@Override
	public void onSelectFromGallery() {
		// Gallery images have no camera preview, so the stored preview data is cleared.
		lastPreviewSize = null;
		lastPreviewOrientation = 0;

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	public void setPageNumber(int pageNumber) {
		// Lets the crop side reset the page counter that the next loaded image will use.
		this.pageNumber = pageNumber;
		updateTitle();
	}

	@Override
	public void onUpload(Document document) {
		DocumentUploadManager.getInstance().uploadDocument(document);
		// Any loaded image has already pushed pageNumber above 1, so in one-page mode the first
		// upload closes the activity: page 1 loaded leaves pageNumber at 2, 2 > 1, and the
		// activity finishes.
		if (pageNumber > 1 && onlyOnePage == 1) {
			finish();
		}
	}

	@Override
	public Rect getLastPreviewSize() {
		return lastPreviewSize;
	}

	/**
	 * The two steps the activity switches between: the crop fragment and the photo capture
	 * fragment.
	 */
	private enum ViewState {

		CROP, CAPTURE
	}

	@Override
	public int getLastPreviewOrientation() {
		return lastPreviewOrientation;
	}
}
