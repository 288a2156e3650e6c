/*
 * Lists a client's documents from the upload manager and opens the capture screen in single or
 * batch mode. Client, barcode, title and cropping options come from the launching intent or saved
 * state, and each capture request passes them on. The activity registers as an upload listener for
 * its whole lifetime, and every progress, failure or success callback redraws the list. The list
 * is rebuilt whenever the capture screen returns. In one-page mode it shows a working dialog after
 * capture and closes on the first upload result, or at once if the list is empty.
 */
package com.mibebex.ovbtools.barcode;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.barcode.crop.CreateDocumentActivity;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

public class ManageDocumentsActivity extends AppCompatActivity implements OnDocumentUploadProgressListener {
	/**
	 * Bundle keys for onSaveInstanceState, which differ from the intent extra names: for example
	 * "square_crop" here against the "square_cropping" extra, and "onlyonepage" against
	 * "only_one_page".
	 */
	private static final String STATE_CLIENT = "client";

	private static final String STATE_SQUARE_CROP = "square_crop";

	private static final String STATE_EDGE_DETECTION = "edge_detection";

	private static final String STATE_BARCODE = "barcode";

	private static final String STATE_ONEPAGE = "onlyonepage";

	private static final String STATE_TITLE = "title";

	/**
	 * Request code used by both doSingle and doBatch, so onActivityResult handles either capture
	 * mode the same way.
	 */
	private static final int REQUEST_CREATE_DOCUMENTS = 1;

	private Toolbar mToolbar;

	private String title;

	private String clientName;

	private DocumentListAdapter documentListAdapter;

	private ListView documentListView;

	private Dialog workingDialog;

	private String barcode;

	private boolean doEdgeDetection;

	/**
	 * Kept as an int and passed on unchanged as the "square_cropping" extra, with a default of 0.
	 */
	private int doSquareCrop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_documents);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// Leaves before any extra is read or the upload listener is added; the layout and toolbar
		// are already set.
		if (!Server.getInstance().isLoggedIn()) {
			finish();
			return;
		}

		Intent myIntent = getIntent();

		// The title comes from the intent extra first, then saved state, then the localized
		// default; because the intent survives recreation, the extra wins after a restore too.
		if (myIntent.hasExtra("title")) {
			title = myIntent.getStringExtra("title");
			mToolbar.setTitle(title);
		} else if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TITLE)) {
			title = savedInstanceState.getString(STATE_TITLE);
			mToolbar.setTitle(title);
		} else {
			title = LanguageResourceManager.getInstance().resolve("title_activity_manage_documents");
			mToolbar.setTitle(title);
		}

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setHomeButtonEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(true);

		clientName = myIntent.getStringExtra("client");
		// For client and barcode, the saved value is used only when the intent extra is missing or
		// null.
		if (clientName == null && savedInstanceState != null && savedInstanceState.containsKey(STATE_CLIENT)) {
			clientName = savedInstanceState.getString(STATE_CLIENT);
		}
		barcode = myIntent.getStringExtra("barcode");
		if (barcode == null && savedInstanceState != null && savedInstanceState.containsKey(STATE_BARCODE)) {
			barcode = savedInstanceState.getString(STATE_BARCODE);
		}
		// This is the only place mOnlyOnePage is read back outside doBatch, so a recreated
		// activity still knows it is waiting on a single page.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ONEPAGE)) {
			mOnlyOnePage = savedInstanceState.getInt(STATE_ONEPAGE);
		}

		// Unlike title, client and barcode, saved values override the intent here, so the intent
		// supplies only the defaults (edge detection on, square crop 0).
		doEdgeDetection = myIntent.getBooleanExtra("edge_detection", true);
		doSquareCrop = myIntent.getIntExtra("square_cropping", 0);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_EDGE_DETECTION)) {
				doEdgeDetection = savedInstanceState.getBoolean(STATE_EDGE_DETECTION);
			}
			if (savedInstanceState.containsKey(STATE_SQUARE_CROP)) {
				doSquareCrop = savedInstanceState.getInt(STATE_SQUARE_CROP);
			}
		}

		// Paired with removeProgressListener in onDestroy, so upload callbacks reach this instance
		// as long as it exists.
		DocumentUploadManager.getInstance().addProgressListener(this);

		TextView documentsText = findViewById(R.id.documents_text);
		if (myIntent.hasExtra("text")) {
			// The "text" extra is rendered as HTML; without it the text view is emptied.
			documentsText.setText(Html.fromHtml(myIntent.getStringExtra("text")));
		} else {
			documentsText.setText("");
		}
		ViewHelper.setRobotoLight(documentsText, this);

		TextView documentsClient = findViewById(R.id.documents_client);
		documentsClient.setText(clientName);

		Button newAnalysis = findViewById(R.id.documents_single);
		if (myIntent.hasExtra("left_button_text")) {
			String leftButtonText = myIntent.getStringExtra("left_button_text");
			// The literal "NOBUTTON" hides the whole button holder instead of labelling the
			// button; the click listener is still attached below.
			if (leftButtonText.equals("NOBUTTON")) {
				findViewById(R.id.documents_single_holder).setVisibility(View.GONE);
			} else {
				newAnalysis.setText(leftButtonText);
			}
		} else {
			newAnalysis.setText(LanguageResourceManager.getInstance().resolve("documents_new_analysis"));
		}
		newAnalysis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSingle();
			}
		});
		ViewHelper.setRobotoLight(newAnalysis, this);

		Button newOther = findViewById(R.id.documents_batch);
		if (myIntent.hasExtra("right_button_text")) {
			String rightButtonText = myIntent.getStringExtra("right_button_text");
			if (rightButtonText.equals("NOBUTTON")) {
				findViewById(R.id.documents_batch_holder).setVisibility(View.GONE);
			} else {
				newOther.setText(rightButtonText);
			}
		} else {
			newOther.setText(LanguageResourceManager.getInstance().resolve("documents_new_other"));
		}
		newOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBatch();
			}
		});
		ViewHelper.setRobotoLight(newOther, this);

		// When skip_upload_page is 1, batch capture opens immediately without waiting for a tap,
		// on the first start only: a recreation finds the capture screen already open.
		// The list below is still set up, so it is ready when the capture screen returns.
		int skipUploadPage = myIntent.getIntExtra("skip_upload_page", 0);
		// A null savedInstanceState marks the first start, so a rotation does not open a second
		// capture screen.
		if (skipUploadPage == 1 && savedInstanceState == null) {
			doBatch();
		}
		setupDocumentsList();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Applies the stored title again once activity setup has completed, so the toolbar shows
		// it after creation.
		mToolbar.setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DocumentUploadManager.getInstance().removeProgressListener(this);
		// After unregistering, the activity asks the upload manager to forget completed uploads.
		DocumentUploadManager.getInstance().forgetCompleted();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CLIENT, clientName);

		outState.putString(STATE_BARCODE, barcode);

		outState.putString(STATE_TITLE, title);

		// Saved so that onActivityResult after a recreation still waits for the upload and closes.
		outState.putInt(STATE_ONEPAGE, mOnlyOnePage);

		outState.putBoolean(STATE_EDGE_DETECTION, doEdgeDetection);

		outState.putInt(STATE_SQUARE_CROP, doSquareCrop);
	}

	private void doBatch() {
		 // Read again on each batch start with a default of 0; doSingle does not touch it, so it
		 // keeps its last value.
		 mOnlyOnePage = getIntent().getIntExtra("only_one_page", 0);

		Intent createDoc = new Intent(ManageDocumentsActivity.this, CreateDocumentActivity.class);
		// CaptureMode is an enum, so it travels as a Serializable and is read back with
		// getSerializableExtra.
		createDoc.putExtra("capture_mode", CreateDocumentActivity.CaptureMode.BATCH);
		createDoc.putExtra("client", clientName);
		createDoc.putExtra("barcode", barcode);
		createDoc.putExtra("edge_detection", doEdgeDetection);
		createDoc.putExtra("square_cropping", doSquareCrop);
		createDoc.putExtra("only_one_page", mOnlyOnePage);
		if(title != null) {
			createDoc.putExtra("title", title);
		}
		startActivityForResult(createDoc, REQUEST_CREATE_DOCUMENTS);
	}

	private void doSingle() {
		// Single mode sends no "only_one_page" extra, so the capture screen keeps its own default
		// of 0.
		Intent createDoc = new Intent(ManageDocumentsActivity.this, CreateDocumentActivity.class);
		createDoc.putExtra("capture_mode", CreateDocumentActivity.CaptureMode.SINGLE);
		createDoc.putExtra("client", clientName);
		createDoc.putExtra("barcode", barcode);
		createDoc.putExtra("edge_detection", doEdgeDetection);
		createDoc.putExtra("square_cropping", doSquareCrop);
		if(title != null) {
			createDoc.putExtra("title", title);
		}
		startActivityForResult(createDoc, REQUEST_CREATE_DOCUMENTS);
	}

	private int mOnlyOnePage;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Login is checked again on return, because the session may have ended while the capture
		// screen was open.
		if (!Server.getInstance().isLoggedIn()) {
			finish();
			return;
		}

		if (requestCode == REQUEST_CREATE_DOCUMENTS) {
			// Runs for any result code, including a cancel, so new documents appear in the list.
			setupDocumentsList();

			// Page now created, and uploading, return and wait until it is finished.
			if (mOnlyOnePage == 1) {
				// Example: one page captured and queued, so the list is not empty and the dialog
				// stays until onDocumentUploadSuccess or onDocumentUploadFailed closes the
				// activity; a cancel with no documents dismisses the dialog and finishes at once.
				progress();
				if (documentListAdapter == null || documentListAdapter.isEmpty()) {
					noProgress();
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// No path in this class sets RESULT_OK; leaving by back or up always reports a cancel.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void progress() {
		// Skipped while finishing, and a dialog that is already showing is kept, so at most one
		// working dialog exists.
		if (isFinishing()) {
			return;
		}
		if (workingDialog != null && workingDialog.isShowing()) {
			return;
		}
		workingDialog = ViewHelper.showWorkingDialog(this, null);
	}

	private void noProgress() {
		if (isFinishing()) {
			return;
		}
		if (workingDialog != null) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached; the reference is cleared in both branches, so the next progress() creates
			// a new dialog.
			try {
				workingDialog.dismiss();
				workingDialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				workingDialog = null;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// The toolbar up arrow behaves exactly like the back key.
		if (i == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupDocumentsList() {
		documentListView = findViewById(R.id.documents_list);
		// Each call builds a new adapter, and the callbacks below use the field, so they always
		// refresh the newest one.
		documentListAdapter = new DocumentListAdapter(this);
		documentListView.setAdapter(documentListAdapter);
		documentListView.setItemsCanFocus(false);
		documentListView.setCacheColorHint(getResources().getColor(R.color.BACKGROUND_GRAY));
		documentListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		documentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Document doc = documentListAdapter.getItem(position);
				// A tap does something only when that document's upload state is FAILURE: it
				// restarts the upload and redraws the list; taps on other states are ignored.
				if (DocumentUploadManager.getInstance().getDocumentProgress(doc.getUniqueDocumentID()).state == DocumentUploadManager.DocumentProgress.DocumentState.FAILURE) {
					DocumentUploadManager.getInstance().restart(doc.getUniqueDocumentID());
					documentListAdapter.notifyDataSetChanged();
				}
			}
		});
		// The list is filled with the upload manager's documents for the current clientName.
		for (Document doc : DocumentUploadManager.getInstance().getDocumentsForClient(clientName)) {
			documentListAdapter.add(doc);
		}
		documentListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDocumentUploadProgress(String documentUniqueID, long uploaded, long total, double percentComplete) {
		// The document ID and byte counts are ignored; every progress event redraws the whole
		// list.
		documentListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDocumentUploadFailed(String documentUniqueID, String message) {
		// The network-error toast appears only when there is no network; any other failure shows
		// only in the list.
		if (!Server.getInstance().hasNetwork(this)) {
			Toast.makeText(ManageDocumentsActivity.this, LanguageResourceManager.getInstance().resolve("error_network"), Toast.LENGTH_SHORT)
				.show();
		}
		documentListAdapter.notifyDataSetChanged();
		noProgress();
		// In one-page mode the first failure closes the activity, whichever document it came from.
		if (mOnlyOnePage == 1) {
			finish();
		}
	}

	@Override
	public void onDocumentUploadSuccess(String documentUniqueID, String message) {
		documentListAdapter.notifyDataSetChanged();
		noProgress();
		if (mOnlyOnePage == 1) {
			finish();
		}
	}
}
