package com.dratavo.ajnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;


public class MainActivity extends Activity {
	final Activity activity = this;
	WebView mainView;	
	boolean startFreePart = false;
	boolean startAccountPart = false;
	boolean splashPageDone = false; /* used to display splash screen only once */
	boolean isMenuPage = false; /* used to take an android back action if menu page displayed inside webview */
	boolean regPage;
	String errorURL = ""; /* used to store last URL that generated an error */
	static boolean canTouch = false; /* used to verify that the touch is not used many times */
	
	boolean errorInConnection = false; /* used to verify is there was a receipted error */
	boolean displayreg = false; /* used to verify if we need to display register page after menu page */
	
	protected boolean _active = true;
    protected int _splashTime = 5000; // time to display the splash screen in ms
	
    public static boolean isNetworkAvailable(Context context) { 
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        // With no active network there is no NetworkInfo, so this counts as offline.
        if (connectivity.getActiveNetworkInfo() == null) {
        	return false;
        }
        // isConnectedOrConnecting already covers isConnected, so a network that is still
        // connecting counts as available.
        if (connectivity.getActiveNetworkInfo().isConnected()
        		|| connectivity.getActiveNetworkInfo().isConnectedOrConnecting())
        		{ return true; } 
        else 
        	{return false; }

      }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 Fabric.with(this, new Crashlytics());
	        // Window features must be requested before setContentView, or Android throws.
	        getWindow().requestFeature(Window.FEATURE_PROGRESS);
	        setContentView(R.layout.cover);
	        checkSplashDisplay(); // check if splash screen has been displayed previously
	        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set portrait mode only.
	                
	        mainView = findViewById(R.id.MainView);
	        // Fully transparent, so the layout behind the WebView shows through.
	        mainView.setBackgroundColor(Color.TRANSPARENT);
	       	
	        hideStatusBar(); // hide status bar, we want the most place available for our pages
	        
	        WebSettings webSettings = mainView.getSettings();

	        webSettings.setSavePassword(true);
	        webSettings.setSaveFormData(true);
	        webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false); // we don't support zoom
		
	              mainView.setWebChromeClient(new WebChromeClient() {
			
	            	  /* manage the loading progress bar on top of the android screen */
	            	  public void onProgressChanged(WebView view, int progress) {
	                    setProgressBar(progress);
	                	}
	   		});

	       	
	        /* 
	         * Manage the touch event on the screen.       
	         */
	        
	        mainView.setOnTouchListener(new View.OnTouchListener() {
	        	
	            @Override
	            public boolean onTouch(View v, MotionEvent e) {
	            	
	            	
	        		// A touch opens FreeActivity only once registration is stored as done and a
	        		// page has set canTouch. canTouch is cleared so repeated touches do not start
	        		// it again. canTouch is static, so every instance shares it.
	        		if (checkRegPageStatus().equalsIgnoreCase("regdone")) {
	            		if(canTouch){
	            			callActivity(2); 
	            			startFreePart = false;
	            			toNewActivity(2);
	            			
	            			canTouch = false;
	            		}
	            	} else if (checkRegPageStatus().equalsIgnoreCase("defaultvalue") || checkRegPageStatus().equalsIgnoreCase("notyetdone")) {
	            		
	            		if (displayreg) {
	            			mainView.clearCache(true);
	            			mainView.loadUrl("https://www.portal.example/iphoneapps/infos/register-android.asp");
	            			displayreg = false;
	            		}
	            	}
	            
		            // Returning false lets the WebView still handle the touch itself.
		            return false;
	            }
	        });
	         
       mainView.setWebViewClient(new WebViewClient() {
        	
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// Returning true keeps the WebView from loading the URL. That happens when offline
            	// (the error page is loaded instead) and for reconnect, mailto and tel links.
            	// Returning false lets the WebView load the page.
            	boolean returnValue = true;
            	Log.i("activity", "url = " + url);
        		// Matching is by substring anywhere in the URL, so the first branch whose text
        		// appears wins. Only a "mailto:" URL goes to the mail composer.
        		if (!checkWebViewConnection()) {
        			// Only the first URL that failed while offline is kept. errorInConnection
        			// stays set until a "/reconnect" URL arrives while online.
        			if (url.indexOf("reconnect") == -1
        					&& !errorInConnection)
        			{
        				errorURL = url;
        				errorInConnection = true;
        			}
        		} else {
            		// The page is still loaded here. onPageFinished then stores the registration
            		// as done.
            		if (url.indexOf("success.asp") != -1) {
            			mainView.clearCache(true);
            			canTouch = true;
            			returnValue = false;
            		} else if (url.indexOf("/retour") != -1) {
            				canTouch = true;
			            	returnValue = false;
            		} else if (url.indexOf("/reconnect") != -1) {
	        			if (errorURL.indexOf("account") != -1) {
	        				/* I need to call account part */
	        			}
	        			errorInConnection = false;
            		} else if (url.startsWith("mailto:")) {
										/* handle e-mail from an adapted e-mail composer */
            				String mailtoString = formatMailTo(url);
            				callMailComposer(mailtoString);
            			} else if (url.indexOf("tel:") != -1) {
            				/* handle phone call from the user */
            			    Uri uri = Uri.parse(url);
            			    Intent it = new Intent(Intent.ACTION_DIAL, uri);
            			    startActivity(it);
            			} else {
            				returnValue = false;
            			}
            	}
            		return returnValue;

			}
        	/* manage possible error in the app, like receiving an html error. launch an error page and display it */
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Log.e(description, ""+errorCode);
        		// Only this exact description text switches to the local error page.
        		if (description.contentEquals("The URL could not be found."))
        					mainView.loadUrl("file:///android_asset/error.html");
        		Log.e(description, failingUrl);
        	}
    		
    		// The registration status is only persisted after success.asp has fully loaded.
    		public void onPageFinished(WebView view, String url) { 
    			if (url.indexOf("success.asp") != -1) {
        			mainView.clearCache(true);
        			canTouch = true;
        			regPageDisplayed(1); /* we changed the status of the registration */
        		}
    		}
           });

          startSplashThread();
	
}
	
	/* this function will display the free part of the website */
		public void callActivity(int activityNo) {
			
			if (activityNo == 2){
				Intent free = new Intent(getApplicationContext(), FreeActivity.class);
				startActivityForResult(free,0);
			}
			
		}
	
		public void setProgressBar(int progress)
    	{
		activity.setTitle("Loading...");
    	// The WebChromeClient reports 0 to 100, while the window progress bar uses 0 to 10000. For
    	// example, 50 becomes 5000.
    	activity.setProgress(progress * 100);
    	
    	if(progress == 100)
    		activity.setTitle(R.string.app_name);
    	}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			Log.i("activity", "onKeyDown");
			// If registration is not done, the next touch loads the register page.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& (checkRegPageStatus().equalsIgnoreCase("defaultvalue") || checkRegPageStatus().equalsIgnoreCase("notyetdone")))		
				{
					displayreg = true;
				}
			// The first back press that is not a key repeat is consumed and only marks the menu
			// page. The next one goes to the default handling and resets the splash flag. Other
			// keys always take the default path.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
					&& !isMenuPage)
			{ isMenuPage = true; // get the right status for us.
			} else {	
					if (isMenuPage)
							splashPageDisplay(false);
					
					return super.onKeyDown(keyCode, event);
					}
			return true;
		}
		

	     @Override 
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	 // Only a RESULT_OK result from the started activity triggers this.
	    	 if(resultCode == Activity.RESULT_OK){
	    		 	 System.gc();
	         }
	     }
	     
	    public void hideStatusBar(){
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
       
	    public void toNewActivity(int activity) {
	    	/* generic function to store that we have been in a free or in the menu page */
			
	    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (activity == 1) {
	    		editor.putString("activity", "free");
	    	} else {
	    		editor.putString("activity", "free");
	    	}
	    	// commit writes synchronously before returning.
	    	editor.commit();
	    }
	    
	    public void regPageDisplayed(int activity) {
	    		/* we need to save the information tha we have already displayed the registration page */
		    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
		    	SharedPreferences.Editor editor = settings.edit();
		    	if (activity == 1) {
		    		editor.putString("regpage", "regdone");
		    	} else {
		    		editor.putString("regpage", "notyetdone");
		    	}
		    	editor.commit();
		    }
	    
	    public String checkRegPageStatus() {
	    	/* generic function to check if we have already registered in the app */
	    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
	    	// "defaultvalue" means nothing was ever stored, and callers treat it like
	    	// "notyetdone".
	    	return settings.getString("regpage", "defaultvalue");
	    }
		
	    public String checkLastActivity() {
	    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
	    	return settings.getString("activity", "defaultvalue");
	    }
	    
	    public void splashPageDisplay(boolean done) {
			/* set the value to know that we shall not display the splash page anymore */
	    	
	    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (done) {
	    		editor.putString("splashimage", "displayed");
	    	} else {
	    		editor.putString("splashimage", "notyetdisplayed");
	    	}
	    	editor.commit();
	    }
	    
	    public void displayRegPage(){
	    	
	    	if(checkRegPageStatus().equals("defaultvalue") || checkRegPageStatus().equals("notyetdone")){
	    			mainView.loadUrl("https://www.portal.example/iphoneapps/infos/register-android.asp");
	    	} else {
	    		if (checkRegPageStatus().equalsIgnoreCase("regdone"))
	    			canTouch = true;
	    	}
	    }
	    
	    public void checkSplashDisplay() {
	    	/* get status of the splash page : already displayed or not ? */
	    	SharedPreferences settings = getSharedPreferences("AJNews", MODE_PRIVATE);
	    	String state = settings.getString("splashimage", "defaultvalue");
	    	// Any other value, including a missing key, means the splash has not been shown.
	    	if (state.equals("displayed"))
	    		splashPageDone = true;
	    	else
	    		splashPageDone = false;
	    }
	    
	    public void startSplashThread() {
	     	
	    mainView.clearCache(true);
	    	
    	// The splash is marked as shown before choosing between the register page and enabling
    	// touch.
    	splashPageDisplay(true);
    	displayRegPage();
	
	    }
	    
	    public boolean checkWebViewConnection() {
				/* check if we have internet connection. If not, display error page */
	    		boolean isConnected = true;
	    		
				// This check has a side effect: when offline it also loads the local error page.
				if (isNetworkAvailable(getApplicationContext())) {
					isConnected = true;
				} else {
        				mainView.loadUrl("file:///android_asset/error.html");
        				isConnected = false;        	
				}
	    	return isConnected;
	    }

	    public String formatMailTo(String url) {
	    
	    	/* format the url. Used when getting an mailto request and encode it to the correct final email format */
	    	
	    	String modifiedMailTo = URLEncoder.encode(url);
	    	modifiedMailTo = modifiedMailTo.replace("mailto%3A","mailto:");
	    	modifiedMailTo = modifiedMailTo.replace("%3F","?");
	    	modifiedMailTo = modifiedMailTo.replace("%26","&");
			modifiedMailTo = modifiedMailTo.replace("%3D","=");
	        

	    	
		return modifiedMailTo;
	    }
	    
		public void callMailComposer(String mailtoString) {
	    	
	        // The recipient is passed as a single-element array because EXTRA_EMAIL expects a
	        // String array.
	        MailTo mt = MailTo.parse(mailtoString);
	    	String mySubject = mt.getSubject();
	    	
	    	Log.i("activity email", "mySubject = " + mySubject + " body = " + mt.getBody());
	    	
		    Intent emailIntent = new Intent(Intent.ACTION_SEND);

		    emailIntent.setType("text/html");
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
		    										new String[]{mt.getTo()});
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,mySubject);
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
		    
		    MainActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    	
	    }
	    
}
