/*
 * Robolectric tests that drive the game's social screens: the web promotion page opened through
 * Game.launchIGP, the native promotion list IGP, and the GLive page opened through
 * Game.launchGLLive. Each helper first builds Game with GameInstaller.sbStarted set, then calls
 * the static launch method, then builds the target activity from the intent the application
 * recorded as started, so a launch must always follow startGame. Loaded URLs, WebViewClient
 * callbacks and dialogs are read through Robolectric shadows, and the static flags
 * IGPActivity.active and GLiveMain.active are shared across tests, which is why reset clears them
 * after each one.
 */
package com.solsatra.android.ANMP.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solsatra.android.ANMP.game.installer.GameInstaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
	/**
	 * One back key-down event, reused by every test and passed to onKeyDown together with the back
	 * key code.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Runs after every test because these static flags outlive the activity objects and would
	 * otherwise carry into the next test run in the same JVM.
	 */
	@After
	public void reset() {
		GameInstaller.sbStarted = false;
		IGPActivity.active = false;
		GLiveMain.active = false;
	}

	// The installed game, as the installer leaves it: its GL view gives GameRenderer.context.
	private static ActivityController<Game> startGame() {
		// Only create() runs, so Game is neither started nor resumed;
		// comingBackToTheGameReopensTheOpenPage advances the lifecycle itself when it needs window
		// focus.
		GameInstaller.sbStarted = true;
		return Robolectric.buildActivity(Game.class).create();
	}

	/**
	 * Pops the oldest intent recorded as started on the application, so successive calls return
	 * launches in order, and null once none is left.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The launch call only records an intent; setup() then runs the activity through create, start
	 * and resume with that intent.
	 */
	private static IGPActivity openIgp(int lang) {
		startGame();
		Game.launchIGP(lang);
		return Robolectric.buildActivity(IGPActivity.class, nextStarted()).setup().get();
	}

	private static WebView igpWeb(IGPActivity igp) {
		// Takes the first child of the content frame, so this relies on IGPActivity setting its
		// WebView as the content view.
		return (WebView) ((ViewGroup) igp.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static GLiveMain openGLive(int lang) {
		startGame();
		Game.launchGLLive(lang);
		return Robolectric.buildActivity(GLiveMain.class, nextStarted()).setup().get();
	}

	@Test
	public void launchIgpShowsThePageOfTheLanguageAndBackOnItReturnsToTheGame() {
		// Language index 2 appears in the loaded URL's path and selects the loading message
		// checked below.
		IGPActivity igp = openIgp(2);
		WebView web = igpWeb(igp);
		assertEquals("http://ads.example/igp/2/", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView loads nothing, so the page-start callback is fired by hand; that
		// callback is what shows the ProgressDialog.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://ads.example/igp/2/", null);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wird geladen...", shadowOf(loading).getMessage().toString());
		assertTrue(IGPActivity.active);
		// With no back history the back key finishes the activity and clears the active flag,
		// which hands control back to Game.
		igp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(igp.isFinishing());
		assertFalse(IGPActivity.active);
	}

	@Test
	public void igpLinksGoWhereTheyBelong() {
		IGPActivity igp = openIgp(0);
		WebView web = igpWeb(igp);
		ShadowWebView page = shadowOf(web);
		WebViewClient client = page.getWebViewClient();
		// A page inside the promotion folder stays in the same WebView: shouldOverrideUrlLoading
		// returns true and loads the URL itself.
		client.onPageStarted(web, "http://ads.example/igp/game7.html", null);
		assertTrue(client.shouldOverrideUrlLoading(web, "http://ads.example/igp/game7.html"));
		assertEquals("http://ads.example/igp/game7.html", page.getLastLoadedUrl());
		// Two history entries make back possible, so the back key steps back once instead of
		// finishing.
		page.pushEntryToHistory("http://ads.example/igp/0/");
		page.pushEntryToHistory("http://ads.example/igp/game7.html");
		igp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(igp.isFinishing());
		// The redirect link leaves the app as an ACTION_VIEW intent rather than being loaded in
		// the page.
		client.shouldOverrideUrlLoading(web, "http://ads.example/redir/?from=igp&game=7");
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads.example/redir/?from=igp&game=7", browser.getDataString());
		// A non-web scheme is likewise passed out as a view intent, its data unchanged.
		client.shouldOverrideUrlLoading(web, "vnd.youtube:trailer7");
		assertEquals("vnd.youtube:trailer7", nextStarted().getDataString());
		boolean[] cancelled = {false};
		// The handler only records cancel, and the SslError is null, so the client must cancel on
		// a certificate error without reading the error.
		client.onReceivedSslError(web, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		// The exit link closes the page just as the back key does when there is no history.
		client.shouldOverrideUrlLoading(web, "http://ads.example/igp/exit?game=7");
		assertTrue(igp.isFinishing());
		assertFalse(IGPActivity.active);
	}

	@Test
	public void igpShowsThreePromotionsAndATapOpensOneInTheStore() throws Exception {
		ComponentName store = new ComponentName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// IGP reads the language and game name from its starting intent; it is built directly,
		// without Game.launchIGP.
		Intent start = new Intent().putExtra("language", 0).putExtra("game_name", "R6");
		IGP igp = Robolectric.buildActivity(IGP.class, start).setup().get();
		// IGP.view is static and holds one TextView per promotion, three here, whose text numbers
		// them from 1.
		assertEquals(3, IGP.view.getChildCount());
		assertEquals("Promotion 3", ((TextView) IGP.view.getChildAt(2)).getText().toString());
		IGP.view.getChildAt(1).performClick(); // no store app yet: nothing opens
		assertNull(nextStarted());
		// Registering the activity and a MAIN/LAUNCHER filter for it is what lets the second click
		// resolve the store.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, launcher);
		IGP.view.getChildAt(1).performClick();
		Intent opened = nextStarted();
		assertEquals(store, opened.getComponent());
		// The product path travels as a byte array extra, so it is turned back into a String; the
		// promotion at index 1 gives product number 2 in the path.
		assertEquals("PRODUCT_VIEW/0000000002/0", new String(opened.getByteArrayExtra("com.skt.skaf.COL.URI")));
		// IGP handles back on key up, unlike the other two screens, and it starts Game again
		// before finishing.
		igp.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Game.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(igp.isFinishing());
	}

	@Test
	public void launchGLiveShowsThePageSendsAMessageAndShowsInformation() {
		GLiveMain glive = openGLive(1);
		// Language 1 and the game number form the query of the first page loaded.
		assertEquals("http://live.example/social/?lang=1&game=25489", shadowOf(GLiveMain.webView).getLastLoadedUrl());
		// The hint is held as real text in the input, and a click clears it.
		assertEquals("Type a message", GLiveMain.messageInput.getText().toString());
		GLiveMain.messageInput.performClick();
		assertEquals("", GLiveMain.messageInput.getText().toString());
		// The send button is the input's second sibling; clicking it reloads the page with the
		// message appended and URL-encoded, the space becoming %20.
		GLiveMain.messageInput.setText("hi all");
		((ViewGroup) GLiveMain.messageInput.getParent()).getChildAt(1).performClick();
		assertEquals("http://live.example/social/?lang=1&game=25489&message=hi%20all",
				shadowOf(GLiveMain.webView).getLastLoadedUrl());
		// An info link is shown natively: its decoded text parameter becomes an AlertDialog
		// message instead of a page load.
		shadowOf(GLiveMain.webView).getWebViewClient().shouldOverrideUrlLoading(GLiveMain.webView,
				"http://live.example/info?text=Server%20busy");
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server busy", shadowOf(info).getMessage().toString());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal is posted to the main looper, so the looper is idled before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(info.isShowing());
		glive.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(glive.isFinishing());
		assertFalse(GLiveMain.active);
	}

	@Test
	public void friendRequestAnswersCarryTheFriendAndTheChoice() {
		openGLive(0);
		WebViewClient client = shadowOf(GLiveMain.webView).getWebViewClient();
		// The answer parameter is itself an encoded URL in which FRIEND_ID is replaced by the
		// request's id and the accept value is appended: item 0 appends 1, item 1 appends 0.
		String answer = "&answer=http%3A%2F%2Flive.example%2Ffriendanswer%3Ffriend%3DFRIEND_ID%26accept%3D";
		client.shouldOverrideUrlLoading(GLiveMain.webView, "http://live.example/friendrequest?id=ann" + answer);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("http://live.example/friendanswer?friend=ann&accept=1", shadowOf(GLiveMain.webView).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(GLiveMain.webView, "http://live.example/friendrequest?id=bob" + answer);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("http://live.example/friendanswer?friend=bob&accept=0", shadowOf(GLiveMain.webView).getLastLoadedUrl());
		// A plain page URL is loaded inside the WebView rather than handled natively.
		client.shouldOverrideUrlLoading(GLiveMain.webView, "http://live.example/social/friends");
		assertEquals("http://live.example/social/friends", shadowOf(GLiveMain.webView).getLastLoadedUrl());
	}

	@Test
	public void comingBackToTheGameReopensTheOpenPage() {
		// Game must be started, resumed and visible for windowFocusChanged to reach it.
		ActivityController<Game> game = startGame().start().resume().visible();
		Game.launchIGP(3);
		Robolectric.buildActivity(IGPActivity.class, nextStarted()).setup();
		// Regaining focus while the promotion page is open relaunches it with the language it was
		// opened in, 3 here.
		game.windowFocusChanged(true);
		Intent reopened = nextStarted();
		assertEquals(IGPActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(3, reopened.getIntExtra("language", -1));
		// The same focus event later reopens the GLive page, the one opened last.
		Game.launchGLLive(1);
		Robolectric.buildActivity(GLiveMain.class, nextStarted()).setup();
		game.windowFocusChanged(true);
		assertEquals(GLiveMain.class.getName(), nextStarted().getComponent().getClassName());
	}
}
