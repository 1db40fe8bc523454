/*
 * Shows help pages in an embedded WebView, with four buttons that switch between a
 * locale-dependent page, the manual, the FAQ and a feedback form. onCreate reads the url argument.
 * onCreateView then configures the WebView, wires the buttons and loads a first page chosen by API
 * level and locale. Page progress appears either through ToolbarProgress or through a transparent
 * spinner dialog, chosen by AppPreferences.useToolbarProgress. HelpWebViewClient shows that
 * indicator when a page starts and hides it on finish, on error and on SSL failure, and onPause
 * hides it too.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.util.AdsHelper;
import com.alredex.common.util.ToolbarProgress;
import com.alredex.common.util.Urls;

import java.util.Locale;

public class HelpWebViewFragment extends Fragment {

	private Context context;
	private WebView webView;
	
	private final String webTag = "WEB";
	
	private String url;
	/**
	 * Created only by showLoadingDialog, which onCreateView calls only when
	 * AppPreferences.useToolbarProgress is false; every other use of the dialog sits on the false
	 * branch of that same flag.
	 */
	private Dialog loadingDialog = null;
	/**
	 * When true, plain http: links are handed to an outside viewer instead of loading here;
	 * nothing in this class sets it.
	 */
	private boolean openExternalLinks = false;
	
    /**
     * Replaces any earlier dialog so only one exists at a time; the new dialog is built but not
     * shown, because onPageStarted shows it once a load begins.
     */
    private void showLoadingDialog() {
    
    	if (loadingDialog != null){
    		loadingDialog.dismiss();
    		loadingDialog.cancel();
    		loadingDialog = null;
    	}
    	
		loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background leaves only the spinner visible.
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ProgressBar pb = new ProgressBar(context);
		loadingDialog.setContentView(pb);    	
    }
    
    
    /**
     * The url travels in the arguments bundle and is read back into the url field in onCreate.
     */
    public static Fragment newInstance(String title, String url) {
    
    	HelpWebViewFragment fragment = new HelpWebViewFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * From API 18 on, one help URL serves every language; below that, the device language picks
     * Korean, Chinese or English, with English for anything else. Example: a device set to French
     * on API 16 gets accessHelpEnUrl. It overwrites the url field, so the argument read in
     * onCreate is replaced by the time the first page loads.
     */
    private void loadLocalizedUrl(){
    
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		
    		url = Urls.nlsHelpUrl;
    		
    	} else {
    		// Only the language part is compared, so a zh_TW locale also matches Locale.CHINA,
    		// whose language is "zh".
    		String lang = getActivity().getResources().getConfiguration().locale.getLanguage();
    	
    		if (Locale.KOREA.getLanguage().equals(lang)){
    			url = Urls.accessHelpUrl;
    		} else if (Locale.CHINA.getLanguage().equals(lang)){
    			url = Urls.accessHelpCnUrl;		    		
    		} else {
    			url = Urls.accessHelpEnUrl;
    		}
        
    	}
    	
    	webView.loadUrl(url);
    }
    
    /**
     * Each button loads a fixed URL into the same WebView, except the settings button, which
     * reruns the locale choice; every such load then passes through HelpWebViewClient like any
     * other.
     */
    private void bindButtons(View v){
    
    	Button settingButton = (Button)v.findViewById(R.id.help_app_setting);
    	Button manualButton = (Button)v.findViewById(R.id.help_manual);
    	Button faqButton = (Button)v.findViewById(R.id.help_faq);
    	Button registerButton = (Button)v.findViewById(R.id.help_register);
    	settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadLocalizedUrl();				
			}
		});

    	manualButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(Urls.manualUrl);				
			}
		});

    	faqButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(Urls.faqUrl);				
			}
		});

    	registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(Urls.feedbackFormUrlAlias2);
			}
		});
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// Stored before the dialog and the client are created, because both of them use context.
    	context = getActivity();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.help_webview_fragment, container, false);

		webView = (WebView)v.findViewById(R.id.webView);
		
		// Must run before loadLocalizedUrl so the client that drives the progress indicator is
		// attached for the first load.
		configureWebView(url);
		
		bindButtons(v);
		
		// initial load is language dependent
		loadLocalizedUrl();
		
		if (AppPreferences.useToolbarProgress) {
			ToolbarProgress.attachProgressBar(getActivity());
		} else {
			showLoadingDialog();
		}
		
		AdsHelper.showAd(v);
		return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        // Runs before onCreateView, so url is set before the view exists; getArguments() is
        // non-null when the fragment comes from newInstance.
        url = getArguments().getString("url");
    }
    
    
    /**
     * Zoom gestures stay enabled while the on-screen zoom buttons are hidden, and the cache is
     * cleared on each call so help pages are fetched again.
     */
    public void configureWebView(String url){
    
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// change setting of mixedContent for LOLLIPOP+
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			@SuppressWarnings("deprecation")
			int mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
			webView.getSettings().setMixedContentMode(mixedContentMode);
		}
		
		webView.getSettings().setUseWideViewPort(true);
		
	    webView.setWebViewClient(new HelpWebViewClient());
	    
	    webView.setWebChromeClient(new WebChromeClient());

		webView.clearCache(true);
	}
    
    
 	class HelpWebViewClient extends WebViewClient {

 		@Override
 		public boolean shouldOverrideUrlLoading(WebView webview, String url) {

 			// Returning true stops the WebView from loading the URL itself. Only http: links are
 			// handed off, and only while openExternalLinks is set; https: and every other scheme
 			// load in place.
 			boolean overrideLoading = false;

 			if (openExternalLinks && url.startsWith("http:")) {
 				try {
 					Intent webIntent = new Intent(Intent.ACTION_VIEW,
 							Uri.parse(url));
 					webIntent.setDataAndType(Uri.parse(url), "text/html");
 					context.startActivity(webIntent);
 				} catch (Exception ex) {
 					ex.printStackTrace();
 					Toast.makeText(context, "Can't open web page",
 							Toast.LENGTH_SHORT).show();
 				}
 				// Set even when starting the activity fails, so a failed hand-off keeps the
 				// current page and shows a toast.
 				overrideLoading = true;

 			} else {
 				overrideLoading = false;
 			}

 			return overrideLoading;
 		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (AppPreferences.useToolbarProgress) {
				ToolbarProgress.showProgress();
			} else {
				loadingDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Any exception while hiding the indicator is printed and swallowed, so finishing a
			// page does not propagate it.
			try {
				if (AppPreferences.useToolbarProgress) {
					ToolbarProgress.hideProgress();
				} else {
					loadingDialog.dismiss();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
 		
 		@Override
 		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

 			super.onReceivedError(view, errorCode, description, failingUrl);
 			if (AppPreferences.useToolbarProgress) {
 				ToolbarProgress.hideProgress();
 			} else {
	 			// The dialog is dismissed only if it is currently showing.
	 			if (loadingDialog.isShowing()){
	 				loadingDialog.dismiss();
	 			}
 			}
 		}

 		@Override
 		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

 			if (AppPreferences.useToolbarProgress) {
 				ToolbarProgress.hideProgress();
 			} else {
	 			if (loadingDialog.isShowing()){
	 				loadingDialog.dismiss();
	 			}
 			}

			// stop loading a page whose certificate is invalid and tell the user
			handler.cancel();
			Toast.makeText(context, R.string.notification_error_ssl_cert_invalid,
					Toast.LENGTH_SHORT).show();
 		}
 	}    
 	
	@Override
	public void onPause() {

		Log.d(getClass().getSimpleName(), "onPause()");

		// Hides the indicator whenever the fragment leaves the foreground, even in the middle of a
		// load.
		if (AppPreferences.useToolbarProgress) {
			ToolbarProgress.hideProgress();
		} else {
			loadingDialog.dismiss();
		}
		
		super.onPause();
	}	 	
}
