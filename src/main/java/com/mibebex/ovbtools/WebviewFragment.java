/*
 * Shows web pages in an embedded WebView, adding the device's Android ID to every URL and, when
 * asked, posting the logged-in user's credentials from Server. A loadUrl call made before the view
 * exists is stored and replayed in onCreateView. The WebViewClient callbacks keep the shared state
 * (lastGoodUrl, errorShowing, errorUrl, isLoading), replace failed loads with an inline error page
 * and mark pages to skip. getBackIndex reads that state to choose where back navigation lands.
 * Links DownloadManager accepts are downloaded with the session cookie, and other link decisions
 * go to the hosting WebviewManager activity.
 */
package com.mibebex.ovbtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mibebex.ovbtools.tools.DownloadManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

public class WebviewFragment extends Fragment {

	private WebView webView;
	/**
	 * isLoading is set from onPageStarted to the next finish or error, errorShowing while the
	 * inline error page is shown, and errorUrl holds the URL that failed. lastGoodUrl is the last
	 * http(s) page that finished without failing.
	 */
	private boolean isLoading = false;
	private boolean errorShowing;
	private String errorUrl, lastGoodUrl;
	private CookieManager cookies;
	private WebviewManager manager;
	/**
	 * A load requested before onCreateView has created the WebView, replayed once the view exists.
	 */
	private String originalUrl;
	private boolean originalNeedsAuth;
	private DownloadManager downloadManager;
	/**
	 * Back steps still owed on pre-ICS devices, where each finished or failed page issues one more
	 * goBack.
	 */
	private int goBackCount = 0;
	/**
	 * Used as a set: URLs getBackIndex passes over. Entries are never removed.
	 */
	private Map<String, Boolean> urlsToBeSkippedWhenGoingBack = new HashMap<String, Boolean>();
	

	public WebviewManager getManager() {
		return manager;
	}

	public void setManager(WebviewManager manager) {
		this.manager = manager;
	}
	
	public void loadUrl(String url, boolean needsAuth) {
		if(webView != null) {
			originalUrl = null;
			String authString = null;
			if(needsAuth && Server.getInstance().isLoggedIn()) {
				// Posted as a form body, so the login stays out of the URL, the history and server logs
				authString = String.format("user=%s&password=%s", 
						URLEncoder.encode(Server.getInstance().getCurrentUser()), 
						URLEncoder.encode(Server.getInstance().getCurrentPassword()));
			}			

			//android_id einhängen
			String id = URLEncoder.encode(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
			if(url.contains("?")) {
				url = String.format("%s&android_id=%s", url, id);
			} else {
				url = String.format("%s?android_id=%s", url, id);
			}

			if(authString != null) {
				webView.postUrl(url, authString.getBytes());
			} else {
				webView.loadUrl(url);
			}
		} else {
			// No WebView yet, so the request is kept for onCreateView to replay.
			originalUrl = url;
			originalNeedsAuth = needsAuth;
		}
		// Runs on both paths, so a new request also cancels a pending pre-ICS back sequence and
		// clears any error state.
		errorShowing = false;
		errorUrl = null;
		goBackCount = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebView) view.findViewById(R.id.web_webview);

		// Runs before restoreState, so the cache and history clearing inside it does not wipe
		// restored history.
		initWebView();
		cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		
		// A pending load comes after restoreState, so it replaces whatever page was restored.
		if(originalUrl != null) {
			loadUrl(originalUrl, originalNeedsAuth);
		}
			
		return view;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hosting activity must implement WebviewManager, or this cast throws
		// ClassCastException.
		manager = (WebviewManager) getActivity();
		downloadManager = new DownloadManager(manager, getActivity());
		if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
		
	/**
	 * Returns the history index back navigation should land on, or null if there is none. If an
	 * error page is showing or a load is running, the target is the last good page itself.
	 * Otherwise it is the first entry below it that is not skipped. Example: history [A, B],
	 * current 1, lastGoodUrl B, idle: i=1 matches B but nothing failed, so triedLast is set and
	 * i=0 returns 0. With [A, B, error] and errorShowing, i=1 returns 1.
	 */
	private Integer getBackIndex() {
		//Find URL in the back-forward list that is not the error-URL
		WebBackForwardList backForwardList = webView.copyBackForwardList();
		if(backForwardList == null) {
			return null;
		}
		boolean triedLast = false;
		for(int i = backForwardList.getCurrentIndex(); i >= 0; i--) {
			WebHistoryItem item = backForwardList.getItemAtIndex(i);
			if(item != null) {
				String url = item.getUrl();
				// Skipped entries can neither be the target nor set triedLast.
				if(urlsToBeSkippedWhenGoingBack.containsKey(url)) {
					continue;
				}
				if((url.equals(lastGoodUrl) && (errorShowing || isLoading))
						|| triedLast) {
					return i;
				}

				if(url.equals(lastGoodUrl)) {
					triedLast = true;
				}
			}
		}
		return null;
	}
	
    /**
     * Back is only possible when getBackIndex finds a target, so a single-page history gives
     * false.
     */
    public boolean canGoBack() {
    	return getBackIndex() != null;
    }
    
    public void goBack() {
    	// Forces the target page to be fetched again. onPageFinished switches back to
    	// LOAD_DEFAULT.
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	
    	Integer backIndex = getBackIndex();
    	Assert.assertNotNull(backIndex);

    	WebBackForwardList backForwardList = webView.copyBackForwardList();
		// Negative step count, e.g. target 0 from current index 2 gives -2.
		int steps = backIndex - backForwardList.getCurrentIndex();
    	
		// Before ICS the steps are taken one at a time: goBackCount becomes 2, one goBack runs
		// now, and onPageFinished or onReceivedError sends the rest.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if((goBackCount = -steps) > 0) {
				webView.goBack();
				goBackCount--;	
			}
    	} else {
    		webView.goBackOrForward(steps);    		
    	}
		
		errorShowing = false;
		errorUrl = null;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	private String getSessionCookie(String url) {
		String cookie = cookies.getCookie(url);
		if(cookie == null) {
			return "";
		} else {
			if(!cookie.toLowerCase(Locale.ROOT).contains("sessid")) {
				if(url.startsWith("https://")) {
					cookie = cookies.getCookie(url.replace("https://", "http://"));
				} else if(url.startsWith("http://")) {
					cookie = cookies.getCookie(url.replace("http://", "https://"));
				}
			}
		}
		return cookie;
	}
	
	private void initWebView() {
		webView.getSettings().setBuiltInZoomControls(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}
		webView.getSettings().setSupportZoom(true); 
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		// Each new view starts with an empty cache and back list, so entries from an earlier page
		// cannot become back targets.
		webView.clearCache(true);
		webView.clearHistory();
				
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself, so a downloadable
				// link is only downloaded.
				if(downloadManager.canDownloadUrl(url)) {
					downloadManager.downloadUrl(url, getSessionCookie(url));
					return true;					
				} else {
					//Let WebviewManager handle urls in the app
					return manager.shouldOverrideUrl(url);					
				}
            }
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				noProgress();
				
				// During a pre-ICS multi-step back, a failing middle page is stepped over instead
				// of showing the error page.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && goBackCount > 0) {
					webView.goBack();
					goBackCount--;		
				} else {
					String error = String.format("<html><h3 align=\"center\" style=\"margin-top: 20px\">%s</h1></html>",
							LanguageResourceManager.getInstance().resolve("error_404"));
					errorShowing = true;
					// Kept so onPageFinished for the failing URL does not record it as
					// lastGoodUrl.
					errorUrl = failingUrl;
					webView.loadDataWithBaseURL(null, error, "text/html", "UTF-8", null);
				}	
	        }
			
			// Always resends, so form posts, including authenticated loadUrl posts, are repeated
			// on reload or back without asking the user.
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				resend.sendToTarget();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);				
				progress();
				
				// When a page whose URL contains "deletelastfrombackhistory" starts, the page
				// shown before it is removed as a back target.
				if(url.contains("deletelastfrombackhistory") && !url.equals(lastGoodUrl)) {
					//Do not go back to the page before this URL
					urlsToBeSkippedWhenGoingBack.put(lastGoodUrl, true);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				noProgress();
								
				// Only http or https pages that did not fail count as good, so the inline error
				// page and about:blank never do.
				if(!url.equals(errorUrl) && url.startsWith("http")) {
					lastGoodUrl = url;
					errorShowing = false;			
				}

				// Continues a pre-ICS back sequence set up in goBack, one step per finished page.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && goBackCount > 0) {
					webView.goBack();
					goBackCount--;
				}
				
				CookieSyncManager.getInstance().sync();	
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
		});
		
		// Server-sent downloads (e.g. by Content-Disposition) take this path rather than
		// shouldOverrideUrlLoading.
		webView.setDownloadListener(new DownloadListener() {			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {				
				Log.d("web", String.format("download: %s", url));
				
				if(!downloadManager.canDownloadUrl(url)) {
					return;
				}

				// A false result from downloadUrl shows a toast with the resolved "error_no_app"
				// text followed by the URL.
				if(!downloadManager.downloadUrl(url, getSessionCookie(url))) {
					Toast.makeText(getActivity(), LanguageResourceManager.getInstance().resolve("error_no_app") + url, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			        new AlertDialog.Builder(getActivity())
			            .setTitle("Javascript")
			            .setMessage(message)
			            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                  dialog.dismiss();
			                }
			              })
			            .create()
			            .show();

			        // Confirms at once so page JavaScript continues while the dialog is still
			        // open. Returning true stops the WebView from showing its own dialog.
			        result.confirm();
			        return true;
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
	}
	
	/**
	 * progress and noProgress tell the manager about load start and end and keep isLoading in step
	 * for getBackIndex.
	 */
	private void progress() {
		manager.loading();
		isLoading = true;
	}
	
	private void noProgress() {
		manager.loaded();
		isLoading = false;
		// Moves input focus into the WebView after each load finishes or fails.
		webView.requestFocus(View.FOCUS_DOWN);
	}
	
	/**
	 * Replacing the page with about:blank stops whatever the current page runs. The null check
	 * allows calls before the view exists.
	 */
	public void cancelPlays() {
		if(webView != null) {
			webView.loadUrl("about:blank");
		}
	}
	
	public void refreshAfterDocumentUpload() {
		Log.d("web", "refreshAfterDocumentUpload");
		// The try/catch lets this run harmlessly on pages that define no
		// refreshAfterDocumentUpload function.
		webView.loadUrl("javascript:try{refreshAfterDocumentUpload();}catch(exception){}");
	}
}
