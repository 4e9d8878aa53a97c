/*
 * Starts MainActivity under Robolectric the way a user does (the launcher, or a VIEW link given
 * with -Durl=LINK) and prints the URL its WebView loaded and whether the splash is up.
 * Run it with: mvn -q test -Dtest=Launch
 */
package com.calremex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        String url = System.getProperty("url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        System.out.println("Splash up: " + (root.getChildAt(2).getVisibility() == View.VISIBLE));
    }
}
