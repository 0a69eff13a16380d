/*
 * Shows a five-tab browser where each tab is a WebView in a ViewFlipper, with two more WebViews
 * drawing a top bar and a bottom navigation strip from bundled HTML. onCreate builds everything
 * through loadInitialObjects and then installs per-view clients in setWebViewClients. Those
 * clients catch link clicks and turn special URLs from the bar pages into native actions:
 * switching tabs, going back in history, mailing, dialing or launching video. Native code updates
 * the bar pages only by injecting javascript: URLs that hide or show the 'buttonLt' element and
 * set 'pageTitle'. activePage, errorURL and errorInConnection are state shared by several clients.
 */
package com.dratavo.ajnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import java.net.URLEncoder;
import java.util.List;

public class FreeActivity extends Activity {
    
    /**
     * Child index is the tab number minus one, which selectTab relies on when flipping.
     */
    ViewFlipper flipper;
    ViewGroup view1, view2, view3, view4, view5;
    ViewGroup topBarView;
    ViewGroup bottomNavView;
    /**
     * videoView is an alias of webview4, set in loadInitialObjects, so video links opened
     * elsewhere land in the videos tab's WebView.
     */
    WebView webview1, webview2, webview3, webview4, webview5, topBarWebView, bottomNavWebView, videoView;
    /**
     * One-based tab number, matching selectTab's argument; getActiveWebView maps it to a WebView.
     */
    int activePage = 1;
    /**
     * Holds the first URL that was requested while offline, so checkWebViewConnection can load it
     * once the network returns; it has meaning only while errorInConnection is true.
     */
    String errorURL = "";
    boolean errorInConnection = false;
    /**
     * The same object as this, kept in a field so the anonymous clients and setProgressBar can
     * reach the activity by name.
     */
    final Activity activity = this;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before the next two calls, which use topBarWebView and the other views assigned
        // there.
        loadInitialObjects();
        hideStatusBar();
        // The top bar page may not have loaded yet; the top bar client's onPageFinished applies
        // the same state again once it has.
        topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
        setWebViewClients();
    }
    
    /**
     * A first Back press, not an auto-repeat, closes the activity instead of going back in web
     * history, and first sets the static flag MainActivity.canTouch; all other keys get default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Check for back key
        
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            MainActivity.canTouch = true;
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    public void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Values 1 to 4 pick the matching WebView, and any other value, for example 0 or 7, gives
     * webview5.
     */
    public WebView getActiveWebView(int theActivePage) {
        return theActivePage == 1 ? webview1 : theActivePage == 2 ? webview2 :
        theActivePage == 3 ? webview3 :
        theActivePage == 4 ? webview4 : webview5;
    }
    
    public void checkHidingOfBackButton(String theUrl) {
        topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display=''");
        if (theUrl.contains("/infos/hp.asp") || theUrl.contains("/android_asset/tab-infos.html") || theUrl.contains("/android_asset/tab-forum.html") || theUrl.contains("/android_asset/tab-videos.html") || theUrl.contains("/android_asset/tab-contact.html")) {
            Log.i("activity 2", "url = ok");
            topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
        }
    }
    
    /**
     * JavaScript is turned on before the load starts, so the first page load already runs its
     * scripts; the settings blocks in loadInitialObjects run only after these first loads have
     * started.
     */
    public void loadWebPage(WebView myWebView, String myString) {
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(myString);
    }
    
    public void loadInitialObjects() {
        flipper = findViewById(R.id.ViewFlipper01);
        view1 = findViewById(R.id.View01);
        view2 = findViewById(R.id.View02);
        view3 = findViewById(R.id.View03);
        view4 = findViewById(R.id.View04);
        view5 = findViewById(R.id.View05);
        webview1 = findViewById(R.id.webview1);
        webview2 = findViewById(R.id.webview2);
        webview3 = findViewById(R.id.webview3);
        webview4 = findViewById(R.id.webview4);
        webview5 = findViewById(R.id.webview5);
        videoView = webview4;
        
        // The four tab pages come from app assets, while tab 1 loads a remote home page.
        loadWebPage(webview2, "file:///android_asset/tab-infos.html");
        loadWebPage(webview3, "file:///android_asset/tab-forum.html");
        loadWebPage(webview4, "file:///android_asset/tab-videos.html");
        loadWebPage(webview5, "file:///android_asset/tab-contact.html");
        loadWebPage(webview1, "http://www.newsportal.example/iphoneapps/infos/hp.asp");
        topBarView = findViewById(R.id.TopBarView);
        topBarWebView = findViewById(R.id.topBar);
        loadWebPage(topBarWebView, "file:///android_asset/topBar.html");
        bottomNavView = findViewById(R.id.BottomNavView);
        bottomNavWebView = findViewById(R.id.bottomNav);
        loadWebPage(bottomNavWebView, "file:///android_asset/bottom-nav.html");
        
        
        // Every tab gets the same settings with zoom off; only webview5 also gets DOM storage.
        WebSettings webSettings = webview2.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        webSettings = webview1.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        webSettings = webview5.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        
        webSettings = webview3.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        webSettings = webview4.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        
        
        // Each of the five tabs reports load progress to the window progress bar; the two bar
        // WebViews do not.
        webview1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setProgressBar(progress);
            }
        });
        webview2.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setProgressBar(progress);
            }
        });
        webview3.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setProgressBar(progress);
            }
        });
        webview4.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setProgressBar(progress);
            }
        });
        webview5.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setProgressBar(progress);
            }
        });
        
        topBarWebView.loadUrl("javascript:document.getElementById('pageTitle').innerHTML='AJ News'");
    }
    
    /**
     * WebView progress runs from 0 to 100 and the window progress bar from 0 to 10000, hence the
     * factor; for example 45 becomes 4500. Each update sets the title to "Loading...", and only a
     * value of 100 restores the app name.
     */
    public void setProgressBar(int progress) {
        activity.setTitle("Loading...");
        activity.setProgress(progress * 100);
        if (progress == 100)
            activity.setTitle(R.string.app_name);
    }
    
    public void setWebViewClients() {
        // Each click in the navigation page is consumed by returning true, so that page never
        // navigates. A URL containing "/menuN" selects tab N, checked in order 1 to 5, so the
        // first match wins. The back button is hidden because the new tab opens at its root.
        bottomNavWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
                if (url.contains("/menu1")) {
                    selectTab(1);
                } else if (url.contains("/menu2")) {
                    selectTab(2);
                } else if (url.contains("/menu3")) {
                    selectTab(3);
                } else if (url.contains("/menu4")) {
                    selectTab(4);
                } else if (url.contains("/menu5")) {
                    selectTab(5);
                }
                return true;
            }
        });
        // Any URL containing "mailto" opens the mail chooser, and "/back" runs history.back() in
        // the active tab. Returning true in every case keeps the bar page itself in place.
        topBarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                
                if (url.indexOf("mailto") != -1) {
                    String mailtoString = formatMailTo(url);
                    callMailComposer(mailtoString);
                } else if (url.contains("/back")) {
                    getActiveWebView(activePage).loadUrl("javascript:history.back()");
                }
                
                return true;
            }
            
            // Scripts sent while the top bar page is still loading are lost, so set its first state here.
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
                view.loadUrl("javascript:document.getElementById('pageTitle').innerHTML='AJ News'");
            }
        });
        
        // YouTube links are consumed and handed to startVideoVND, and the page reloads. Every
        // other link loads in webview1 through the false return. A Dailymotion link is loaded into
        // the videos tab too, and a "/coaching" link also switches to tab 2 and calls the
        // navigation page's selectTab script so its highlight matches.
        webview1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = true;
                
                if (url.indexOf("www.youtube.com") != -1) {
                    startVideoVND(url);
                    view.reload();
                } else {
                    if (url.indexOf("dailymotion.com") != -1)
                        loadWebPage(videoView, url);
                    else if (url.indexOf("/coaching") != -1) {
                        selectTab(2);
                        bottomNavWebView.loadUrl("javascript:selectTab('tab2')");
                    }
                    checkHidingOfBackButton(url);
                    returnValue = false;
                    // Keeps input focus inside webview1 after the link is allowed to load.
                    webview1.requestFocus(View.FOCUS_DOWN);
                }

                return returnValue;
            }
        });
        
        // The first matching branch wins. "/login" clears the caches and starts MainActivity. A
        // mailto link must start with "mailto:" here, "tel:" opens the dialer without placing a
        // call, and any URL containing "market" opens through ACTION_VIEW. Only the final branch
        // lets the WebView load the link itself.
        webview2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = true;
                
                Log.i("activity video", "url = " + url);
                
                if (url.indexOf("www.youtube.com") != -1) {
                    startVideoVND(url);
                    view.reload();
                }
                
                else if(url.indexOf("/login") != -1)
                    superLogin();
                else if (url.startsWith("mailto:")) {
                    String mailtoString = formatMailTo(url);
                    callMailComposer(mailtoString);
                } else if (url.indexOf("tel:") != -1) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } else if (url.indexOf("market") != -1) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    checkHidingOfBackButton(url);
                    returnValue = false;
                }
                return returnValue;
            }
        });
        
        // Never consumes the click: the connection check and back button update run, and then the
        // link loads normally.
        webview3.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkWebViewConnection(view, url);
                checkHidingOfBackButton(url);
                return false;
            }
        });
        
        // Because videoView is this same WebView, a Dailymotion link is loaded into it directly. A
        // YouTube link goes to startVideoVND and is consumed, so the back button is not updated
        // for it.
        webview4.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkWebViewConnection(view, url);
                if (url.indexOf("dailymotion.com") != -1) {
                    loadWebPage(videoView, url);
                }
                
                if (url.indexOf("www.youtube.com") != -1) {
                    startVideoVND(url);
                    view.reload();
                    return true;
                }
                
                checkHidingOfBackButton(url);
                return false;
            }
        });
        // A link containing the site's Twitter address also sends the active tab back one history
        // step, and the link then still goes through the checks below. Only mailto and "tel:"
        // links are consumed.
        webview5.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = true;
                Log.i("url", url);
                checkWebViewConnection(view, url);
                checkHidingOfBackButton(url);
                
                if (url.indexOf("twitter.com/newsportal") != -1) {
                    getActiveWebView(activePage).loadUrl("javascript:history.back()");
                }
                if (url.startsWith("mailto:")) {
                    String mailtoString = formatMailTo(url);
                    callMailComposer(mailtoString);
                } else if (url.indexOf("tel:") != -1) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } else {
                    returnValue = false;
                }
                return returnValue;
            }
        });
        
    }
    
    /**
     * MainActivity, started by superLogin with request code 0, returns here; its result is not
     * acted on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
    
    protected static final String YOUTUBE_PLAYLIST_ID = "F30984048208809F";
    
    /**
     * Asks the package manager which activities take ACTION_VIEW for this URL, using
     * MATCH_DEFAULT_ONLY. If the list is empty, the intent is replaced by an explicit one for the
     * in-app YouTubeVideoActivity.
     */
    private void startVideoVND(String vnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vnd));
        PackageManager pm = getPackageManager();
        List < ResolveInfo > appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appList.size() == 0) {
            intent = new Intent(getApplicationContext(), YouTubeVideoActivity.class);
        }
        startActivity(intent);
    }
    
    /**
     * Flips to the tab and reloads its root page, so switching always resets the tab to its start.
     * Tab numbers 2 to 5 have their own cases, and any other value, including 1, loads the home
     * page titled "Home". activePage is updated only after the load has been started.
     */
    public void selectTab(int tab) {
        flipper.setDisplayedChild(tab - 1);
        String title;
        switch (tab) {
            case 2:
                webview2.loadUrl("file:///android_asset/tab-infos.html");
                title = "Infos";
                break;
            case 3:
                webview3.loadUrl("file:///android_asset/tab-forum.html");
                title = "Forum";
                break;
            case 4:
                webview4.loadUrl("file:///android_asset/tab-videos.html");
                title = "Videos";
                break;
            case 5:
                webview5.loadUrl("file:///android_asset/tab-contact.html");
                title = "Contact";
                break;

            default:
                webview1.loadUrl("http://www.newsportal.example/iphoneapps/infos/hp.asp");
                title = "Home";
                break;
        }
        activePage = tab;
        // The title is placed inside a single-quoted JavaScript string; the fixed titles here
        // contain no quotes.
        topBarWebView.loadUrl("javascript:document.getElementById('pageTitle').innerHTML='" + title + "'");
    }
    
    public String formatMailTo(String url) {
        return URLEncoder.encode(url)
            .replace("mailto%3A", "mailto:")
            .replace("%3F", "?")
            .replace("%26", "&")
            .replace("%3D", "=");
    }
    
    /**
     * MailTo.parse expects a string that begins with "mailto:". The parsed recipient, subject and
     * body fill an ACTION_SEND intent typed text/html, with the recipient passed as a one-element
     * array, and the chooser lets the user pick a mail app.
     */
    public void callMailComposer(String mailtoString) {
        MailTo mailTo = MailTo.parse(mailtoString);
        String mySubject = mailTo.getSubject();
        Log.i("activity email", "mySubject = " + mySubject + " body = " + mailTo.getBody());
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                                 mailTo.getTo()
                             });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
        
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
    /**
     * Clears the cache of all five tab WebViews, including disk files because of the true flag,
     * then starts MainActivity on top of this activity with request code 0.
     */
    public void superLogin() {
        webview1.clearCache(true);
        webview2.clearCache(true);
        webview3.clearCache(true);
        webview4.clearCache(true);
        webview5.clearCache(true);
        
        Intent main = new Intent(this, MainActivity.class);
        startActivityForResult(main, 0);
    }
    
    /**
     * When online and an earlier request failed, loads the remembered URL into the given WebView
     * and clears the flag. When offline, it stores only the first failing URL, skipping any URL
     * containing "reconnect", and shows error.html. For example, tapping X offline stores X; a
     * later online tap on a reconnect link then loads X.
     */
    public void checkWebViewConnection(WebView webView, String url) {
        if (isNetworkAvailable(this)) {
            if (errorInConnection) {
                webView.loadUrl(errorURL);
                errorInConnection = false;
            }
        } else {
            if (url.indexOf("reconnect") == -1 && !errorInConnection) {
                errorURL = url;
                errorInConnection = true;
            }
            Log.i("", "no connection");
            loadWebPage(webView, "file:///android_asset/error.html");
        }
    }
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connec = (ConnectivityManager)context
                                     .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without a mobile (or wifi) radio return null for that network type
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile counts only when connected, while Wi-Fi also counts while still connecting; for
        // example, Wi-Fi connecting with mobile off returns true.
        return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnectedOrConnecting());
    }
}
