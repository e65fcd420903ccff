/*
 * Checks the content screens reached from the tickets tab's menu and from the profile rows: the
 * blog filtered by category or unfiltered, the rules and about pages, and the language picker. It
 * also checks that the colour settings fall back to built-in values. Screens are opened by tapping
 * and then built from the intent the tap recorded, through the follow, openMain and text helpers
 * borrowed from TicketScreenTest. Most tests call sync() first so the server's settings and
 * content are stored, while the colour test deliberately skips it.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Act.Act_Lang;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_ShowContent;
import com.mivanix.tickets.Act.Act_ShowTickets;
import com.mivanix.tickets.blog.ActBlog;
import com.mivanix.tickets.blog.ActFilter;
import com.mivanix.tickets.model.AppSettings;

import org.junit.Test;

import static com.mivanix.tickets.TicketScreenTest.follow;
import static com.mivanix.tickets.TicketScreenTest.openMain;
import static com.mivanix.tickets.TicketScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The blog, the rules and about pages, the language choice; the built-in colours the settings fall back on.
 */
public class ContentTest extends AppTestBase {

    /** Taps the profile tab, then its row, and builds the screen the row starts. */
    private static <T extends Activity> T profileRow(Act_Main main, int row) throws Exception {
        // No idle between the two clicks; the row's click listener fires directly even while the
        // pager is still switching.
        main.findViewById(R.id.main_content_btn_pfile).performClick();
        main.findViewById(row).performClick();
        // Builds whichever screen the row started; the caller's declared type fixes what T is.
        return follow(main);
    }

    private static String rowText(RecyclerView list, int position) {
        // findViewByPosition returns only laid-out rows, so position must be on screen; tapRow
        // scrolls, this does not.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.cell_lan_txt)).getText().toString();
    }

    @Test
    public void blogShowsTheCategorysPostsFromTheTicketsTabAndAllFromTheProfile() throws Exception {
        sync();
        // Stored after sync() so the tickets tab opens on category 11, and the blog menu button
        // then opens that category's posts.
        prefs.putString("pref_category_selected", "11");
        Act_Main main = openMain();
        ActBlog category = TicketScreenTest.menuButton(main, R.string.blog);
        // ActFilter is the category-filtered blog; the profile's row opens the plain ActBlog on
        // the same main screen further down.
        assertTrue(category instanceof ActFilter);
        RecyclerView posts = category.findViewById(R.id.select_cat_lstview);
        waitFor(() -> count(posts) > 0);
        // Two of the server's posts belong to category 11; the unfiltered blog below lists all
        // four.
        assertEquals(2, count(posts));
        assertEquals("پیش از خرید خودروی کارکرده چه چیزهایی را ببینیم؟", rowText(posts, 0));
        assertEquals("نگهداری خودرو در زمستان", rowText(posts, 1));
        tapRow(posts, 0);
        Act_ShowContent post = follow(category);
        assertEquals("پیش از خرید خودروی کارکرده چه چیزهایی را ببینیم؟", text(post, R.id.bar_txt_title));
        assertEquals("سند، کارکرد و سابقه تصادف را بررسی کنید و خودرو را به کارشناس نشان دهید.",
                text(post, R.id.show_content_txt).trim());

        // Reuses the same main screen, now switched to its profile tab.
        ActBlog all = profileRow(main, R.id.frg_pfile_rl_blog);
        RecyclerView allPosts = all.findViewById(R.id.select_cat_lstview);
        waitFor(() -> count(allPosts) > 0);
        assertEquals(4, count(allPosts));
        assertEquals("اجاره یا خرید آپارتمان؟", rowText(allPosts, 0));
        assertEquals("قرارداد اجاره را چگونه بنویسیم؟", rowText(allPosts, 3));
    }

    @Test
    public void rulesAndAboutRowsShowTheSettingsTexts() throws Exception {
        sync();
        Act_Main main = openMain();
        // The rules and about rows both open Act_ShowContent, and the title and body come from the
        // synced settings.
        Act_ShowContent rules = profileRow(main, R.id.frg_pfile_rl_rule);
        assertEquals("قوانین", text(rules, R.id.bar_txt_title));
        assertTrue(text(rules, R.id.show_content_txt).contains("آگهی باید با دسته بندی آن همخوان باشد."));
        Act_ShowContent about = profileRow(main, R.id.frg_pfile_rl_info);
        assertEquals("درباره ما", text(about, R.id.bar_txt_title));
        assertTrue(text(about, R.id.show_content_txt).contains("پشتیبانی: support@example.com"));
    }

    @Test
    public void englishChosenFromTheProfileShowsTheTextsInEnglish() throws Exception {
        sync();
        Act_Main main = openMain();
        Act_Lang languages = profileRow(main, R.id.frg_pfile_rl_lan);
        RecyclerView list = languages.findViewById(R.id.select_cat_lstview);
        // Two languages are offered, and English is the second row.
        assertEquals(2, count(list));
        assertEquals("English", rowText(list, 1));
        tapRow(list, 1);
        // Choosing a language starts a new Act_Main and finishes the picker, so the new screen is
        // built with the English texts.
        Act_Main english = follow(languages);
        assertTrue(languages.isFinishing());
        for (String shown : new String[]{"Search", "Profile", "Bookmarks", "Rules", "About us", "Blog"}) {
            assertTrue(shown, shows(english, shown));
        }
        // The Persian rules title is gone, so the texts were replaced and not merely added to.
        assertFalse(shows(english, "قوانین"));
    }

    @Test
    public void settingsWithoutColoursGiveTheBuiltInOnes() throws Exception {
        // Each colour key the settings expose, checked against three inputs: no pref at all, an
        // app_setting without the keys, and keys sent empty.
        String[] colours = {AppSettings.BAR_BG_COLOR, AppSettings.BAR_TEXT_COLOR, AppSettings.MAIN_BG_COLOR,
                AppSettings.TAB_BG_COLOR, AppSettings.TAB_TEXT_COLOR, AppSettings.BUTTON_BG_COLOR,
                AppSettings.BUTTON_TEXT_COLOR, AppSettings.VIP_TEXT_COLOR, AppSettings.SOLD_TEXT_COLOR,
                AppSettings.CELL_BG_COLOR, AppSettings.CLR_ITEM_BG, AppSettings.CLR_ITEM_TEXT, AppSettings.FIELD_BG_COLOR,
                AppSettings.FIELD_TEXT_COLOR, AppSettings.FIELD_ICON, AppSettings.PRICE_TEXT_COLOR, AppSettings.ACCENT_KEY};
        // no pref, a pref without the keys, keys the server sent empty
        for (String json : new String[]{"", "{\"app_setting\":{}}", "{\"app_setting\":{\"clr_act_bg\":\"\",\"clr_item_text\":\"\"}}"}) {
            AppSettings settings = new AppSettings(json);
            for (String key : colours) {
                // Color.parseColor throws IllegalArgumentException on an empty or malformed value,
                // so this line proves every key falls back to a usable colour.
                Color.parseColor("#" + settings.getValue(key));
            }
            assertEquals("ce3b3c", settings.getValue(AppSettings.BAR_BG_COLOR));
        }
        // A value the server did send wins over the fallback; clr_act_bg is the key that
        // BAR_BG_COLOR reads.
        assertEquals("123456", new AppSettings("{\"app_setting\":{\"clr_act_bg\":\"123456\"}}").getValue(AppSettings.BAR_BG_COLOR));

        // before the first sync has stored any settings, the main screen and a ticket draw in those colours
        Act_Main main = openMain();
        // No sync() ran in this test, so the list and the ticket screen draw with only the
        // built-in colours.
        tapRow(main.findViewById(R.id.frg_tickets_lstview), 0);
        Act_ShowTickets screen = follow(main);
        // Reaching the title shows the ticket screen built its views with those colours instead of
        // failing on a colour value.
        assertEquals("پژو ۲۰۶ مدل ۱۳۹۰", text(screen, R.id.content_act_show_tickets_txttitle));
    }
}
