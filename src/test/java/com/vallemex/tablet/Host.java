package com.vallemex.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.vallemex.common.util.NetworkUtil;

import org.robolectric.Robolectric;

/**
 * The host's part for the start and the tests: starts the stand-in server on loopback and points the
 * app at it, runs the main looper until a condition holds, and reads or draws what a screen shows.
 */
public final class Host {

    /**
     * Starts the stand-in server once per JVM, in a process of its own on a free loopback port, and
     * points the app's settings at it.
     */
    public static synchronized String startServers() throws Exception {
        String url = System.getProperty("vallemex.authServerUrl");
        if (url == null) {
            final Process server = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-DbuildDir=" + System.getProperty("buildDir", "target"),
                    "-cp", System.getProperty("java.class.path"), "stubs.server.StubServer", "0",
                    Files.createTempDirectory("stub-server").toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            url = out.readLine();
            final Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
            drain.setDaemon(true);
            drain.start();
            System.setProperty("vallemex.authServerUrl", url);
        }
        return url;
    }

    /**
     * Starts the web folders' WebDAV server (lighttpd with mod_webdav, anonymous) once per JVM on a
     * free loopback port over a temporary folder, and points the WiDisk row at it: its URL, and as
     * its network the one of the address NetworkUtil finds. Returns the server's folder.
     */
    public static synchronized File startWebFolder() throws Exception {
        String dir = System.getProperty("host.webFolder");
        if (dir == null) {
            final File root = Files.createTempDirectory("webdav").toFile();
            final int port;
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
            final File conf = new File(root.getParent(), root.getName() + ".conf");
            Files.write(conf.toPath(), ("server.modules = ( \"mod_webdav\" )\n"
                    + "server.document-root = \"" + root + "\"\nserver.bind = \"127.0.0.1\"\n"
                    + "server.port = " + port + "\nwebdav.activate = \"enable\"\n"
                    + "webdav.is-readonly = \"disable\"\n").getBytes("UTF-8"));
            final Process server = new ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", conf.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            while (true) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (!server.isAlive()) throw new IOException("lighttpd did not start", notYet);
                    Thread.sleep(20);
                }
            }
            final String ip = NetworkUtil.getIPAddress(true);
            System.setProperty("vallemex.widiskUrl", "http://127.0.0.1:" + port);
            System.setProperty("vallemex.widiskNetwork", ip.substring(0, Math.max(0, ip.lastIndexOf('.'))));
            dir = root.getPath();
            System.setProperty("host.webFolder", dir);
        }
        return new File(dir);
    }

    /**
     * Signs a new user up through SignUpActivity, which then signs in; returns the e-mail once the
     * app has started TabCloudActivity. The password is "password1".
     */
    public static String signUp() throws Exception {
        startServers();
        final String email = "user" + System.nanoTime() + "@example.com";
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.activity_signup_email_editbox)).setText(email);
        ((EditText) signUp.findViewById(R.id.activity_signup_password_editbox)).setText("password1");
        ((EditText) signUp.findViewById(R.id.activity_signup_password_confirm_editbox)).setText("password1");
        signUp.onSignupClick(null);
        waitUntil(() -> {
            final Intent next = shadowOf(signUp).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TabCloudActivity.class.getName());
        });
        return email;
    }

    /** Signs the user in through LoginActivity with the password "password1"; returns that screen. */
    public static LoginActivity signIn(String email) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_id_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pw_edittext)).setText("password1");
        login.loginUsingValleMex(null);
        return login;
    }

    /** Lets the main looper run, with the background tasks, until the condition holds (20 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews (buttons included) below the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        final List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG under the build folder. */
    public static File screenshot(Activity activity, String name) throws Exception {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        final File file = new File(System.getProperty("buildDir", "target"), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
