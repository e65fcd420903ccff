/*
 * Drives ticket posting and editing end to end under Robolectric against the test server. Each
 * flow builds the real activities in the order a user reaches them, and each screen gets the
 * Intent that the previous one started. Each test then checks toasts, views, stored preferences
 * and the tickets the server returns. Activities and the intents that started them are kept in
 * fields, so a later step can feed a result back to the screen that asked for it. Server state is
 * read back through ApiRequest with a freshly fetched login token, so the assertions see what was
 * stored rather than what a screen showed.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.tickets.Act.Act_Edit_Tikets;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Act.Act_MyTicket;
import com.mivanix.tickets.Act.Act_PayMarket;
import com.mivanix.tickets.Act.Act_Select_Cat;
import com.mivanix.tickets.Act.Act_Send_Tikets;
import com.mivanix.tickets.Act.Act_Webview;
import com.mivanix.tickets.Custom.PaymentDialog;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting a ticket (Act_Main's add button, Act_Select_Cat, Act_Send_Tikets, the payment dialog and the payment screens),
 * the user's tickets and editing one (profile row, Act_MyTicket, Act_Edit_Tikets), and the form's rules.
 */
public class TicketFormTest extends AppTestBase {
    /**
     * Set by openForm and openEdit; the payment tests read the next started Intent from it to find
     * the screen that the payment dialog opened.
     */
    private Act_Main main;
    private Act_Select_Cat selectCat;
    /**
     * selectIntent is the Intent main started and formIntent the one selectCat started;
     * receiveResult needs these same Intent objects to hand a result back to the activity that
     * started them.
     */
    private Intent selectIntent, formIntent;
    private Act_Send_Tikets form;
    /**
     * Set only by openEdit, which leaves behind the list screen that opened the edit.
     */
    private Act_MyTicket myTicketList;
    /**
     * Kept so a saved edit can be reported to myTicketList, and so the edit screen can be rebuilt
     * from the same Intent after the server is stopped.
     */
    private Intent editIntent;

    @Test
    public void postLoggedOutSignsUpAndPostsWithPicture() throws Exception {
        // No login is stored here, so the form takes the logged-out way and must show the email
        // card.
        sync();
        openForm("وسایل نقلیه", "خودرو");
        assertEquals(View.VISIBLE, form.findViewById(R.id.card_view_email).getVisibility());
        text(form, R.id.act_send_tickets_edt_email, "newuser@example.com");
        fill(form, "پژو ۴۰۵ دوگانه سوز", "فنی سالم");
        addCameraPicture(form);
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        // The dialog only appears once the server has answered the send, so this wait also covers
        // the sign-up and the picture upload.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PaymentDialog);

        // The car category costs 20,000, and the dialog shows the total with a thousands
        // separator.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "20,000"));
        assertEquals("آگهی ثبت شد و پس از پرداخت منتشر می شود\nرمز عبور به ایمیل شما فرستاده شد", ShadowToast.getTextOfLatestToast());
        // The sign-up leaves the new login JSON in pref_info_login; its token is then used to read
        // the server's copy of the ticket.
        JSONObject login = new JSONObject(prefs.getString("pref_info_login", ""));
        assertEquals("newuser@example.com", login.getJSONObject("user").getString("user_login"));
        // myTickets lists newest first, so index 0 is the ticket just posted.
        JSONObject ticket = myTickets(login.getString("token")).getJSONObject(0);
        assertEquals("پژو ۴۰۵ دوگانه سوز", ticket.getString("title"));
        assertEquals(1, ticket.getJSONArray("pictures").length());
    }

    @Test
    public void postLoggedInUploadsPictureAndPaysOnGatewayPage() throws Exception {
        PaymentDialog dialog = payDialog(true);
        assertTrue(shows(dialog.getWindow().getDecorView(), "20,000"));
        dialog.findViewById(R.id.dlg_payment_btn_pay).performClick();

        // Paying closes the form before the gateway opens, and the next started Intent is the web
        // view screen.
        assertTrue(form.isFinishing());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Act_Webview.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra(Act_Webview.EXTRA_URL);
        // The web view screen is built from that Intent; its WebView is the first child of the
        // content view and must have loaded exactly the url extra.
        Activity web = Robolectric.buildActivity(Act_Webview.class, page).setup().get();
        assertEquals(url, shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        // Fetching the same url directly shows the page's content: the title, the amount with no
        // separator, and the unpaid state.
        String html = ApiRequest.request(url, null);
        assertTrue(html.contains("پژو ۴۰۵ دوگانه سوز") && html.contains("20000") && html.contains("پرداخت نشده"));

        JSONObject ticket = myTickets(token("sara", "sara123")).getJSONObject(0);
        assertEquals("پژو ۴۰۵ دوگانه سوز", ticket.getString("title"));
        assertEquals(1, ticket.getJSONArray("pictures").length());
        // The sent form closes the category screen, and the main screen then shows the user's tickets.
        shadowOf(selectCat).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
        // The form's result code, passed on through the category screen, makes that screen finish
        // too.
        assertTrue(selectCat.isFinishing());
        // Main receives the category screen's result for the Intent it started, and answers by
        // opening the user's ticket list.
        shadowOf(main).receiveResult(selectIntent, shadowOf(selectCat).getResultCode(), null);
        assertEquals(Act_MyTicket.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storePaymentIsToldUnpaidAndCloses() throws Exception {
        // The store is made to report the purchase as unpaid, so Act_PayMarket takes its failure
        // branch.
        StoreBilling.setPaidForTest(false);
        PaymentDialog dialog = payDialog(false);
        RecyclerView ways = dialog.findViewById(R.id.dlg_payment_list);
        // The second payment row's radio button selects the way that leads to Act_PayMarket; idle
        // lets the selection settle before pay is pressed.
        ways.getLayoutManager().findViewByPosition(1).findViewById(R.id.cell_adp_pay_rd).performClick();
        idle();
        dialog.findViewById(R.id.dlg_payment_btn_pay).performClick();

        assertTrue(form.isFinishing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Act_PayMarket.class.getName(), store.getComponent().getClassName());
        // ext_sku names the product that the store screen is asked to sell.
        assertEquals("sku_special", store.getStringExtra("ext_sku"));
        Activity payMarket = Robolectric.buildActivity(Act_PayMarket.class, store).setup().get();
        assertEquals("پرداخت سفارش 1001 انجام نشد", ShadowToast.getTextOfLatestToast());
        // After the failure toast, the store screen finishes on its own.
        assertTrue(payMarket.isFinishing());
    }

    @Test
    public void cancelledPaymentClosesFormAndLeavesTicketUnpaid() throws Exception {
        // No picture is added, so the dialog comes straight after the send.
        PaymentDialog dialog = payDialog(false);
        dialog.findViewById(R.id.dlg_payment_txt_cancel).performClick();
        idle();

        assertTrue(form.isFinishing());
        // Cancelling still ends the form with RESULT_OK, because the ticket was already saved; the
        // server holds it as awaiting payment.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("پرداخت لغو شد؛ آگهی پس از پرداخت منتشر می شود", ShadowToast.getTextOfLatestToast());
        assertEquals("در انتظار پرداخت", myTickets(token("sara", "sara123")).getJSONObject(0).getString("status"));
    }

    /** A free category's total is 0: no payment dialog, the form closes with RESULT_OK and the ticket is published. */
    @Test
    public void freeCategoryClosesFormWithoutPayment() throws Exception {
        sync();
        login("reza", "reza123");
        openForm("کالای دیجیتال", "موبایل");
        fill(form, "گوشی نوکیا", "سالم");
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        // With nothing to pay and no dialog to wait for, the form finishing is the sign that the
        // send is done.
        waitFor(form::isFinishing);

        assertFalse(ShadowDialog.getLatestDialog() instanceof PaymentDialog);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("آگهی شما منتشر شد", ShadowToast.getTextOfLatestToast());
        JSONObject ticket = myTickets(token("reza", "reza123")).getJSONObject(0);
        assertEquals("گوشی نوکیا", ticket.getString("title"));
        assertEquals("منتشر شده", ticket.getString("status"));
    }

    /**
     * Logged out, the form asks for an email and signs up (a known email posts as that user, with no password note)
     * and stores the login; the next form then goes the logged-in way: no email asked, posted as the stored user.
     */
    @Test
    public void sendPathFollowsStoredLogin() throws Exception {
        sync();
        openForm("کالای دیجیتال", "لپ تاپ");
        // An email the server already knows is given, so the form logs in as that user and shows
        // no password note.
        text(form, R.id.act_send_tickets_edt_email, "sara@example.com");
        fill(form, "لپ تاپ اچ پی", "کم کار");
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        waitFor(form::isFinishing);
        assertEquals("آگهی شما منتشر شد", ShadowToast.getTextOfLatestToast());
        // The stored login is the existing user's, not a new account made from the email.
        assertEquals("sara", new JSONObject(prefs.getString("pref_info_login", "")).getJSONObject("user").getString("user_login"));

        // A fresh main screen and form read the login stored by the first send, so the email card
        // is gone.
        openForm("کالای دیجیتال", "لپ تاپ");
        assertEquals(View.GONE, form.findViewById(R.id.card_view_email).getVisibility());
        fill(form, "لپ تاپ دل", "نو");
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        waitFor(form::isFinishing);
        // Newest first: index 0 is the second post and index 1 the first, both under the same
        // user.
        JSONArray saras = myTickets(token("sara", "sara123"));
        assertEquals("لپ تاپ دل", saras.getJSONObject(0).getString("title"));
        assertEquals("لپ تاپ اچ پی", saras.getJSONObject(1).getString("title"));
    }

    /** The sign-up form's checks, in their order; none lets the ticket out. */
    @Test
    public void signUpFormValidationMessages() throws Exception {
        sync();
        // The settings are rewritten before the form opens, so the form reads the picture rule
        // from them.
        requireImages();
        openForm("وسایل نقلیه", "خودرو");
        View send = form.findViewById(R.id.act_send_tickets_btnsend);
        // The email check comes before every other check, so this address is refused while the
        // title is still empty.
        text(form, R.id.act_send_tickets_edt_email, "ali@example");
        send.performClick();
        assertEquals("ایمیل معتبر نیست", ShadowToast.getTextOfLatestToast());
        text(form, R.id.act_send_tickets_edt_email, "ali@example.com");
        // Each step fills one more field, and the next click shows the next check's message:
        // email, title, picture, description, then the rules box.
        send.performClick();
        assertEquals("عنوان نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        text(form, R.id.act_send_tickets_edt_title, "پژو");
        send.performClick();
        assertEquals("دست کم یک عکس برای آگهی بگذارید", ShadowToast.getTextOfLatestToast());
        addCameraPicture(form);
        send.performClick();
        assertEquals("توضیحات نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        text(form, R.id.act_send_tickets_edt_des, "سالم");
        send.performClick();
        assertEquals("لطفا قوانین و مقررات را بپذیرید", ShadowToast.getTextOfLatestToast());
        // After the last refusal nothing was sent: no login was stored and the form is still open.
        idle();
        assertEquals("", prefs.getString("pref_info_login", ""));
        assertFalse(form.isFinishing());
    }

    /** The logged-in form checks title, description and the required pictures before it sends. */
    @Test
    public void loggedInFormValidationMessages() throws Exception {
        sync();
        requireImages();
        login("reza", "reza123");
        // The count is taken first, so the final assertion shows that no refused send added a
        // ticket.
        int tickets = myTickets(token("reza", "reza123")).length();
        openForm("وسایل نقلیه", "خودرو");
        View send = form.findViewById(R.id.act_send_tickets_btnsend);
        // Logged in, the order differs from sign-up: title, description, then pictures, with no
        // email check.
        send.performClick();
        assertEquals("عنوان نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        text(form, R.id.act_send_tickets_edt_title, "پژو");
        send.performClick();
        assertEquals("توضیحات نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        text(form, R.id.act_send_tickets_edt_des, "سالم");
        send.performClick();
        assertEquals("دست کم یک عکس برای آگهی بگذارید", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(tickets, myTickets(token("reza", "reza123")).length());
        assertFalse(form.isFinishing());
    }

    /** A login the server no longer knows: the order is refused with the server's message, and the form stays to send again. */
    @Test
    public void refusedOrderIsToldAndTheFormStays() throws Exception {
        sync();
        login("sara", "sara123");
        // Only the token inside the stored login is replaced, so the app still counts as logged in
        // while the server refuses it.
        prefs.putString("pref_info_login", new JSONObject(prefs.getString("pref_info_login", "")).put("token", "expired").toString());
        openForm("وسایل نقلیه", "خودرو");
        fill(form, "پژو ۴۰۵ دوگانه سوز", "فنی سالم");
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        // The wait ends on the server's refusal message rather than on the form closing.
        waitFor(() -> "ابتدا وارد شوید".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // The sending loader text must be gone, so the form can be sent again.
        assertFalse(shows(form, form.getString(R.string.loading_send_tickets)));
        assertFalse(form.isFinishing());
    }

    /** The rows of a category without a picture hide its image; a row shown again for a category with one shows it. */
    @Test
    public void categoryRowsShowTheirPictureAfterOneWithout() throws Exception {
        sync();
        main = Robolectric.buildActivity(Act_Main.class).setup().get();
        main.findViewById(R.id.bar_ln_addtikets).performClick();
        selectCat = Robolectric.buildActivity(Act_Select_Cat.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = selectCat.findViewById(R.id.select_cat_lstview);
        // Row 1 of the top level has no picture, so its image view is hidden.
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(1).findViewById(R.id.cell_cats_imgcat).getVisibility());
        // Tapping row 0 lists that category's children in the same RecyclerView, which can rebind
        // the row view that hid its image.
        tapRow(list, 0);
        assertTrue(shows(list, "موتورسیکلت"));
        // Row 1 now belongs to a category with a picture, and its image must be visible again.
        assertEquals(View.VISIBLE, list.getLayoutManager().findViewByPosition(1).findViewById(R.id.cell_cats_imgcat).getVisibility());
    }

    @Test
    public void myTicketOpensInEditScreen() throws Exception {
        sync();
        login("ali", "ali123");
        // The server's newest ticket is read before the edit screen opens, as the reference the
        // loaded fields are compared with.
        JSONObject newest = myTickets(token("ali", "ali123")).getJSONObject(0);
        Act_Edit_Tikets edit = openEdit();
        assertEquals(newest.getString("title"), ((EditText) edit.findViewById(R.id.act_send_tickets_edt_title)).getText().toString());
        assertEquals(newest.getString("content"), ((EditText) edit.findViewById(R.id.act_send_tickets_edt_des)).getText().toString());
        // There is one picture row for each picture URL the server holds.
        assertEquals(newest.getJSONArray("pictures").length(), count(edit.findViewById(R.id.act_send_tickets_lstpic)));
        // the map part's title reads in the field text colour, as on the posting screen
        assertEquals(Color.parseColor("#000000"), ((TextView) edit.findViewById(R.id.act_send_title_map)).getCurrentTextColor());
        // a location request that was broken off opens no map
        edit.onRequestPermissionsResult(124, new String[0], new int[0]);
        // With empty permission and result arrays, the screen treats location as refused and only
        // explains why the map needs it.
        assertEquals("برای استفاده بهتر از نقشه در این بخش نیاز به دسترسی مکانیابی حدودی می باشد.", ShadowToast.getTextOfLatestToast());
    }

    /** Rooms became required after reza's garden was posted without them: the untouched field is asked for. */
    @Test
    public void editAsksForARequiredFieldTheTicketLacks() throws Exception {
        sync();
        login("reza", "reza123");
        // The edit screen is built directly from one ticket's JSON fetched from the server and a
        // category id, without going through the list.
        Act_Edit_Tikets edit = Robolectric.buildActivity(Act_Edit_Tikets.class, new Intent(context, Act_Edit_Tikets.class)
                .putExtra(Act_Edit_Tikets.EXTRA_TICKETS_JSON, ApiRequest.request(ApiUrls.ticketUrl(), ApiUrls.ticketIdParams(144)))
                .putExtra("ext_cateid", "22")).setup().get();
        // The loader hides once the category's fields have been fetched and filled in.
        waitFor(() -> edit.findViewById(R.id.act_send_tickets_rl_loader).getVisibility() == View.GONE);
        // The rules box is accepted, so the check that is reached is the required field the ticket
        // lacks.
        edit.findViewById(R.id.act_send_tickets_icrule).performClick();
        edit.findViewById(R.id.act_send_tickets_btnsend).performClick();
        assertEquals("تعداد اتاق نمی تواند خالی باشد.", ShadowToast.getTextOfLatestToast());
        idle();
        assertFalse(edit.isFinishing());
    }

    /**
     * The server takes the edit but refuses the new picture (its limit fell since the sync), and later does not
     * answer when the edit screen asks for its fields: both are told.
     */
    @Test
    public void editFailuresAreTold() throws Exception {
        sync();
        login("ali", "ali123");
        // The limit is lowered after the sync, so the app still allows a second picture while the
        // server refuses it.
        server.putSetting("max_pics", "1");
        Act_Edit_Tikets edit = openEdit();
        text(edit, R.id.act_send_tickets_edt_title, "پژو ۲۰۶ تیپ ۲");
        addCameraPicture(edit);
        edit.findViewById(R.id.act_send_tickets_icrule).performClick();
        edit.findViewById(R.id.act_send_tickets_btnsend).performClick();
        // No toast was shown before, so a count of 1 is the first error.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("خطا در اتصال\nخطا در برقراری ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The title change was still saved even though the picture upload failed.
        assertEquals("پژو ۲۰۶ تیپ ۲", myTickets(token("ali", "ali123")).getJSONObject(0).getString("title"));

        server.stop();
        // With the server stopped, a new edit screen from the kept Intent fails to fetch its
        // fields, which makes the second toast.
        Robolectric.buildActivity(Act_Edit_Tikets.class, editIntent).setup();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("خطا در اتصال\nخطا در برقراری ارتباط با سرور", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedTicketIsSavedWithPictureChange() throws Exception {
        sync();
        login("ali", "ali123");
        JSONObject before = myTickets(token("ali", "ali123")).getJSONObject(0);
        Act_Edit_Tikets edit = openEdit();
        text(edit, R.id.act_send_tickets_edt_title, "پژو ۲۰۶ تیپ ۵");
        RecyclerView pictures = edit.findViewById(R.id.act_send_tickets_lstpic);
        // The first picture row's delete text removes the ticket's only existing picture before a
        // new one is added.
        pictures.getLayoutManager().findViewByPosition(0).findViewById(R.id.txtdel).performClick();
        addCameraPicture(edit);
        edit.findViewById(R.id.act_send_tickets_icrule).performClick();
        edit.findViewById(R.id.act_send_tickets_btnsend).performClick();
        waitFor(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject after = myTickets(token("ali", "ali123")).getJSONObject(0);
        // The edit keeps the ticket's id, so the server changed it in place instead of adding a
        // new one.
        assertEquals(before.getInt("id"), after.getInt("id"));
        assertEquals("پژو ۲۰۶ تیپ ۵", after.getString("title"));
        JSONArray urls = after.getJSONArray("pictures");
        assertEquals(1, urls.length());
        // One picture remains, and its URL is new, so the old picture was replaced rather than
        // kept.
        assertFalse(urls.getString(0).equals(before.getJSONArray("pictures").getString(0)));
        // The saved edit reloads the list.
        shadowOf(myTicketList).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor(() -> shows(myTicketList, "پژو ۲۰۶ تیپ ۵"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the main screen, taps add, walks the categories by name to the form and waits for its fields. */
    private void openForm(String... categories) throws Exception {
        main = Robolectric.buildActivity(Act_Main.class).setup().get();
        main.findViewById(R.id.bar_ln_addtikets).performClick();
        // Kept for receiveResult, since the category screen's result is routed by this Intent.
        selectIntent = shadowOf(main).getNextStartedActivity();
        selectCat = Robolectric.buildActivity(Act_Select_Cat.class, selectIntent).setup().get();
        RecyclerView list = selectCat.findViewById(R.id.select_cat_lstview);
        for (String name : categories) {
            // Each tap goes one level deeper; tapping the last name, a leaf, starts the form.
            tapRow(list, rowOf(list, name));
        }
        formIntent = shadowOf(selectCat).getNextStartedActivity();
        form = Robolectric.buildActivity(Act_Send_Tikets.class, formIntent).setup().get();
        // The form is ready only once its loader hides, after the category's fields arrive.
        waitFor(() -> form.findViewById(R.id.act_send_tickets_rl_loader).getVisibility() == View.GONE);
    }

    /** As sara: a car ticket (20,000) filled in and sent, with a picture when asked; the payment dialog it opens. */
    private PaymentDialog payDialog(boolean withPicture) throws Exception {
        sync();
        login("sara", "sara123");
        openForm("وسایل نقلیه", "خودرو");
        // A logged-in form has no email card; this also confirms the login took effect.
        assertEquals(View.GONE, form.findViewById(R.id.card_view_email).getVisibility());
        fill(form, "پژو ۴۰۵ دوگانه سوز", "فنی سالم");
        if (withPicture) {
            addCameraPicture(form);
        }
        form.findViewById(R.id.act_send_tickets_btnsend).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PaymentDialog);
        return (PaymentDialog) ShadowDialog.getLatestDialog();
    }

    /** Profile tab, my tickets row, Act_MyTicket, tap on the first ticket: its edit screen with the fields loaded. */
    private Act_Edit_Tikets openEdit() throws Exception {
        main = Robolectric.buildActivity(Act_Main.class).setup().get();
        // The profile tab; idle lets its fragment attach before its my-tickets row is looked up.
        main.findViewById(R.id.main_content_btn_pfile).performClick();
        idle();
        main.findViewById(R.id.frg_pfile_rl_myticket).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(Act_MyTicket.class.getName(), mine.getComponent().getClassName());
        myTicketList = Robolectric.buildActivity(Act_MyTicket.class, mine).setup().get();
        RecyclerView list = myTicketList.findViewById(R.id.select_cat_lstview);
        // The list fills from the server after the screen is set up, so taps wait for a first row.
        waitFor(() -> count(list) > 0);
        tapRow(list, 0);
        editIntent = shadowOf(myTicketList).getNextStartedActivity();
        Act_Edit_Tikets edit = Robolectric.buildActivity(Act_Edit_Tikets.class, editIntent).setup().get();
        waitFor(() -> edit.findViewById(R.id.act_send_tickets_rl_loader).getVisibility() == View.GONE);
        return edit;
    }

    /** Title, description and the accepted rule. */
    private static void fill(Activity screen, String title, String description) {
        text(screen, R.id.act_send_tickets_edt_title, title);
        text(screen, R.id.act_send_tickets_edt_des, description);
        // The rules box is clicked once for each fill, so a form must not be filled twice.
        screen.findViewById(R.id.act_send_tickets_icrule).performClick();
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The picture row, the camera in the source dialog, and a photo the camera app returns in "data". */
    private void addCameraPicture(Activity screen) {
        // A camera activity with an ACTION_IMAGE_CAPTURE default-category filter is registered, so
        // the app's lookup for a camera finds one.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);
        screen.findViewById(R.id.act_send_tickets_rlpic).performClick();
        Dialog source = ShadowDialog.getLatestDialog();
        source.findViewById(R.id.dlg_photo_source_rlcamera).performClick();
        Intent capture;
        // Earlier started Intents are skipped until the capture Intent comes up.
        do {
            // The screen's location permission request was started before.
            capture = shadowOf(screen).getNextStartedActivity();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        // A small solid bitmap in the data extra stands as the thumbnail a camera returns without
        // an output file.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // idle lets the screen add the picture row before the caller goes on.
        idle();
    }

    /** Settings that ask for at least one picture. */
    private void requireImages() throws Exception {
        JSONObject settings = new JSONObject(prefs.getString("pref_setting", ""));
        // The flag is stored as the string "true" inside app_setting, in the form the app reads
        // its settings.
        settings.getJSONObject("app_setting").put("require_images", "true");
        prefs.putString("pref_setting", settings.toString());
    }

    /** The position of the list's row that shows text. */
    private static int rowOf(RecyclerView list, String text) {
        for (int i = 0; i < count(list); i++) {
            // A row must be scrolled to and laid out, or findViewByPosition returns null; count is
            // read again on each pass.
            list.scrollToPosition(i);
            idle();
            if (shows(list.getLayoutManager().findViewByPosition(i), text)) {
                return i;
            }
        }
        // An AssertionError names the missing text, so a renamed category fails the test plainly.
        throw new AssertionError("no row shows " + text);
    }

    private static String token(String user, String password) throws Exception {
        // Each call logs in again and returns a new token, so server reads don't depend on the
        // app's stored login.
        return new JSONObject(ApiRequest.request(ApiUrls.loginUrl(), ApiUrls.loginParams(user, password))).getString("token");
    }

    /** The user's tickets as the server holds them, newest first. */
    private static JSONArray myTickets(String token) throws Exception {
        // The server's list for that token; tests read index 0 as the newest ticket.
        return new JSONArray(ApiRequest.request(ApiUrls.myTicketsUrl(), ApiUrls.userParams(token)));
    }
}
