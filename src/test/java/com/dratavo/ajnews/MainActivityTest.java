/*
 * Tests MainActivity, the cover screen, under Robolectric. It covers registration state in the
 * "AJNews" shared preferences, the static canTouch flag that lets a touch open FreeActivity,
 * back-key handling, the offline error page, and mail and dial links. canTouch is reset before
 * every test because a static value would otherwise leak between tests. Each test calls start
 * itself, so it can seed preferences before onCreate reads them. follow, touch and pressBack drive
 * the client, a touch and the back key, and the results are read from the shadows and the
 * preferences.
 */
package com.dratavo.ajnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String REGISTER = "https://www.portal.example/iphoneapps/infos/register-android.asp";
    static final String ERROR = "file:///android_asset/error.html";
    MainActivity activity;
    WebView mainView;

    @Before
    public void reset() {
        // Tests expect touch to start out disabled, so the static flag cannot be left over from an
        // earlier test.
        MainActivity.canTouch = false;
    }

    void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        mainView = activity.findViewById(R.id.MainView);
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The regpage and splashimage keys the tests check are kept in
        // this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AJNews", 0);
    }

    boolean follow(String url) {
        return shadowOf(mainView).getWebViewClient().shouldOverrideUrlLoading(mainView, url);
    }

    void touch() {
        // A single ACTION_DOWN at (1,1) is enough to reach the activity's touch handling; no
        // ACTION_UP is sent.
        mainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Sends a full back press, down then up.
     */
    void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Unregistered start: the background is transparent (0), the splash marker reads displayed,
     * the register page is loaded and touch stays off.
     */
    @Test
    public void startUnregisteredShowsTransparentCoverAndRegisterPage() {
        start();
        assertEquals(0, shadowOf(mainView).getBackgroundColor());
        assertEquals("displayed", prefs().getString("splashimage", null));
        assertEquals(REGISTER, shadowOf(mainView).getLastLoadedUrl());
        assertFalse(MainActivity.canTouch);
    }

    /**
     * Registered start loads no page at all and enables touch.
     */
    @Test
    public void startRegisteredAllowsTouchWithoutRegisterPage() {
        prefs().edit().putString("regpage", "regdone").commit();
        start();
        assertNull(shadowOf(mainView).getLastLoadedUrl());
        assertTrue(MainActivity.canTouch);
    }

    /**
     * Following the success link stores nothing by itself; checkRegPageStatus still returns the
     * default until onPageFinished for that URL writes regdone. A later retour link turns touch
     * back on even after the flag was cleared.
     */
    @Test
    public void registrationIsStoredOnceSuccessPageFinished() {
        start();
        assertFalse(follow("https://www.portal.example/iphoneapps/infos/success.asp?id=1"));
        assertEquals("defaultvalue", activity.checkRegPageStatus());
        shadowOf(mainView).getWebViewClient().onPageFinished(mainView, "https://www.portal.example/iphoneapps/infos/success.asp?id=1");
        assertEquals("regdone", prefs().getString("regpage", null));
        MainActivity.canTouch = false;
        assertFalse(follow("https://www.portal.example/retour"));
        assertTrue(MainActivity.canTouch);
    }

    /**
     * The first touch starts FreeActivity and records free as the last activity. The second touch
     * starts nothing, so the free part opens only once.
     */
    @Test
    public void touchOpensFreePartOnceWhenRegistered() {
        prefs().edit().putString("regpage", "regdone").commit();
        start();
        touch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("free", activity.checkLastActivity());
        touch();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * While unregistered, a touch before back leaves the page as it is. After back, a touch loads
     * the register page and still starts no activity.
     */
    @Test
    public void touchAfterBackLoadsRegisterPageWhenUnregistered() {
        start();
        mainView.loadUrl("https://www.portal.example/other.asp");
        touch();
        assertEquals("https://www.portal.example/other.asp", shadowOf(mainView).getLastLoadedUrl());
        pressBack();
        touch();
        assertEquals(REGISTER, shadowOf(mainView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The first back only sets isMenuPage. The second resets the splash marker to notyetdisplayed
     * and finishes the activity.
     */
    @Test
    public void firstBackMarksMenuPageSecondLeaves() {
        start();
        pressBack();
        assertTrue(activity.isMenuPage);
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals("notyetdisplayed", prefs().getString("splashimage", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineLinkShowsErrorPageAndReconnectClearsIt() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(follow("https://www.portal.example/first.asp"));
        assertEquals(ERROR, shadowOf(mainView).getLastLoadedUrl());
        assertTrue(follow("https://www.portal.example/second.asp"));
        // Only the first failed URL is kept; the second offline link does not replace it.
        assertEquals("https://www.portal.example/first.asp", activity.errorURL);
        assertTrue(activity.errorInConnection);
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(follow("http://www.newsportal.example/reconnect"));
        assertFalse(activity.errorInConnection);
    }

    /**
     * A timeout leaves the register page in place; only ERROR_FILE_NOT_FOUND swaps in the error
     * page.
     */
    @Test
    public void onlyNotFoundErrorShowsErrorPage() {
        start();
        WebViewClient client = shadowOf(mainView).getWebViewClient();
        client.onReceivedError(mainView, WebViewClient.ERROR_TIMEOUT, "Timed out", "https://www.portal.example/a");
        assertEquals(REGISTER, shadowOf(mainView).getLastLoadedUrl());
        client.onReceivedError(mainView, WebViewClient.ERROR_FILE_NOT_FOUND, "The URL could not be found.", "https://www.portal.example/a");
        assertEquals(ERROR, shadowOf(mainView).getLastLoadedUrl());
    }

    @Test
    public void mailtoOpensChooserAndTelOpensDialer() {
        start();
        // The subject and body query values become EXTRA_SUBJECT and EXTRA_TEXT, and the address
        // goes into a one-element EXTRA_EMAIL array.
        assertTrue(follow("mailto:contact@newsportal.example?subject=Hi&body=Hello"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@newsportal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(follow("tel:+33100000000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33100000000", dial.getDataString());
        // mailto inside a query string is not a mail link; the client returns false and nothing is
        // started.
        assertFalse(follow("https://www.portal.example/share.asp?via=mailto"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * At 50 percent the title reads Loading...; at 100 it returns to the app name.
     */
    @Test
    public void titleShowsLoadingUntilPageIsComplete() {
        start();
        shadowOf(mainView).getWebChromeClient().onProgressChanged(mainView, 50);
        assertEquals("Loading...", activity.getTitle().toString());
        shadowOf(mainView).getWebChromeClient().onProgressChanged(mainView, 100);
        assertEquals("AJ News", activity.getTitle().toString());
    }
}
