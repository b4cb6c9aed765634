/*
 * Robolectric tests that drive the PongKong activity the way the game does, through static calls
 * and integer message codes, idling the main looper so the handler's work is done before anything
 * is checked. Each test deletes the database file before launch, so launch makes a fresh one,
 * while start() alone rebuilds the activity over the existing file to show what persists. find
 * walks the window's view tree to reach the help WebView and the banner, and the tests check their
 * visibility, loaded URLs, dialogs, started intents and the strings read back from the database.
 */
package com.ZenneLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PongKongTest {
	static final File DB = new File("/data/data/com.ZenneLin/databases/pongkongdata.db");

	/**
	 * Kept so a test can drive the rest of the lifecycle; start() replaces both fields with a new
	 * activity.
	 */
	ActivityController<PongKong> controller;
	PongKong activity;

	@Before
	public void launch() {
		// Removing the file first means every test begins from the database that launch creates,
		// not one left by an earlier test.
		DB.delete();
		start();
	}

	void start() {
		controller = Robolectric.buildActivity(PongKong.class).setup();
		activity = controller.get();
	}

	/** The game sends a message code; the handler runs it. */
	static void send(int code) {
		PongKong.sendJNIMessage(code);
		// Runs what the call queued on the main looper, so the checks that follow see the
		// handler's effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends View> T find(Class<T> type) {
		return find((ViewGroup) activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first in child order, testing each child before its descendants; returns null when no
	 * view matches.
	 */
	static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void launchCopiesTheDatabaseOnceAndHidesBothViews() {
		assertTrue(DB.exists());
		assertEquals("0", PongKong.getCountAppleFromDB());
		assertEquals(View.GONE, find(WebView.class).getVisibility());
		assertEquals(View.GONE, find(AdView.class).getVisibility());

		// The second start keeps the file, so reading 7 back shows launch copies only when the
		// database is missing.
		PongKong.setCountApple("7");
		start();
		assertEquals("7", PongKong.getCountAppleFromDB());
	}

	// Help pages

	@Test
	public void helpCodeShowsThePageOfTheLanguage() throws Exception {
		WebView help = find(WebView.class);
		send(PongKong.SHOW_HELP);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals("file:///android_asset/pages/ToC.html", shadowOf(help).getLastLoadedUrl());
		// open throws when the asset is absent, so this proves the loaded URL names a real page.
		activity.getAssets().open("pages/ToC.html").close();

		// The language index is added to the code, so 1 selects the pages_zh folder.
		send(PongKong.SET_LANGUAGE + 1);
		send(PongKong.SHOW_HELP);
		assertEquals("file:///android_asset/pages_zh/ToC.html", shadowOf(help).getLastLoadedUrl());
		activity.getAssets().open("pages_zh/ToC.html").close();
	}

	@Test
	@Config(qualifiers = "w1000dp-h720dp")
	public void loadedHelpPageIsScaledAndCentred() {
		WebView help = find(WebView.class);
		send(PongKong.SHOW_HELP);
		// The shadow loads nothing, so the page-finished callback that sizes the view is called by
		// hand.
		shadowOf(help).getWebViewClient().onPageFinished(help, shadowOf(help).getLastLoadedUrl());
		// The width limits the scale here: min(720 / 480, 1000 / 800) = 1.25
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) help.getLayoutParams();
		// Scaling the 800 by 480 page by 1.25 gives 1000 by 600.
		assertEquals(1000, params.width);
		assertEquals(600, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
	}

	@Test
	public void helpPageScriptClosesTheView() throws Exception {
		WebView help = find(WebView.class);
		send(PongKong.SHOW_HELP);
		Object android = shadowOf(help).getJavascriptInterface("Android");
		Method showToast = android.getClass().getMethod("showToast", String.class);
		// Without this annotation the page's script could not call the method on API 17 and later.
		assertTrue(showToast.isAnnotationPresent(JavascriptInterface.class));
		showToast.invoke(android, "close");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, help.getVisibility());
	}

	// The game's other calls

	@Test
	public void bannerCodesShowAndHideIt() {
		AdView banner = find(AdView.class);
		send(PongKong.SHOW_AdMob);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A code the handler ignores leaves the banner as it was.
		send(PongKong.SHOW_BANNER); // not handled
		assertEquals(View.VISIBLE, banner.getVisibility());
		send(PongKong.HIDE_AdMob);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void registerAlertCallsTheGameOrCloses() {
		send(PongKong.SHOW_ALERT);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please register as a member to buy apples.", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());

		send(PongKong.SHOW_ALERT);
		alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void goToURLOpensABrowser() {
		// The intent is only recorded by Robolectric, so no browser runs.
		PongKong.goToURL("http://localhost/help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/help", started.getDataString());
	}

	@Test
	public void appVersionIsTheManifestsVersionName() {
		assertEquals("1.0", PongKong.getAppVersion());
	}

	@Test
	public void closeEmptiesTheCacheAndClosesTheDatabase() throws Exception {
		File folder = new File(activity.getCacheDir(), "pages");
		folder.mkdirs();
		File file = new File(folder, "page.tmp");
		file.createNewFile();
		// Sent without idling, so the show message is still pending when the activity is
		// destroyed; the banner still ends hidden.
		PongKong.sendJNIMessage(PongKong.SHOW_AdMob);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertTrue(folder.isDirectory());
		assertEquals(View.GONE, find(AdView.class).getVisibility());
		// Queries on a closed SQLite database throw IllegalStateException.
		assertThrows(IllegalStateException.class, PongKong::getCountAppleFromDB);
	}

	// Stored data

	@Test
	public void languageIsStoredAndReadBack() {
		PongKong.setCurrentLanguage("1");
		start();
		assertEquals("1", PongKong.getCurrentLanguageFromDB());
		send(PongKong.SHOW_HELP);
		assertEquals("file:///android_asset/pages_zh/ToC.html", shadowOf(find(WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void userInfoWritesFiveFieldsOnlyWithSizeFive() {
		// Size 5 writes every field; reads come back as 1: then each field followed by a colon.
		PongKong.setUserInfo("zen:3:120:zen@localhost:1", 5);
		assertEquals("1:zen:3:120:zen@localhost:1:", PongKong.getUserInfoFromDB());
		// Size 3 writes only the first three fields, so the email and last flag stay from the call
		// before.
		PongKong.setUserInfo("lin:4:200:other@localhost:0", 3);
		assertEquals("1:lin:4:200:zen@localhost:1:", PongKong.getUserInfoFromDB());
	}

	@Test
	public void gameInfoKeepsItsFieldOrder() {
		StringBuilder fields = new StringBuilder();
		// Builds f0: through f24:, twenty-five fields.
		for (int i = 0; i < 25; i++) fields.append("f").append(i).append(":");
		PongKong.setGameInfo(fields.toString());
		assertEquals("1:" + fields, PongKong.getGameInfoFromDB());
	}

	@Test
	public void rankingRowsGoByTheirId() {
		// Five-field rows given with ids 5 down to 1 come back ordered 1 up to 5.
		PongKong.setRankingInfo("5:e:1:10:5:4:d:2:20:4:3:c:3:30:3:2:b:4:40:2:1:a:5:50:1");
		assertEquals("1:a:5:50:1:2:b:4:40:2:3:c:3:30:3:4:d:2:20:4:5:e:1:10:5:",
				PongKong.getRankingInfoFromDB());
	}

	@Test
	public void applesAreStored() {
		PongKong.setCountApple("12");
		assertEquals("12", PongKong.getCountAppleFromDB());
	}

	@Test
	public void gameSQLRunsAsGiven() {
		// The count starts at 0 from launch, so adding 5 reads back as 5.
		PongKong.execSQL("update infoPKApple set countApple = countApple + 5");
		assertEquals("5", PongKong.getCountAppleFromDB());
	}
}
