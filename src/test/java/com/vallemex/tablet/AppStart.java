package com.vallemex.tablet;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README): the stand-in server and the web folders' WebDAV server on
 * loopback, then TabletApplication and the launcher IndexActivity as Android creates them; prints
 * what the screen shows and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + Host.startServers());
        System.out.println("web folder: " + Host.startWebFolder() + " at " + System.getProperty("vallemex.widiskUrl"));
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Host.waitUntil(() -> index.findViewById(R.id.activity_index_login).isEnabled());
        System.out.println("screen " + index.getClass().getSimpleName() + ": "
                + Host.visibleTexts(index.getWindow().getDecorView()));
        System.out.println("picture: " + Host.screenshot(index, "start"));
    }
}
