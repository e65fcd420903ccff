/*
 * Launches the whole app once the way a device would, mainly to produce a look at the main screen.
 * It starts TicketServer, points the stored server URL at it, and runs Act_Splash until it
 * finishes. It then builds Act_Main from the intent the splash started and pumps the looper for a
 * fixed time so the screen can fill. The decor view is drawn into a PNG, and when native drawing
 * throws, the visible texts are written to a text file instead. The path of the file written is
 * printed.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_Splash;
import com.mivanix.tickets.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import server.TicketServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app on Robolectric as its host (README): the stub server on 127.0.0.1, then the launcher Act_Splash, which
 * syncs and opens Act_Main; writes target/start/main.png, or a dump of the visible texts when the native graphics can't
 * draw, and prints where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The "port" system property picks a fixed port; without it, 0 lets the server take any
        // free one.
        TicketServer server = TicketServer.start(Integer.getInteger("port", 0));
        Context context = RuntimeEnvironment.getApplication();
        // Must come before the splash is built, since the splash reads this URL when it syncs.
        new AppPreferences(context).putString("pref_server_url", server.getBaseUrl());
        Activity splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        // Each round sleeps 25 ms of real time so request threads can answer, and advances looper
        // time by 250 ms. At most 400 rounds gives about 10 s of real time and 100 s of looper
        // time.
        for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        Activity main = Robolectric.buildActivity(Act_Main.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Forty fixed rounds (2 s real, 10 s of looper time) with no condition to wait for, giving
        // the main screen's lists time to load before it is drawn.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        File dir = new File("target/start");
        dir.mkdirs();
        View screen = main.getWindow().getDecorView();
        File out;
        try {
            // Sized from the laid-out decor view; this and the draw below can throw when native
            // graphics are unavailable, and the catch then takes over.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            out = new File(dir, "main.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            StringBuilder texts = new StringBuilder();
            dumpTexts(screen, texts);
            out = new File(dir, "main.txt");
            // Written as UTF-8 so the Persian texts survive.
            Files.write(out.toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("App started against " + server.getBaseUrl() + "; main screen written to " + out.getAbsolutePath());
        server.stop();
    }

    private static void dumpTexts(View view, StringBuilder texts) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView too, so typed field contents are dumped as well; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // Depth-first, so the texts come out in layout order, one per line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dumpTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
