package com.mivanix.tickets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Custom.MyService;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.TicketServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stub server on a free port of 127.0.0.1, the app pointed at it, and the sync run as Act_Main
 * starts it (Robolectric records started services without running them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected TicketServer server;
    protected Context context;
    protected AppPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Act_Main keeps its last tab in a static field, which outlives one test's activities.
        Act_Main.currentTab = 1;
        server = TicketServer.start(0);
        context = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(context);
        prefs.putString("pref_server_url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs Custom.MyService as the host would and waits for its sync. */
    protected void sync() throws Exception {
        Robolectric.buildService(MyService.class, new Intent(context, MyService.class)).create().startCommand(0, 1);
        assertTrue(MyService.awaitSync(20000));
        idle();
    }

    /** Logs in through the server and stores the login, as LoginDialog does. */
    protected void login(String user, String password) throws Exception {
        prefs.putString("pref_info_login", ApiRequest.request(ApiUrls.loginUrl(), ApiUrls.loginParams(user, password)));
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Lets the main looper run until the condition holds (requests answer on their own threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    protected static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps the list's row at position, as a finger would (RecyclerItemClickListener reads touches). */
    protected static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** True when a visible TextView under root shows text containing the given part. */
    protected static boolean shows(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }
}
