/*
 * Exercises FreeActivity under Robolectric by calling its WebView clients directly and checking
 * what each tab, the bottom bar and the top bar load, and which intents get started. A fresh
 * activity is built before every test. follow feeds a URL to shouldOverrideUrlLoading, lastUrl
 * reads back what a WebView loaded and nextStarted pops the started-intent queue. setNetwork fakes
 * the connection state so that the error-page and reconnect paths can be reached. The assertions
 * fix the routing: true means FreeActivity handled the link itself, false means the WebView loads
 * it, and some links start other activities.
 */
package com.dratavo.ajnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeActivityTest {
    /**
     * Expected first page of the home tab; the other four tabs load bundled pages under ASSETS.
     */
    static final String HOME = "http://www.newsportal.example/iphoneapps/infos/hp.asp";
    static final String ASSETS = "file:///android_asset/";
    static final String YOUTUBE = "http://www.youtube.com/watch?v=newsportal";
    static final String DAILYMOTION = "http://www.dailymotion.com/newsportal";
    /**
     * Script the top bar receives when its back button must be hidden; the same script with an
     * empty display value shows the button again.
     */
    static final String HIDE_BACK = "javascript:document.getElementById('buttonLt').style.display='none'";
    /**
     * Script a tab receives when the top bar's back link or a twitter link is followed.
     */
    static final String HISTORY_BACK = "javascript:history.back()";
    /**
     * Rebuilt before every test, so the flipper position and error state never carry over from one
     * test to the next.
     */
    FreeActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(FreeActivity.class);
    }

    /**
     * The shadow records javascript: URLs like any other load, so a script injected into a bar
     * counts as that bar's last URL.
     */
    static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Calls the client as the WebView would when a link is tapped. True means FreeActivity
     * consumed the URL, false means the WebView loads it itself.
     */
    static boolean follow(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Each call removes one intent from the shadow's queue, and it returns null once nothing is
     * left.
     */
    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Puts the mobile network in the given state and removes the wifi entry, so a lookup by
     * network type finds no wifi and finds mobile up or down.
     */
    void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(mobile).setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /**
     * Right after creation, every tab page, the bottom bar and the hide-back script must already
     * be loaded, and the window title must be set.
     */
    @Test
    public void startLoadsFiveTabsAndBars() {
        assertEquals(HOME, lastUrl(activity.webview1));
        assertEquals(ASSETS + "tab-infos.html", lastUrl(activity.webview2));
        assertEquals(ASSETS + "tab-forum.html", lastUrl(activity.webview3));
        assertEquals(ASSETS + "tab-videos.html", lastUrl(activity.webview4));
        assertEquals(ASSETS + "tab-contact.html", lastUrl(activity.webview5));
        assertEquals(ASSETS + "bottom-nav.html", lastUrl(activity.bottomNavWebView));
        assertEquals(HIDE_BACK, lastUrl(activity.topBarWebView));
        assertEquals("AJ News", activity.getTitle().toString());
    }

    @Test
    public void bottomNavFlipsReloadsAndTitlesEachTab() {
        WebView[] tabs = {activity.webview1, activity.webview2, activity.webview3, activity.webview4, activity.webview5};
        String[] pages = {HOME, ASSETS + "tab-infos.html", ASSETS + "tab-forum.html", ASSETS + "tab-videos.html", ASSETS + "tab-contact.html"};
        String[] titles = {"Home", "Infos", "Forum", "Videos", "Contact"};
        // Goes from menu5 down to menu1 so that each link changes the displayed child. menuN
        // selects child N-1, for example menu3 selects child 2, the forum tab.
        for (int tab = 5; tab >= 1; tab--) {
            // Moving the tab elsewhere first proves that the menu link reloads the tab's start
            // page instead of leaving it on the current one.
            tabs[tab - 1].loadUrl("http://www.newsportal.example/elsewhere");
            assertTrue(follow(activity.bottomNavWebView, "http://www.newsportal.example/menu" + tab));
            assertEquals(tab - 1, activity.flipper.getDisplayedChild());
            assertEquals(pages[tab - 1], lastUrl(tabs[tab - 1]));
            // Each switch writes that tab's name into the top bar's pageTitle element.
            assertEquals("javascript:document.getElementById('pageTitle').innerHTML='" + titles[tab - 1] + "'",
                    lastUrl(activity.topBarWebView));
        }
    }

    /**
     * menu3 selects the forum tab, so the top bar's back link must run history.back on webview3.
     */
    @Test
    public void topBarGoesBackMailsAndShowsBackButtonOffFirstPages() {
        follow(activity.bottomNavWebView, "http://www.newsportal.example/menu3");
        assertTrue(follow(activity.topBarWebView, "http://www.newsportal.example/back"));
        assertEquals(HISTORY_BACK, lastUrl(activity.webview3));
        // A mailto link from the top bar is wrapped in a chooser; the ACTION_SEND intent is read
        // back from EXTRA_INTENT.
        assertTrue(follow(activity.topBarWebView, "mailto:contact@newsportal.example?subject=News&body=Hello"));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@newsportal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A forum page other than the tab's first page is left to the WebView but shows the back
        // button. Returning to the tab's asset page hides the button again.
        assertFalse(follow(activity.webview3, "http://www.newsportal.example/forum/"));
        assertEquals("javascript:document.getElementById('buttonLt').style.display=''", lastUrl(activity.topBarWebView));
        follow(activity.webview3, ASSETS + "tab-forum.html");
        assertEquals(HIDE_BACK, lastUrl(activity.topBarWebView));
    }

    /**
     * With no app resolving the YouTube link, the in-app player starts and the home tab reloads
     * once. Once a default handler is registered for that VIEW intent, the same link goes to that
     * handler instead.
     */
    @Test
    public void homeTabOpensVideosAndCoaching() {
        assertTrue(follow(activity.webview1, YOUTUBE));
        assertEquals(YouTubeVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, shadowOf(activity.webview1).getReloadInvocations());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.video";
        app.activityInfo.name = "Player";
        app.isDefault = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE)), app);
        follow(activity.webview1, YOUTUBE);
        assertEquals(YOUTUBE, nextStarted().getDataString());
        // A Dailymotion link followed from home is not consumed, but it is loaded into the videos
        // tab.
        assertFalse(follow(activity.webview1, DAILYMOTION));
        assertEquals(DAILYMOTION, lastUrl(activity.webview4));
        // The coaching link switches the flipper to child 1 and tells the bottom bar to highlight
        // tab2.
        follow(activity.webview1, "http://www.newsportal.example/coaching");
        assertEquals(1, activity.flipper.getDisplayedChild());
        assertEquals("javascript:selectTab('tab2')", lastUrl(activity.bottomNavWebView));
    }

    @Test
    public void youTubeVideoActivityShowsPlaylist() {
        follow(activity.webview1, YOUTUBE);
        // The intent FreeActivity started is handed to a built YouTubeVideoActivity; the first
        // child of its content view is the player WebView.
        YouTubeVideoActivity video = Robolectric.buildActivity(YouTubeVideoActivity.class, nextStarted()).setup().get();
        WebView player = (WebView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(lastUrl(player).contains(FreeActivity.YOUTUBE_PLAYLIST_ID));
    }

    /**
     * A login link clears the cache of all five tabs before MainActivity is started.
     */
    @Test
    public void infosTabLogsInDialsAndOpensMarket() {
        assertTrue(follow(activity.webview2, "http://www.newsportal.example/login"));
        for (WebView tab : new WebView[] {activity.webview1, activity.webview2, activity.webview3, activity.webview4, activity.webview5})
            assertTrue(shadowOf(tab).wasClearCacheCalled());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(follow(activity.webview2, "tel:+33100000000"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        // A market link is forwarded as ACTION_VIEW with the same URI.
        assertTrue(follow(activity.webview2, "market://details?id=com.dratavo.ajnews"));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dratavo.ajnews", market.getDataString());
        // A URL that only has mailto in its query is not treated as a mail link and stays in the
        // WebView.
        assertFalse(follow(activity.webview2, "http://www.newsportal.example/share.asp?via=mailto"));
    }

    /**
     * While offline, a videos-tab link is replaced by the bundled error page. Back online,
     * Dailymotion loads in place and YouTube opens the player.
     */
    @Test
    public void videosTabHandlesOfflineAndVideoLinks() {
        setNetwork(false);
        follow(activity.webview4, "http://www.newsportal.example/videos/1");
        assertEquals(ASSETS + "error.html", lastUrl(activity.webview4));
        setNetwork(true);
        assertFalse(follow(activity.webview4, DAILYMOTION));
        assertEquals(DAILYMOTION, lastUrl(activity.webview4));
        assertTrue(follow(activity.webview4, YOUTUBE));
        assertEquals(YouTubeVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * A twitter link is not consumed but sends the contact tab back in its history. Mail and tel
     * links start a chooser and a dialer.
     */
    @Test
    public void contactTabSendsTwitterBackMailsAndDials() {
        follow(activity.bottomNavWebView, "http://www.newsportal.example/menu5");
        assertFalse(follow(activity.webview5, "http://twitter.com/newsportal"));
        assertEquals(HISTORY_BACK, lastUrl(activity.webview5));
        assertTrue(follow(activity.webview5, "mailto:contact@newsportal.example?subject=Contact&body=Hello"));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertTrue(follow(activity.webview5, "tel:+33100000000"));
        assertEquals("tel:+33100000000", nextStarted().getDataString());
        assertFalse(follow(activity.webview5, "http://www.newsportal.example/share.asp?via=mailto"));
    }

    /**
     * The second failed link does not overwrite the first, so the reconnect link reloads forum/1
     * and clears errorInConnection.
     */
    @Test
    public void offlineKeepsFirstFailedUrlAndReloadsItOnline() {
        setNetwork(false);
        follow(activity.webview3, "http://www.newsportal.example/forum/1");
        follow(activity.webview3, "http://www.newsportal.example/forum/2");
        assertEquals(ASSETS + "error.html", lastUrl(activity.webview3));
        setNetwork(true);
        follow(activity.webview3, "http://www.newsportal.example/reconnect");
        assertEquals("http://www.newsportal.example/forum/1", lastUrl(activity.webview3));
        assertFalse(activity.errorInConnection);
    }

    @Test
    public void backKeyLetsCoverOpenFreePartAgain() {
        // The flag is set false first so that the test can see the back key turn it on again.
        MainActivity.canTouch = false;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(MainActivity.canTouch);
        assertTrue(activity.isFinishing());
    }
}
