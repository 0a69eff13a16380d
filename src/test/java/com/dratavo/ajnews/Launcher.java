/*
 * Resolves the app's MAIN/LAUNCHER entry through the package manager, as a home screen would, and
 * builds that activity with the same intent. It then prints the class that started, its title and
 * the last URL loaded into the MainView WebView. Nothing is asserted, so the test fails only if
 * resolution or startup throws.
 */
package com.dratavo.ajnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app as the phone's launcher does, with Robolectric as the phone, and prints what the cover shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // setPackage limits resolution to this app's own launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // If no activity resolves, info is null and this line throws.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView mainView = activity.findViewById(R.id.MainView);
        System.out.println("Started " + info.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("MainView loaded: " + shadowOf(mainView).getLastLoadedUrl());
    }
}
