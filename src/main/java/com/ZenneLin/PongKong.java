/*
 * Hosts the game's native Cocos2d-x activity and lays two Android views over it: a transparent
 * help web page and an ad banner, both hidden until asked for. Static methods post integer codes
 * to one static Handler, which shows or hides these views, shows an alert or records the language.
 * Other static methods forward reads and writes to a shared database helper. The static handler,
 * dbHelper and me are set only in onCreate, so every static method needs the activity to have been
 * created first. onDestroy tears them down in a set order.
 */
package com.ZenneLin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PongKong extends Cocos2dxActivity{
	public static final int SHOW_HELP = 10;
	public static final int CLOSE_HELP = 11;
	public static final int SHOW_AdMob = 12;
	public static final int HIDE_AdMob = 13;
	public static final int SHOW_BANNER = 14;
	public static final int HIDE_BANNER = 15;
	public static final int SHOW_ALERT = 16;
	public static final int SET_LANGUAGE = 90;
	
	private WebView helpView;
	private static PongKongDBHelper dbHelper;
	public static Handler handler;
	private AdView mAdView;
	private static Activity me = null;
	private int mLanguage;
	/**
	 * Smaller of heightPixels/480 and widthPixels/800, so an 800x480 layout scaled by it fits the
	 * screen both ways; it sets the help page's size and zoom and the banner offsets.
	 */
	private double scScale;
	
	final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	final int SHOW_ADMOB = 1;
	final int HIDE_ADMOB = 0;
	
	static {
		System.loadLibrary("game");
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so static methods such as goToURL and getAppVersion can reach an activity.
		me = this;
		mLanguage = 0;
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 1280x720 screen this gives 720/480 = 1.5, and since 1280/800 = 1.6 is larger, 1.5
        // is kept.
        scScale = dm.heightPixels/480.0;
        if (scScale>(dm.widthPixels/800.0)) scScale = dm.widthPixels/800.0;
        
        // Created here on the UI thread, so handled messages run there; code on other threads,
        // such as the help page's script bridge, changes views only by posting codes.
        handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any code from SET_LANGUAGE up is a language index offset by SET_LANGUAGE, so 91 sets
			// mLanguage to 1. All other message codes must therefore stay below SET_LANGUAGE.
			if (msg.what >= SET_LANGUAGE) {
				mLanguage = msg.what - SET_LANGUAGE;
			}
			else {
				if (msg.what == SHOW_HELP) {
					viewHelp();
				}
				else if (msg.what == CLOSE_HELP) {
					closeHelp();
				}
				else if (msg.what == SHOW_AdMob) {
					viewAdMob();
				}
				else if (msg.what == HIDE_AdMob) {
					closeAdMob();
				}
				else if (msg.what == SHOW_ALERT) {
					ShowStandardAlert();
				}
			}
		}
	};
	
	// Both views must exist before any show or close code is handled, since the handler calls
	// straight into helpView and mAdView.
	initHelp();   		
	initAdMob();
	dbHelper = new PongKongDBHelper(this);
	// createDatabase must run before openDatabase so the file exists when it is opened.
	try {
		dbHelper.createDatabase(); 
		dbHelper.openDatabase();
	} catch (IOException ioe) { }
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initHelp() {
		helpView = new WebView(this); 
        helpView.getSettings().setJavaScriptEnabled(true); 
        helpView.setFocusable(false);
        helpView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Script on the page can call Android.showToast, which posts CLOSE_HELP so the view is
        // hidden on the UI thread.
        helpView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        // Zoom in percent: a scScale of 1.5 gives 150.
        helpView.setInitialScale((int)(scScale*100));
        
        helpView.setWebViewClient(new myWebClient()); 
        
        // Starts hidden and unfocusable so the game view keeps input until SHOW_HELP arrives.
        closeHelp();
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        
        RelativeLayout mlayout = new RelativeLayout(this);
        mlayout.setLayoutParams(params);
        mlayout.addView(helpView);
        addContentView(mlayout, params);
		
	}
	
	public void initAdMob() {
		mAdView = new AdView(this, AdSize.BANNER, ADMOB_PUBLISHER_ID);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // At scScale 1.5 these are -(int)180.5 = -180 and -(int)288.5 = -288, offsets from the
        // centred position that grow with the screen.
        final int marLeft = -(int) ((120)*scScale + 0.5f);
        final int marBottom = -(int) ((192)*scScale + 0.5f);
        params.gravity = Gravity.CENTER;
        params.setMargins(marLeft, 0, 0, marBottom);
        
        FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(params);
        framelayout.addView(mAdView);
        addContentView(framelayout, params);
        
    	// The banner starts hidden, and no ad is requested until viewAdMob runs.
    	closeAdMob();
	}

	public class myWebClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			// The cast holds because initHelp places helpView inside a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			
			if (view == helpView)
			{
				// Sizes the page to the 800x480 design area times scScale, for example 1200x720 at
				// 1.5, centred in its layout.
				params.height = (int)(480*scScale);
				params.width = (int)(800*scScale);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				view.setLayoutParams(params);
			}
		}
	}
	
	public void viewHelp() {
		helpView.setVisibility(View.VISIBLE);
		// Language 1 selects the pages_zh copy; any other value, including the default 0, uses
		// pages.
		if (mLanguage == 1) helpView.loadUrl("file:///android_asset/pages_zh/ToC.html");
		else helpView.loadUrl("file:///android_asset/pages/ToC.html");
	}
	
	public void closeHelp() {
    	helpView.setFocusable(false);
    	helpView.setVisibility(View.GONE);
	}
	
	public void viewAdMob() {
		mAdView.setVisibility(View.VISIBLE);
		// A new request is built on every show, so each show loads a fresh ad.
		AdRequest request = new AdRequest();
		
		mAdView.loadAd(request);
	}
	
	public void closeAdMob() {
    	mAdView.setVisibility(View.GONE);
	}
	
	private boolean detectOpenGLES20() {
	    ActivityManager am =
	        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo info = am.getDeviceConfigurationInfo();

	    return (info.reqGlEsVersion >= 0x20000
	        || Build.FINGERPRINT.startsWith("generic"));
	}
	
	/**
	 * Recursively empties the given directory, or the app cache directory when given null. Files
	 * are deleted but subdirectories themselves remain. Any exception ends the walk silently.
	 */
	private void clearApplicationCache(File dir) {
		if (dir == null) dir = getCacheDir(); 
		if (dir != null) {
			File[] children = dir.listFiles();
			try {
				for (int i = 0; i < children.length; i++)
					if (children[i].isDirectory())
						clearApplicationCache(children[i]);
					else children[i].delete();
			}
			catch(Exception e){}
		}
	}
	
    @Override
    public void onDestroy() {
    	 // Views are destroyed and the database is closed before queued messages are dropped;
    	 // removing them keeps a pending code from reaching destroyed views.
    	 if(helpView!=null) helpView.destroy();
    	 if(mAdView!=null) mAdView.destroy();
    	 
    	 dbHelper.close();
    	 
    	 handler.removeCallbacksAndMessages(null);
    	 
    	 super.onDestroy();
    	 
    	 // Runs after super.onDestroy and wipes files under the cache directory.
    	 clearApplicationCache(null);
    }
	
	native private void nativeGoRegisterScene();
	
	/**
	 * Any code may be posted: 90 and up sets the language, a known code below that selects an
	 * action, and other codes are ignored.
	 */
	public static void sendJNIMessage(int param) {
		Message msg = new Message();
        msg.what = param;
        handler.sendMessage(msg);
	}
	
	public static void JavaJniTestFunc(int what) {};
	
	/**
	 * These getters return the colon-terminated strings built by PongKongDBHelper and need the
	 * database that onCreate opened.
	 */
	public static String getUserInfoFromDB() {
		return dbHelper.getUserInfo();
	}
	public static String getGameInfoFromDB() {
		return dbHelper.getGameInfo();
	}
	public static String getRankingInfoFromDB() {
		return dbHelper.getRankingPlayer();
	}
	public static String getCurrentLanguageFromDB() {
		String strCurrentLanguage = dbHelper.getCurrentLanguage();
		Message msg = new Message();
        // The stored value must be a decimal integer; "1" becomes 91, which the handler turns into
        // mLanguage 1.
        msg.what = Integer.parseInt(strCurrentLanguage) + SET_LANGUAGE;
        handler.sendMessage(msg);
		// Returns the stored string as read; mLanguage changes later, when the handler runs.
		return strCurrentLanguage;
	}
	
	public static String getCountAppleFromDB() {
		return dbHelper.getCountApple();
	}
	
	public static void setUserInfo(String strInfo, int size) {
		dbHelper.setUserInfo(strInfo, size);
	}
	public static void setGameInfo(String strInfo) {
		dbHelper.setGameInfo(strInfo);
	}
	public static void setRankingInfo(String strInfo) {
		dbHelper.setRankingInfo(strInfo);
	}
	/**
	 * Updates mLanguage through the handler and stores the value so getCurrentLanguageFromDB
	 * restores it; strInfo must parse as an integer.
	 */
	public static void setCurrentLanguage(String strInfo) {
		Message msg = new Message();
        msg.what = Integer.parseInt(strInfo) + SET_LANGUAGE;
        handler.sendMessage(msg);
		dbHelper.setCurrentLanguage(strInfo);
	}
	
	public static void setCountApple(String strInfo) {
		dbHelper.setCountApple(strInfo);
	}
	
	public static void execSQL(String strSQL) {
		dbHelper.execSQL(strSQL);
	}

	public static void goToURL(String url) {
		Uri uri = Uri.parse(url);
		Intent it  = new Intent(Intent.ACTION_VIEW,uri);
		// Opens whatever app handles the URI's scheme and relies on me having been set in
		// onCreate.
		me.startActivity(it);
	}
	
	public static String getAppVersion(){
		String strVersion = "";
		try {
			strVersion = me.getPackageManager().getPackageInfo(me.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Empty string if the package lookup fails.
		return strVersion;
	}
	
	
	// Asks the user to register before buying apples
	public void ShowStandardAlert() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please register as a member to buy apples.");
		builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Hands control to native code to open the registration scene; Cancel only closes
				// the dialog.
				nativeGoRegisterScene();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
	    });
		builder.show();
	}
}
