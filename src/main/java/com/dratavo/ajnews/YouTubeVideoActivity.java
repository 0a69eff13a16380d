package com.dratavo.ajnews;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/* plays the app's YouTube playlist when no installed app handles YouTube links */
public class YouTubeVideoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView videoView = new WebView(this);
        videoView.getSettings().setJavaScriptEnabled(true);
        setContentView(videoView);
        videoView.loadUrl("https://www.youtube.com/embed/videoseries?list=PL" + FreeActivity.YOUTUBE_PLAYLIST_ID);
    }
}
