/*
 * Tests IndexActivity's start screen in two states. Signed out, both buttons end up enabled and
 * tapping login starts LoginActivity. After a sign-up, the screen moves on to TabCloudActivity by
 * itself. The server is started once for the class, and each test first clears the stored auth
 * info, so it starts signed out whatever ran before.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.vallemex.tablet.logic.AuthService;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Host.startServers sets the server URL property only on its first call in the JVM; later
        // calls return the same URL.
        Host.startServers();
    }

    @Before
    public void signedOut() {
        AuthService.removeAuthInfo();
    }

    @Test
    public void startsOnIndexWithLoginAndSignupButtons() throws Exception {
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        final Button login = (Button) index.findViewById(R.id.activity_index_login);
        final Button signup = (Button) index.findViewById(R.id.activity_index_signup);
        // The login button may be enabled only after background work, so the main looper is run
        // until it is; the sign-up check relies on that wait.
        Host.waitUntil(() -> login.isEnabled());
        assertTrue(signup.isEnabled());
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedUpUserGoesOnToTheCloudTab() throws Exception {
        Host.signUp();
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Waits for any started activity, not a particular one, so a start of the wrong screen
        // fails the assertion below instead of timing out.
        Host.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
        assertEquals(TabCloudActivity.class.getName(),
                shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }
}
