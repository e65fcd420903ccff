/*
 * Tests Act_Main's start-up and navigation: the launch through Act_Splash, the state and category
 * pickers on first run, the four tabs, the category drill-down and the back key. Pickers are
 * started for a result, and the pick helper plays the framework's part by pausing main, driving
 * the picker, handing the result back and resuming main. When main finishes itself after a
 * first-run pick, relaunch builds the next Act_Main from the intent it started. Some tests change
 * server settings before launch with server.putSetting, and others edit the synced settings in
 * prefs with setting(), which needs sync() to have run first.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivanix.tickets.Act.Act_FilterTicket;
import com.mivanix.tickets.Act.Act_Filter_Cat;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_Select_State;
import com.mivanix.tickets.Act.Act_Splash;
import com.mivanix.tickets.Custom.MyService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the start with its first-run pickers, the four tabs, the categories tab and back. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void startFromTheSplashSyncsAndShowsTheTicketsTabAmongFourTabs() throws Exception {
        // launch() runs the full splash path, so the sync happens before main is built.
        Act_Main main = Robolectric.buildActivity(Act_Main.class, launch()).setup().get();
        // Main also starts MyService on create, and Robolectric only records that.
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Nothing asked: the first run stores "all states" and "all categories".
        assertEquals("", prefs.getString("pref_filter_selected", null));
        assertEquals("-1", prefs.getString("pref_category_selected", null));
        RecyclerView tickets = main.findViewById(R.id.frg_tickets_lstview);
        // With no state or category chosen, the full list of 30 tickets loads.
        waitFor(() -> count(tickets) == 30);
        assertEquals("همه", text(main, R.id.main_content_txt_tickets));
        assertEquals("شهر:همه", text(main, R.id.frg_tickets_txt_filter));
        assertEquals("دسته بندی:همه", text(main, R.id.frg_tickets_txt_cat));

        ViewPager pager = main.findViewById(R.id.main_content_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] buttons = {R.id.main_content_btn_cat, R.id.main_content_btn_find, R.id.main_content_btn_pfile, R.id.main_content_btn_tickets};
        int[] labels = {R.id.main_content_txt_cat, R.id.main_content_txt_find, R.id.main_content_txt_pfile, R.id.main_content_txt_tickets};
        // The tab each button selects in the pager: categories to 1, search to 2, profile to 3,
        // tickets to 0.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(pages[i], pager.getCurrentItem());
            // The chosen tab is drawn in the full tab colour, the others dimmed.
            assertEquals(Color.parseColor("#5d5c5b"), ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
            // The neighbouring label, wrapping with % 4 (for i = 3 the tickets step checks the
            // categories label), is drawn in the same colour with alpha 0x88.
            assertEquals(Color.parseColor("#885d5c5b"), ((TextView) main.findViewById(labels[(i + 1) % 4])).getCurrentTextColor());
        }
        assertTrue(shows(main, "وسایل نقلیه"));
        assertTrue(shows(main, "انتخاب شهر : همه"));
    }

    @Test
    public void firstRunAsksStateThenCategoryAndRelaunchesWithBoth() throws Exception {
        // Set on the server before launch so that the splash's sync stores both ask flags.
        server.putSetting("ask_state", "true");
        server.putSetting("ask_category", "true");
        ActivityController<Act_Main> first = Robolectric.buildActivity(Act_Main.class, launch()).setup();
        // The state picker opens before the main screen has any views.
        assertNull(first.get().findViewById(R.id.main_content_pager));
        // Row 2 of the state list; its name comes back in the result's "state" extra.
        Activity states = pick(first, Act_Select_State.class, 2);
        assertEquals("مشهد", shadowOf(states).getResultIntent().getStringExtra("state"));
        // After a first-run pick, main finishes itself and starts a fresh Act_Main instead of
        // showing views.
        assertTrue(first.get().isFinishing());

        ActivityController<Act_Main> second = relaunch(first.get());
        assertNull(second.get().findViewById(R.id.main_content_pager));
        // Vehicles, then motorcycles, which has no children.
        pick(second, Act_Filter_Cat.class, 1, 2);
        assertTrue(second.get().isFinishing());

        Act_Main main = relaunch(second.get()).get();
        RecyclerView tickets = main.findViewById(R.id.frg_tickets_lstview);
        waitFor(() -> count(tickets) > 0);
        // Only one ticket matches both the chosen state and the chosen category.
        assertEquals(1, count(tickets));
        assertTrue(shows(tickets, "موتور هوندا ۱۲۵ مدل ۱۳۹۹"));
        assertEquals("مشهد", text(main, R.id.main_content_txt_tickets));
        assertEquals("شهر:مشهد", text(main, R.id.frg_tickets_txt_filter));
        assertEquals("دسته بندی:موتورسیکلت", text(main, R.id.frg_tickets_txt_cat));
    }

    @Test
    public void aServerThatDoesNotAnswerLeadsOnWithTheBuiltInSettingsAndAStoredDelayHoldsTheSplash() throws Exception {
        // With the server down, the splash's sync fails, and main still opens on the built-in
        // settings.
        server.stop();
        Act_Main main = Robolectric.buildActivity(Act_Main.class, launch()).setup().get();
        // Same fallback bar colour as the default that AppSettings gives for BAR_BG_COLOR.
        assertEquals(Color.parseColor("#ce3b3c"), ((ColorDrawable) main.findViewById(R.id.bar).getBackground()).getColor());
        assertEquals("همه", text(main, R.id.main_content_txt_tickets));

        // A stored splash delay; the splash waits for it on the looper's clock.
        prefs.putString("pref_setting", "{\"app_setting\":{\"str_delay_splash\":\"2\"}}");
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        // the failed sync ends at once, while the looper's clock stands still
        for (int i = 0; i < 40; i++) {
            // idle() runs due tasks without moving the clock, so about 1 s of real time passes
            // while the delay cannot elapse.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse(splash.isFinishing());
        // waitFor advances the clock 250 ms per round, so the delayed start of Act_Main now comes
        // due.
        waitFor(splash::isFinishing);
        assertEquals(Act_Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingAFirstRunPickerClosesTheMainScreenAndAsksAgainNextTime() throws Exception {
        // sync() first, because setting() edits the stored settings and fails when none exist.
        sync();
        setting("ask_state", "true");
        ActivityController<Act_Main> main = Robolectric.buildActivity(Act_Main.class).setup();
        // No rows, so pick leaves the picker by back and it returns without a state.
        Activity states = pick(main, Act_Select_State.class);
        assertFalse(states.getIntent().hasExtra("state"));
        assertTrue(main.get().isFinishing());
        // A cancelled picker closes main without a relaunch.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The state stays unchosen, so the next start asks again.
        assertEquals("-1", prefs.getString("pref_filter_selected", "-1"));

        setting("ask_state", "false");
        setting("ask_category", "true");
        main = Robolectric.buildActivity(Act_Main.class).setup();
        pick(main, Act_Filter_Cat.class);
        assertTrue(main.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The state is no longer asked for ("" is all states); the category still is.
        assertEquals("", prefs.getString("pref_filter_selected", null));
        main = Robolectric.buildActivity(Act_Main.class).setup();
        // The third start goes straight to the category picker, since no category was stored.
        assertEquals(Act_Filter_Cat.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredCategoryIsKeptOnlyWhileTheSettingsSaySo() throws Exception {
        sync();
        prefs.putString("pref_filter_selected", "");
        // Category 12 stored with all states; the synced settings keep it, so the list shows that
        // category's two tickets.
        prefs.putString("pref_category_selected", "12");
        Act_Main main = Robolectric.buildActivity(Act_Main.class).setup().get();
        RecyclerView tickets = main.findViewById(R.id.frg_tickets_lstview);
        waitFor(() -> count(tickets) > 0);
        assertEquals(2, count(tickets));
        assertEquals("دسته بندی:موتورسیکلت", text(main, R.id.frg_tickets_txt_cat));

        // Once keep_category is false, a new main resets the stored category to "-1" and lists all
        // 30 tickets.
        setting("keep_category", "false");
        main = Robolectric.buildActivity(Act_Main.class).setup().get();
        RecyclerView all = main.findViewById(R.id.frg_tickets_lstview);
        waitFor(() -> count(all) == 30);
        assertEquals("-1", prefs.getString("pref_category_selected", null));
        assertEquals("دسته بندی:همه", text(main, R.id.frg_tickets_txt_cat));
    }

    @Test
    public void categoriesTabDrillsInOpensALeafsTicketsAndBackClimbsOneLevelAtATime() throws Exception {
        sync();
        Act_Main main = Robolectric.buildActivity(Act_Main.class).setup().get();
        main.findViewById(R.id.main_content_btn_cat).performClick();
        idle();
        RecyclerView categories = main.findViewById(R.id.frg_cat_lstview_cat);
        // Four top-level categories; tapping the first replaces them with its two children in the
        // same list.
        assertEquals(4, count(categories));
        tapRow(categories, 0);
        assertEquals(2, count(categories));
        assertEquals("وسایل نقلیه", text(main, R.id.frg_cats_txt_menu));
        assertTrue(shows(categories, "موتورسیکلت"));

        tapRow(categories, 1);
        // Tapping a category with no children starts Act_FilterTicket with its id instead of
        // drilling further.
        Intent leaf = shadowOf(main).getNextStartedActivity();
        assertEquals("12", leaf.getStringExtra(Act_FilterTicket.EXTRA_CATEGORY_ID));
        Act_FilterTicket filtered = Robolectric.buildActivity(Act_FilterTicket.class, leaf).setup().get();
        RecyclerView tickets = filtered.findViewById(R.id.select_cat_lstview);
        waitFor(() -> count(tickets) > 0);
        assertEquals(2, count(tickets));
        assertTrue(shows(filtered, "موتورسیکلت"));
        assertTrue(shows(tickets, "موتور برقی"));

        // The first back climbs one level and stays on the categories page, and the second back
        // returns to the tickets tab.
        main.onBackPressed();
        assertEquals(4, count(categories));
        assertEquals("دسته بندی ها", text(main, R.id.frg_cats_txt_menu));
        ViewPager pager = main.findViewById(R.id.main_content_pager);
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backReturnsToTheTicketsTabThenWarnsThenExits() throws Exception {
        sync();
        Act_Main main = Robolectric.buildActivity(Act_Main.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_content_pager);
        main.findViewById(R.id.main_content_btn_find).performClick();
        assertEquals(2, pager.getCurrentItem());
        // From a tab other than tickets, back returns to the tickets tab without any warning.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertNull(ShadowToast.getLatestToast());
        // On the tickets tab, the first back only warns with a toast, and the next one finishes
        // the screen.
        main.onBackPressed();
        assertEquals("برای خروج دوباره دکمه بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** No state stored yet ("-1": asked for, but none came) reads as all states on the tabs and the profile. */
    @Test
    public void aStateNotYetChosenReadsAsAllStates() throws Exception {
        // The settings are stored directly and no sync runs, so only ask_state and the state title
        // come from them.
        prefs.putString("pref_setting", "{\"app_setting\":{\"ask_state\":\"true\",\"str_state_title\":\"شهر\"}}");
        Act_Main main = Robolectric.buildActivity(Act_Main.class).setup().get();
        assertEquals("-1", prefs.getString("pref_filter_selected", "-1"));
        assertEquals("همه", text(main, R.id.main_content_txt_tickets));
        assertEquals("شهر:همه", text(main, R.id.frg_tickets_txt_filter));
        main.findViewById(R.id.main_content_btn_pfile).performClick();
        idle();
        assertEquals("انتخاب شهر : همه", text(main, R.id.frg_pfile_txt_selectstate));
    }

    /** Recreated by the system (a new configuration, a restored process), the screen's tabs still reach it. */
    @Test
    public void aRecreatedMainScreenKeepsItsTabsWorking() throws Exception {
        sync();
        ActivityController<Act_Main> controller = Robolectric.buildActivity(Act_Main.class).setup();
        // Waits for the first instance's list before recreating, so that a load still in flight
        // cannot mask the rebuild.
        waitFor(() -> count(controller.get().findViewById(R.id.frg_tickets_lstview)) == 30);
        controller.recreate();
        // recreate swaps in a new activity instance, so the views are looked up again from
        // controller.get().
        Act_Main main = controller.get();
        RecyclerView tickets = main.findViewById(R.id.frg_tickets_lstview);
        waitFor(() -> count(tickets) == 30);
        main.findViewById(R.id.main_content_btn_pfile).performClick();
        main.findViewById(R.id.frg_pfile_rl_selectstate).performClick();
        pick(controller, Act_Select_State.class, 2);
        // Choosing the third state through the recreated screen reloads its list down to that
        // state's three tickets.
        waitFor(() -> count(tickets) == 3);
        assertEquals("مشهد", text(main, R.id.main_content_txt_tickets));

        main.findViewById(R.id.main_content_btn_cat).performClick();
        idle();
        RecyclerView categories = main.findViewById(R.id.frg_cat_lstview_cat);
        tapRow(categories, 0);
        assertEquals(2, count(categories));
        main.onBackPressed();
        assertEquals(4, count(categories));
    }

    /** Starts the app from its launcher: Act_Splash syncs and starts Act_Main; returns the intent it started. */
    private static Intent launch() throws InterruptedException {
        // Runs the real launcher; waitFor gives it up to 400 rounds to sync and finish.
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Act_Main.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Changes one value of the settings the sync stored, as the server would have sent it. */
    private void setting(String key, String value) throws Exception {
        // Needs settings stored by a sync; an empty pref is not JSON and throws here, as does a
        // missing app_setting on the next line.
        JSONObject settings = new JSONObject(prefs.getString("pref_setting", ""));
        settings.getJSONObject("app_setting").put(key, value);
        prefs.putString("pref_setting", settings.toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the main screen again with the intent the finished one started, as it relaunches itself. */
    private static ActivityController<Act_Main> relaunch(Act_Main finished) {
        // The finished main's started intent; asserting its class catches a main that started a
        // picker instead.
        Intent intent = shadowOf(finished).getNextStartedActivity();
        assertEquals(Act_Main.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Act_Main.class, intent).setup();
    }

    /**
     * Opens the picker the main screen started for a result, taps the rows in turn (none: leaves by back), and hands
     * the picker's result back as the framework does: the main screen pauses meanwhile and gets the result before it
     * resumes. Returns the finished picker.
     */
    static <T extends Activity> T pick(ActivityController<Act_Main> main, Class<T> type, int... rows) {
        // Consumes the recorded intent, so a later getNextStartedActivity sees only what main
        // starts after this.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Paused while the picker is in front, as the framework would leave it.
        main.pause();
        T picker = Robolectric.buildActivity(type, intent).setup().get();
        for (int row : rows) {
            tapRow(picker.findViewById(R.id.select_cat_lstview), row);
        }
        if (rows.length == 0) {
            picker.onBackPressed();
        }
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to main's onActivityResult with the
        // original request intent.
        shadowOf(main.get()).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A main that finished on the result (the first-run relaunch) is not resumed; relaunch
        // builds the next one from it.
        if (!main.get().isFinishing()) {
            main.resume();
        }
        idle();
        return picker;
    }
}
