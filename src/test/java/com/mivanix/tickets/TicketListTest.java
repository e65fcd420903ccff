/*
 * Checks the main screen's ticket and search lists against the test server. Each test stores its
 * filters in prefs, builds Act_Main through launch, and drives the lists with real touch events,
 * so paging and pull-to-refresh run through the views' own handlers. Outages are made by stopping
 * the server; a restarted server needs its new base URL written to pref_server_url. settle pumps
 * the main looper with short sleeps, so late network answers land before a test asserts that
 * nothing changed. SwipeRefreshLayout's private listeners are reached by reflection, because its
 * refresh animation never ends under Robolectric.
 */
package com.mivanix.tickets;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivanix.tickets.Act.Act_Filter_Cat;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_Select_State;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.TicketServer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ticket lists of the main screen: the tickets tab with its state and category filters, and search. */
public class TicketListTest extends AppTestBase {
    /**
     * Kept so MainScreenTest.pick can hand picker results to main, and so the last test can
     * destroy the screen.
     */
    ActivityController<Act_Main> controller;
    Act_Main main;
    RecyclerView tickets;

    private void launch() {
        controller = Robolectric.buildActivity(Act_Main.class).setup();
        main = controller.get();
        tickets = main.findViewById(R.id.frg_tickets_lstview);
    }

    @Test
    public void ticketsTabListsTheStoredStateAndCategoryRefreshesOnPullAndPagesOnScroll() throws Exception {
        sync();
        // The stored state name and category id are read when main launches, before the first page
        // is fetched.
        prefs.putString("pref_filter_selected", "تهران");
        prefs.putString("pref_category_selected", "11");
        launch();
        // 36 cars in Tehran, newest first.
        waitFor(() -> count(tickets) == 30);
        assertEquals("شهر:تهران", text(R.id.frg_tickets_txt_filter));
        assertEquals("دسته بندی:خودرو", text(R.id.frg_tickets_txt_cat));
        assertTrue(shows(tickets, "پژو ۲۰۶ مدل ۱۳۹۰"));
        // A page that fails is asked for again on the next scroll.
        server.stop();
        scrollToEnd(tickets);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // settle makes sure the failure has fully landed before the server comes back.
        settle();
        server = TicketServer.start(0);
        // A restarted server has a new base URL, which the app reads from prefs.
        prefs.putString("pref_server_url", server.getBaseUrl());
        scrollToEnd(tickets);
        // The failed page is fetched on the retry: 30 plus the remaining 6.
        waitFor(() -> count(tickets) == 36);

        login("reza", "reza123");
        JSONObject fields = new JSONObject().put("city", "تهران");
        // A new car ticket is posted straight through the API as reza, so only a refresh can show
        // it.
        ApiRequest.request(ApiUrls.getSendUrl(), ApiUrls.buildTicketParams("", "11", "پیکان وانت", "سالم", fields, 0, "", "0", ""));
        // The pull is only taken when the list is at its top.
        tickets.scrollToPosition(0);
        idle();
        pullToRefresh(main.findViewById(R.id.frg_tickets_sw));
        // The refresh replaces the list with a fresh first page of 30 rather than adding to the
        // 36.
        waitFor(() -> count(tickets) == 30);
        tickets.scrollToPosition(0);
        idle();
        assertTrue(shows(tickets, "پیکان وانت"));
    }

    /** Pulled while the next page is on its way: that page's late answer is dropped, and the first page is listed once. */
    @Test
    public void aPullWhileAPageIsOnItsWayListsTheFirstPageOnce() throws Exception {
        sync();
        prefs.putString("pref_filter_selected", "تهران");
        prefs.putString("pref_category_selected", "11");
        launch();
        waitFor(() -> count(tickets) == 30);
        // At the last row, the drag below asks for the next page; the refresh is fired while that
        // page is still on its way.
        tickets.scrollToPosition(29);
        idle();
        long start = SystemClock.uptimeMillis();
        float x = tickets.getWidth() / 2f, y = tickets.getHeight() / 2f;
        tickets.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        tickets.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        refreshListener(main.findViewById(R.id.frg_tickets_sw)).onRefresh();
        // The touch is cancelled rather than lifted, which ends the gesture.
        tickets.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_CANCEL, x, y - 200, 0));
        waitFor(() -> count(tickets) > 0);
        // settle gives the late page time to arrive; a count of 30 shows that it was dropped and
        // the first page listed once.
        settle();
        assertEquals(30, count(tickets));
    }

    @Test
    public void stateFilterFromTheProfileRowAndFromTheTicketsLabel() throws Exception {
        sync();
        launch();
        waitFor(() -> count(tickets) == 30);
        main.findViewById(R.id.main_content_btn_pfile).performClick();
        main.findViewById(R.id.frg_pfile_rl_selectstate).performClick();
        // The third row of the state picker; that state has 3 tickets.
        MainScreenTest.pick(controller, Act_Select_State.class, 2);
        waitFor(() -> count(tickets) == 3);
        assertTrue(shows(tickets, "آیفون ۱۳ ۱۲۸ گیگ"));
        // The choice shows on the tab title, the filter label and the profile row alike.
        assertEquals("مشهد", text(R.id.main_content_txt_tickets));
        assertEquals("شهر:مشهد", text(R.id.frg_tickets_txt_filter));
        assertEquals("انتخاب شهر : مشهد", text(R.id.frg_pfile_txt_selectstate));

        main.findViewById(R.id.main_content_btn_tickets).performClick();
        main.findViewById(R.id.frg_tickets_txt_filter).performClick();
        // The first row is all states, stored as "".
        MainScreenTest.pick(controller, Act_Select_State.class, 0);
        // The stored empty string means all states, and the list goes back to full pages.
        assertEquals("", prefs.getString("pref_filter_selected", null));
        waitFor(() -> count(tickets) == 30);
        assertEquals("همه", text(R.id.main_content_txt_tickets));
        assertEquals("شهر:همه", text(R.id.frg_tickets_txt_filter));
        assertEquals("انتخاب شهر : همه", text(R.id.frg_pfile_txt_selectstate));
    }

    @Test
    public void categoryFilterFromTheTicketsLabel() throws Exception {
        sync();
        launch();
        waitFor(() -> count(tickets) == 30);
        main.findViewById(R.id.frg_tickets_txt_cat).performClick();
        // Vehicles, then motorcycles, which has no children.
        MainScreenTest.pick(controller, Act_Filter_Cat.class, 1, 2);
        waitFor(() -> count(tickets) == 2);
        assertEquals("دسته بندی:موتورسیکلت", text(R.id.frg_tickets_txt_cat));
        assertTrue(shows(tickets, "موتور برقی"));

        // The "all" row of the vehicles level picks vehicles with its children: 38 cars and 2 motorcycles.
        main.findViewById(R.id.frg_tickets_txt_cat).performClick();
        MainScreenTest.pick(controller, Act_Filter_Cat.class, 1, 0);
        waitFor(() -> count(tickets) == 30);
        assertEquals("دسته بندی:وسایل نقلیه", text(R.id.frg_tickets_txt_cat));
        scrollToEnd(tickets);
        // Paging the parent category adds its children's tickets: 38 cars and 2 motorcycles make
        // 40.
        waitFor(() -> count(tickets) == 40);
    }

    @Test
    public void searchListsMatchesAndTheNextPageAndRefusesTooShortAText() throws Exception {
        sync();
        launch();
        main.findViewById(R.id.main_content_btn_find).performClick();
        EditText search = main.findViewById(R.id.frg_find_edtfind);
        RecyclerView found = main.findViewById(R.id.frg_find_lstview);
        // A two-letter text is refused before any request is made.
        search.setText("مد");
        main.findViewById(R.id.frg_find_btnfind).performClick();
        assertEquals("عبارت جست و جو کوتاه است", ShadowToast.getTextOfLatestToast());
        // settle confirms that no late answer filled the list.
        settle();
        assertEquals(0, count(found));

        search.setText("مدل");
        main.findViewById(R.id.frg_find_btnfind).performClick();
        waitFor(() -> count(found) == 30);
        scrollToEnd(found);
        // 39 matches: a full page of 30 and then 9.
        waitFor(() -> count(found) == 39);
        // The oldest match comes last.
        found.scrollToPosition(38);
        idle();
        assertTrue(shows(found, "دنا پلاس مدل ۱۳۹۲"));
    }

    @Test
    public void aShortPageEndsPagingOnTheTicketsTabAndInSearch() throws Exception {
        sync();
        prefs.putString("pref_filter_selected", "مشهد");
        launch();
        // This state has fewer tickets than a page, so the first page is also the last.
        waitFor(() -> count(tickets) == 3);
        main.findViewById(R.id.main_content_btn_find).performClick();
        ((EditText) main.findViewById(R.id.frg_find_edtfind)).setText("پژو");
        main.findViewById(R.id.frg_find_btnfind).performClick();
        RecyclerView found = main.findViewById(R.id.frg_find_lstview);
        waitFor(() -> count(found) == 7);

        // A request from here on would fail and say so.
        server.stop();
        scrollToEnd(found);
        main.findViewById(R.id.main_content_btn_tickets).performClick();
        scrollToEnd(tickets);
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(7, count(found));
        assertEquals(3, count(tickets));
    }

    @Test
    public void anUnreachableServerIsToldOnTheTicketsTabAndInSearch() throws Exception {
        sync();
        server.stop();
        launch();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // A failed first load says to check the connection, and the refresh spinner is turned off.
        assertEquals("خطا در اتصال\nاتصال اینترنت خود را بررسی کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(tickets));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.frg_tickets_sw)).isRefreshing());

        main.findViewById(R.id.main_content_btn_find).performClick();
        ((EditText) main.findViewById(R.id.frg_find_edtfind)).setText("پژو");
        main.findViewById(R.id.frg_find_btnfind).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The failed search shows a different message from the failed list load.
        assertEquals("خطا در اتصال\nخطا در برقراری ارتباط با سرور", ShadowToast.getTextOfLatestToast());

        // The screen is left while a reload and a search are failing.
        refreshListener(main.findViewById(R.id.frg_tickets_sw)).onRefresh();
        main.findViewById(R.id.frg_find_btnfind).performClick();
        controller.pause().stop().destroy();
        settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets any request the app made answer (or fail) before checking that none did. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms, about half a second in all, with the looper drained between
        // each.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    /** Shows the list's last row and pushes on up with a finger, as a user scrolling to the end does. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(count(list) - 1);
        idle();
        // An upward drag from three quarters to one quarter of the height, past the last row.
        drag(list, list.getHeight() * 3 / 4f, list.getHeight() / 4f);
    }

    /**
     * Pulls the list down from its top with a finger. The spinner's animation, whose end starts the refresh, runs as
     * the screen is drawn, which Robolectric doesn't do; its end is run as the view runs it.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // From 10 px below the top to 10 px above the bottom, which sets the layout refreshing.
        drag(layout, 10, layout.getHeight() - 10);
        assertTrue(layout.isRefreshing());
        // mRefreshListener is the spinner animation's listener; calling its onAnimationEnd with
        // null starts the refresh as the drawn animation would.
        Field animationEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        animationEnd.setAccessible(true);
        ((Animation.AnimationListener) animationEnd.get(layout)).onAnimationEnd(null);
    }

    /** What a finished pull calls. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // mListener holds the OnRefreshListener the app registered, so tests can fire a refresh
        // without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }

    /** A finger moved on view from fromY to toY and lifted. */
    private static void drag(View view, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves 30 ms apart at even fractions of the distance; from 300 to 100 each step goes
        // 20 px, and the finger lifts at 330 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 30, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 330, MotionEvent.ACTION_UP, x, toY, 0));
        // idle lets the list handle the gesture and any scroll it causes.
        idle();
    }
}
