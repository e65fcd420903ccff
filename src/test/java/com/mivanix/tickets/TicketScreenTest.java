/*
 * Robolectric tests that drive the app's screens against the base class's test server and check
 * what each screen shows, saves and starts. The static helpers open the launcher and wait for its
 * ticket list, then move from screen to screen: follow takes the intent a screen recorded as
 * started and builds that activity with it. Most tests call sync() first and then open a ticket
 * from the tickets tab, the filter screen with a category extra, or the by-id screen. From there
 * they check the rendered views, the "pref_info_fav" preference, the intents that share, call, map
 * and filter start, and the "meta_filter" result JSON. The last test checks the price and age
 * texts through Ticket's static formatters.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jaygoo.widget.RangeSeekBar;
import com.mivanix.fab_pro.FloatingActionButton;
import com.mivanix.fab_pro.FloatingActionMenu;
import com.mivanix.tickets.Act.Act_FavTicket;
import com.mivanix.tickets.Act.Act_FilterTicket;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_MainAds;
import com.mivanix.tickets.Act.Act_Select_Filter;
import com.mivanix.tickets.Act.Act_ShowTickets;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.fragment.CallChoiceDialog;
import com.mivanix.tickets.model.FormField;
import com.mivanix.tickets.model.Ticket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ticket's screen opened from the tickets tab and its actions, the favourites, the field filter, a ticket by
 * id; the filter JSON the filter screen returns and the price and date texts the rows show.
 */
public class TicketScreenTest extends AppTestBase {
    /**
     * Title of the ticket at row 1 of the tickets tab, whose id is 102 by the share link below;
     * the share test and the favourites test both compare against it.
     */
    static final String SECOND_TITLE = "پراید ۱۳۱ مدل ۱۳۹۵";

    /** The launcher's screen once its ticket list has answered. */
    static Act_Main openMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume, but the ticket list fills
        // in asynchronously, so the helper waits until the base class's count reports rows before
        // returning.
        Act_Main main = Robolectric.buildActivity(Act_Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.frg_tickets_lstview);
        waitFor(() -> count(list) > 0);
        return main;
    }

    /** Builds the activity the app started last, with the intent it started it with. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        // Robolectric keeps a queue of started intents and getNextStartedActivity removes the next
        // one, so each call consumes one start and a second call sees only later ones.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        // The activity class comes from the intent's component name and the cast to T is
        // unchecked, so a wrong expected type fails only where the caller assigns the result.
        // Building with the intent itself passes its extras to the new activity.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    /** Opens the tickets tab's floating menu, taps its button with the label and builds the screen it starts. */
    static <T extends Activity> T menuButton(Act_Main main, int label) throws Exception {
        FloatingActionMenu menu = main.findViewById(R.id.frg_tickets_fab_menu);
        // The menu must already be visible on the tickets tab; a hidden menu fails here rather
        // than at a click that does nothing.
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getMenuIconView().performClick();
        // Every floating button whose label equals the resource text is clicked. If none matches,
        // nothing starts and follow fails on its assertNotNull.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getLabelText().equals(main.getString(label))) {
                child.performClick();
            }
        }
        return follow(main);
    }

    /**
     * Casts the found view to TextView, so an id that is missing or names another widget fails
     * with an exception rather than an assertion.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The tickets tab's row at position opened as a tap opens it (newest first: 101, 102, 103, 104 of 61 minutes ago). */
    private Act_ShowTickets openTicket(int position) throws Exception {
        // Each call builds a fresh launcher, so the row positions always refer to a newly loaded
        // list.
        Act_Main main = openMain();
        tapRow(main.findViewById(R.id.frg_tickets_lstview), position);
        return follow(main);
    }

    /** The filter screen's row of the field key. */
    private static View field(LinearLayout fields, String key) {
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Each filter row carries its FormField as the view tag; rows with any other tag are
            // skipped and the first row with a matching key is returned.
            Object tag = fields.getChildAt(i).getTag();
            if (tag instanceof FormField && ((FormField) tag).getKey().equals(key)) {
                return fields.getChildAt(i);
            }
        }
        // An AssertionError makes a missing field fail the test with the key in its message.
        throw new AssertionError("no row for " + key);
    }

    /** Taps a choice row, ticks the options at positions in the dialog it opens, and confirms. */
    private static void choose(AppCompatActivity activity, View row, int... positions) {
        row.findViewById(R.id.txt_value).performClick();
        // idle() lets the fragment transaction that shows the choice dialog run, so the dialog is
        // in the fragment manager before it is looked up.
        idle();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // Takes the last fragment in the manager's list as the dialog just shown; this holds only
        // while no other fragment is added after it.
        View dialog = shown.get(shown.size() - 1).getView();
        for (int position : positions) {
            // Each position is tapped in turn, so a multi-choice field gets several ticks and a
            // single-choice field keeps the last tap.
            tapRow(dialog.findViewById(R.id.frg_choice_options_list), position);
        }
        dialog.findViewById(R.id.frg_choice_options_txt_ok).performClick();
        idle();
    }

    private Act_Select_Filter openFilter(Intent intent) throws InterruptedException {
        Act_Select_Filter select = Robolectric.buildActivity(Act_Select_Filter.class, intent).setup().get();
        LinearLayout fields = select.findViewById(R.id.lay_sel_filter_lnmain);
        // The filter rows are built after the category's fields arrive, so the helper waits for
        // the first child before handing the screen back.
        waitFor(() -> fields.getChildCount() > 0);
        return select;
    }

    @Test
    public void ticketScreenShowsTheTicketItsFieldsAdvertiserAndSimilarTickets() throws Exception {
        sync();
        // Row 3 is the fourth ticket, created 61 minutes ago; 61 minutes falls in the hour band of
        // the age table below, and 61 / 60 rounds down to 1 hour.
        Act_ShowTickets screen = openTicket(3);
        assertEquals("تیبا ۲ مدل ۱۳۹۲", text(screen, R.id.content_act_show_tickets_txttitle));
        assertEquals("1 ساعت پیش", text(screen, R.id.content_act_show_tickets_txtdate));
        assertEquals("خودرو", text(screen, R.id.content_act_show_tickets_txtcat));
        // One page in the picture pager means this ticket has a single picture.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.act_show_tickets_pager)).getAdapter().getCount());

        WebView rows = screen.findViewById(R.id.content_act_show_tickets_webview);
        // The field rows are rendered as HTML and loaded into the WebView later, so the test waits
        // until loadDataWithBaseURL has been called before reading its data.
        waitFor(() -> shadowOf(rows).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(rows).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("توضیحات : تیبا ۲ قرمز"));
        assertTrue(html.contains("شهر : تهران"));
        // the date field in Persian digits, a checkbox's values joined, the phone only on the call button
        assertTrue(html.contains("سال ساخت : ۱۳۹۲"));
        assertTrue(html.contains("امکانات : ترمز ABS,کیسه هوا"));
        assertFalse(html.contains("تلفن تماس"));
        // the advertiser's rows under the settings' names of the meta keys
        assertTrue(html.indexOf("اطلاعات آگهی دهنده:") < html.indexOf("تلفن : 09121111111"));
        assertTrue(html.contains("فروشگاه : نمایشگاه خودروی رضایی"));

        // The similar-tickets list is inflated only after its request answers, so the test waits
        // for the view to exist before looking it up.
        waitFor(() -> screen.findViewById(R.id.inflate_recyclerview_reclist) != null);
        RecyclerView similar = screen.findViewById(R.id.inflate_recyclerview_reclist);
        assertTrue(shows(screen, "آگهی های مشابه"));
        // Both the adapter count and the attached child count are 10, so every similar row is laid
        // out at once.
        assertEquals(10, count(similar));
        assertEquals(10, similar.getChildCount());
        // The ticket on show is left out of its own similar list.
        assertFalse(shows(similar, "تیبا ۲ مدل ۱۳۹۲"));
    }

    @Test
    public void favouriteStaysOnUntilTakenOffAndShareSendsTitleAndLink() throws Exception {
        sync();
        Act_ShowTickets screen = openTicket(1);
        ((TextView) screen.findViewById(R.id.content_act_show_tickets_imgfav)).performClick();
        // A second screen built from the same intent reads the favourite state afresh, so the
        // filled heart proves the first tap was saved rather than only drawn.
        Act_ShowTickets again = Robolectric.buildActivity(Act_ShowTickets.class, screen.getIntent()).setup().get();
        TextView heart = again.findViewById(R.id.content_act_show_tickets_imgfav);
        assertEquals(again.getString(R.string.font_awesome_fav), heart.getText().toString());
        heart.performClick();
        assertEquals(again.getString(R.string.font_awesome_fav_O), heart.getText().toString());
        // Taking the only favourite off leaves the preference as an empty JSON array, not an
        // absent key.
        assertEquals("[]", prefs.getString("pref_info_fav", ""));

        again.findViewById(R.id.content_act_show_tickets_imgshare).performClick();
        // Share goes through a chooser; the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(SECOND_TITLE, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the title, a newline, then the server's base URL with api/ticket?id=
        // and the ticket id, here 102 for row 1.
        assertEquals(SECOND_TITLE + "\n" + server.getBaseUrl() + "api/ticket?id=102", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportWantsAReasonThenShowsTheServersMessage() throws Exception {
        sync();
        Act_ShowTickets screen = openTicket(1);
        screen.findViewById(R.id.content_act_show_tickets_imgreport).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        View send = report.findViewById(R.id.dialog_report_btn_send);
        send.performClick();
        // With no reason picked, send shows the empty-reason toast instead of sending.
        assertEquals(screen.getString(R.string.report_issue_empty), ShadowToast.getTextOfLatestToast());
        // "other" (the last reason) wants the reason written
        RadioGroup issues = report.findViewById(R.id.dialog_report_rg_issues);
        ((RadioButton) issues.getChildAt(issues.getChildCount() - 1)).performClick();
        EditText other = report.findViewById(R.id.dialog_report_edt_issue);
        // Picking the last reason, "other", reveals the text box for writing it.
        assertEquals(View.VISIBLE, other.getVisibility());
        send.performClick();
        // Sending with the box still empty shows a second toast and keeps the dialog open; the
        // count of 2 covers both refusals so far.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(report.isShowing());

        other.setText("شماره تماس خاموش است");
        send.performClick();
        // Once text is written the report goes to the server, and the toast carries the server's
        // own message, so the test waits for that text rather than a resource string.
        waitFor(() -> "گزارش شما ثبت شد، سپاس".equals(ShadowToast.getTextOfLatestToast()));
        // A successful report closes the dialog.
        assertFalse(report.isShowing());
    }

    @Test
    public void callOrSmsChoiceStartsDialOrSendTo() throws Exception {
        sync();
        Act_ShowTickets screen = openTicket(1);
        View call = screen.findViewById(R.id.content_act_show_tickets_txtcall);
        // Each row pairs the option's view id with the expected intent action and data URI, so one
        // loop checks both dial and SMS.
        Object[][] choices = {{R.id.frg_choice_call_rlcall, Intent.ACTION_DIAL, "tel:09152222222"},
                {R.id.frg_choice_call_rlsms, Intent.ACTION_SENDTO, "smsto:09152222222"}};
        for (Object[] choice : choices) {
            // The dialog is opened again on each pass because choosing an option closes it, as the
            // isAdded check at the end of the loop shows.
            call.performClick();
            idle();
            CallChoiceDialog dialog = null;
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                // Keeps the last CallChoiceDialog among the fragments; if none is shown, dialog
                // stays null and the next line fails.
                dialog = fragment instanceof CallChoiceDialog ? (CallChoiceDialog) fragment : dialog;
            }
            assertTrue(shows(dialog.getView(), "تماس 09152222222"));
            dialog.getView().findViewById((Integer) choice[0]).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(choice[1], started.getAction());
            assertEquals(choice[2], started.getDataString());
            idle();
            assertFalse(dialog.isAdded());
        }
    }

    /** Recreated by the system while the call choice shows: the choice, which lost its listener, closes, and the closed screen's slider stops. */
    @Test
    public void aRecreatedTicketScreenClosesTheCallChoiceAndStopsTheOldSlider() throws Exception {
        sync();
        // the second ticket has two pictures, so its slider turns them
        ActivityController<Act_ShowTickets> controller = Robolectric.buildActivity(Act_ShowTickets.class, openTicket(1).getIntent()).setup();
        // Taken after setup, so the baseline already counts the timer of this screen and of the
        // one openTicket built; the count must return to exactly this value after the recreate.
        int sliders = sliderThreads();
        controller.get().findViewById(R.id.content_act_show_tickets_txtcall).performClick();
        idle();
        // recreate() destroys the activity and builds a new instance as a configuration change
        // would, with the call choice still showing.
        controller.recreate();
        idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof CallChoiceDialog);
        }
        // The thread count must come back to the baseline, so the destroyed instance's slider
        // timer has to end for the wait to finish.
        waitFor(() -> sliderThreads() == sliders);
    }

    /** The same for a choice the filter screen shows. */
    @Test
    public void aRecreatedFilterScreenClosesTheChoiceThatLostItsListener() throws Exception {
        sync();
        ActivityController<Act_Select_Filter> controller = Robolectric.buildActivity(Act_Select_Filter.class,
                new Intent(context, Act_Select_Filter.class).putExtra("ext_catid", "11")).setup();
        LinearLayout fields = controller.get().findViewById(R.id.lay_sel_filter_lnmain);
        waitFor(() -> fields.getChildCount() > 0);
        field(fields, "color").findViewById(R.id.txt_value).performClick();
        idle();
        // The color row's choice dialog is the only fragment before the recreate.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        controller.recreate();
        idle();
        // After the recreate the manager holds no fragments, so the choice shown before is gone.
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    private static int sliderThreads() {
        int timers = 0;
        // Counts live threads whose names start with "Timer-", the default names of
        // java.util.Timer threads. Any other such timer in the process counts too, which is why
        // the test compares against a baseline and not a fixed number.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            timers += thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return timers;
    }

    @Test
    public void mapLinkOpensTheTicketsPlace() throws Exception {
        sync();
        Act_ShowTickets screen = openTicket(0);
        // The map row becomes visible only once the ticket's location is shown, so the test waits
        // for it before tapping the link.
        waitFor(() -> screen.findViewById(R.id.content_act_show_rl_map).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.content_act_show_txt_maplink).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link is a Google Maps search URL whose query is the ticket's latitude and
        // longitude, each written with four decimals.
        assertEquals("https://www.google.com/maps/search/?api=1&query=35.6900,51.3800", map.getDataString());
    }

    @Test
    public void favouritesSavedOnTwoScreensAreListedAndOpenAsTheServerHasThemNow() throws Exception {
        sync();
        Act_Main main = openMain();
        tapRow(main.findViewById(R.id.frg_tickets_lstview), 1);
        Act_ShowTickets screen = follow(main);
        // a similar ticket opened from this screen is saved first; saving this one afterwards keeps it
        waitFor(() -> screen.findViewById(R.id.inflate_recyclerview_reclist) != null);
        // Row 0 of the similar list opens another ticket's screen; its title is read from that
        // screen because the similar order is not fixed here.
        tapRow(screen.findViewById(R.id.inflate_recyclerview_reclist), 0);
        Act_ShowTickets similar = follow(screen);
        String similarTitle = text(similar, R.id.content_act_show_tickets_txttitle);
        similar.findViewById(R.id.content_act_show_tickets_imgfav).performClick();
        // Both hearts are tapped, the similar ticket first; the favourites list must keep both, in
        // the order they were saved.
        screen.findViewById(R.id.content_act_show_tickets_imgfav).performClick();
        // its owner renames the second one on the server after it was saved
        login("sara", "sara123");
        // The edit request renames ticket 102 on the server after it was saved as a favourite;
        // clearing the login preference right after leaves the app logged out again.
        ApiRequest.request(ApiUrls.getEditTicketUrl(), ApiUrls.buildEditParams("102", "پراید ۱۳۱ کم کار", "بدون رنگ", new JSONObject()));
        prefs.putString("pref_info_login", "");

        main.findViewById(R.id.main_content_btn_pfile).performClick();
        main.findViewById(R.id.frg_pfile_rl_fav).performClick();
        ActivityController<Act_FavTicket> favourites = Robolectric.buildActivity(Act_FavTicket.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = favourites.get().findViewById(R.id.select_cat_lstview);
        // Two rows, with ticket 102 at position 1 because it was saved second.
        assertEquals(2, count(list));
        assertTrue(shows(list, similarTitle));
        // The list shows the title as it was saved, not the server's new one, along with its
        // status text.
        assertEquals(SECOND_TITLE, rowText(list, 1, R.id.cell_ticket_txt_tickets));
        assertEquals("منتشر شده", rowText(list, 1, R.id.cell_ticket_txt_status));

        tapRow(list, 1);
        // opened once, by its id
        Intent byId = shadowOf(favourites.get()).getNextStartedActivity();
        // A tap starts exactly one activity; the second getNextStartedActivity is null.
        assertNull(shadowOf(favourites.get()).getNextStartedActivity());
        assertEquals(102, byId.getIntExtra(Act_MainAds.EXTRA_ID, 0));
        Act_MainAds ads = Robolectric.buildActivity(Act_MainAds.class, byId).setup().get();
        // Act_MainAds fetches the ticket by id and finishes itself once it has started the
        // ticket's screen, so the test waits for it to finish before following.
        waitFor(ads::isFinishing);
        Act_ShowTickets opened = follow(ads);
        // The opened screen shows the title the server holds now, the one changed above.
        assertEquals("پراید ۱۳۱ کم کار", text(opened, R.id.content_act_show_tickets_txttitle));
        opened.findViewById(R.id.content_act_show_tickets_imgfav).performClick();
        // Cycling the favourites screen through stop and restart makes it read the list again, and
        // the ticket taken off its favourites on the opened screen is gone.
        favourites.pause().stop().restart().start().resume();
        assertEquals(1, count(list));
        assertTrue(shows(list, similarTitle));
    }

    @Test
    public void fieldFilterFromTheTicketsTabNarrowsTheServersList() throws Exception {
        sync();
        // With category 11 chosen for the app, the tickets tab lists 30 tickets and the filter
        // screen gets "11" as its category extra.
        prefs.putString("pref_category_selected", "11");
        Act_Main main = openMain();
        assertEquals(30, count(main.findViewById(R.id.frg_tickets_lstview)));
        Act_Select_Filter select = menuButton(main, R.string.filter);
        assertEquals("11", select.getIntent().getStringExtra("ext_catid"));
        LinearLayout fields = select.findViewById(R.id.lay_sel_filter_lnmain);
        waitFor(() -> fields.getChildCount() > 0);
        // the city field is the state key: it wins over the state chosen for the whole app
        choose(select, field(fields, "city"), 1);
        select.findViewById(R.id.lay_sel_filter_btnfilter).performClick();
        // The filter button finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Robolectric does not carry a result back on its own, so the filter screen's result
        // intent is handed to the launcher by hand; the launcher then starts the filtered list
        // screen.
        shadowOf(main).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());

        Act_FilterTicket filtered = follow(main);
        RecyclerView list = filtered.findViewById(R.id.select_cat_lstview);
        waitFor(() -> count(list) > 0);
        // The single remaining row is the one ticket in the chosen city.
        assertEquals(1, count(list));
        assertTrue(shows(list, "پژو ۴۰۵ مدل ۱۳۹۸"));
        // The filtered screen's bar shows the category's name.
        assertEquals("خودرو", text(filtered, R.id.bar_txt_title));
    }

    @Test
    public void filterReturnsTextChoiceCheckboxesAndRangesInRealUnits() throws Exception {
        sync();
        // settings where the year is a plain text box rather than a range
        JSONObject settings = new JSONObject(prefs.getString("pref_setting", ""));
        // Removing "range" from the year's style makes the filter screen build the year as a plain
        // text box, so its value comes back as typed.
        settings.getJSONObject("app_setting").getJSONObject("field_styles").getJSONObject("year").remove("range");
        prefs.putString("pref_setting", settings.toString());
        // a price range chosen before, in tomans; the bar counts millions (divider 1000000)
        Intent intent = new Intent(context, Act_Select_Filter.class).putExtra("ext_catid", "11")
                .putExtra("ext_f_selected", "{\"price\":{\"min\":100000000,\"max\":300000000}}");
        // The preselected range is 100,000,000 to 300,000,000 tomans; with the divider of
        // 1,000,000 the bar holds it as 100 to 300.
        Act_Select_Filter select = openFilter(intent);
        LinearLayout fields = select.findViewById(R.id.lay_sel_filter_lnmain);
        ((EditText) field(fields, "year").findViewById(R.id.edt)).setText("1395");
        choose(select, field(fields, "color"), 1);
        choose(select, field(fields, "options"), 0, 2);
        // The minimum label shows the preselected value multiplied back into tomans and grouped by
        // thousands.
        assertTrue(((TextView) fields.findViewById(R.id.inflate_txt_min)).getText().toString().endsWith("100,000,000 تومان"));
        select.findViewById(R.id.lay_sel_filter_btnfilter).performClick();
        JSONObject filter = new JSONObject(shadowOf(select).getResultIntent().getStringExtra("meta_filter"));
        assertEquals("1395", filter.getString("year"));
        assertEquals("مشکی", filter.getString("color"));
        // Ticking options 0 and 2 returns their labels as a JSON array in the order of the
        // options.
        assertEquals("[\"ترمز ABS\",\"سانروف\"]", filter.getJSONArray("options").toString());
        // The untouched price range comes back in tomans, as it was passed in.
        assertEquals("{\"min\":100000000,\"max\":300000000}", filter.getJSONObject("price").toString());

        // the lower thumb dragged to the bar's start: the bar's units times the divider
        Act_Select_Filter again = openFilter(intent);
        RangeSeekBar bar = again.findViewById(R.id.seekbar);
        long now = android.os.SystemClock.uptimeMillis();
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; x 0 at the
        // bar's vertical middle presses at its start edge, where the lower thumb lands.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        again.findViewById(R.id.lay_sel_filter_btnfilter).performClick();
        filter = new JSONObject(shadowOf(again).getResultIntent().getStringExtra("meta_filter"));
        // The lower thumb at bar value 0 gives 0 × 1,000,000 = 0, while the upper stays at 300 ×
        // 1,000,000 = 300,000,000.
        assertEquals("{\"min\":0,\"max\":300000000}", filter.getJSONObject("price").toString());
    }

    @Test
    public void ticketByIdOpensItsScreen() throws Exception {
        sync();
        Act_MainAds ads = Robolectric.buildActivity(Act_MainAds.class,
                new Intent(context, Act_MainAds.class).putExtra(Act_MainAds.EXTRA_ID, 138)).setup().get();
        // The by-id screen loads the ticket, starts its screen and finishes; finishing marks the
        // moment the start intent can be followed.
        waitFor(ads::isFinishing);
        Act_ShowTickets screen = follow(ads);
        assertEquals("سمند سورن مدل ۱۴۰۰", text(screen, R.id.content_act_show_tickets_txttitle));
        // this ticket has no phone, so no call button
        assertEquals(View.GONE, screen.findViewById(R.id.content_act_show_tickets_txtcall).getVisibility());
    }

    @Test
    public void unknownTicketIdIsToldAsNoTicketAndNoAnswerAsAConnectionError() throws Exception {
        sync();
        Intent intent = new Intent(context, Act_MainAds.class).putExtra(Act_MainAds.EXTRA_ID, 999);
        Act_MainAds ads = Robolectric.buildActivity(Act_MainAds.class, intent).setup().get();
        waitFor(ads::isFinishing);
        // An id the server does not know gives the no-ticket toast and starts nothing.
        assertEquals(ads.getString(R.string.lay_no_ticket), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ads).getNextStartedActivity());

        // With the server stopped the request gets no answer, and the same intent, now with id
        // 101, must give the connection-error toast and start nothing.
        server.stop();
        Act_MainAds offline = Robolectric.buildActivity(Act_MainAds.class, intent.putExtra(Act_MainAds.EXTRA_ID, 101)).setup().get();
        waitFor(offline::isFinishing);
        assertEquals(ads.getString(R.string.ErrorConnection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    /** A server date the given minutes before now, as the server writes it. */
    private static String minutesAgo(long minutes) {
        // Locale.US keeps the digits ASCII and UTC matches the zone the server writes its dates
        // in.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Minutes become milliseconds by × 60,000; a negative count gives a date in the future.
        return format.format(System.currentTimeMillis() - minutes * 60000);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // The row at a position has a view only once it is laid out, so the list scrolls to it and
        // idles first; without this findViewByPosition returns null for rows off screen.
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    @Test
    public void pricesGroupByThousandsAndDatesTellHowLongAgo() throws Exception {
        sync();
        RecyclerView list = openMain().findViewById(R.id.frg_tickets_lstview);
        // a special ticket's row names its city without the date; the others tell how long ago
        assertEquals("150,000,000 تومان", rowText(list, 0, R.id.cell_ticket_txt_price));
        // Row 0 is a special ticket, so its date line shows the city alone.
        assertEquals("در تهران", rowText(list, 0, R.id.cell_ticket_txt_date));
        assertEquals("1 ساعت پیش در تهران", rowText(list, 3, R.id.cell_ticket_txt_date));
        // a ticket without a price (a job ad) reads "negotiable"
        assertEquals("توافقی", rowText(list, 20, R.id.cell_ticket_txt_price));

        // formatNumber groups digits by threes from the right: "1200000" becomes "1,200,000".
        assertEquals("1,200,000", Ticket.formatNumber("1200000"));
        // Input already grouped comes back unchanged, as do numbers under a thousand.
        assertEquals("1,200,000", Ticket.formatNumber("1,200,000"));
        assertEquals("950", Ticket.formatNumber("950"));
        // Text that is not a number, such as the negotiable word, is returned as is, and a
        // negative number keeps no grouping.
        assertEquals("توافقی", Ticket.formatNumber("توافقی"));
        assertEquals("-5000", Ticket.formatNumber("-5000"));
        // Each pair is minutes ago and the expected text. Under 30 minutes the minutes are shown,
        // and 30 to 59 reads half an hour. Then whole hours, days, weeks, months and years follow,
        // each rounded down. For example 1439 minutes gives 23 hours, 30 × 1440 − 1 gives 29 days
        // and so 4 weeks, and 365 × 1440 − 1 gives 364 days and so 12 months. A date 5 minutes in
        // the future reads as moments ago.
        Object[][] ages = {{0L, "لحظاتی پیش"}, {29L, "29 دقیقه پیش"}, {30L, "نیم ساعت قبل"}, {59L, "نیم ساعت قبل"},
                {60L, "1 ساعت پیش"}, {1439L, "23 ساعت پیش"}, {1440L, "1 روز پیش"}, {7 * 1440L - 1, "6 روز پیش"},
                {7 * 1440L, "1 هفته پیش"}, {30 * 1440L - 1, "4 هفته پیش"}, {30 * 1440L, "1 ماه پیش"},
                {365 * 1440L - 1, "12 ماه پیش"}, {365 * 1440L, "1 سال پیش"}, {-5L, "لحظاتی پیش"}};
        for (Object[] age : ages) {
            assertEquals(age[1], Ticket.formatDate(minutesAgo((Long) age[0]), context));
        }
        // An empty date gives an empty text rather than an error.
        assertEquals("", Ticket.formatDate("", context));
    }
}
