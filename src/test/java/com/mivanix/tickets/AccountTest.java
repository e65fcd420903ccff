/*
 * Drives the profile tab's account flows end to end against the test server that AppTestBase
 * starts for each test. Each test first runs sync() so the app holds the server's settings, and
 * then either logs in through the UI or stores a login with login(). Only then does it build
 * Act_Main through openProfile or openRow. The field main holds the screen that openProfile built
 * last, and text() reads from it, so text() works only after one of those helpers has run.
 * Outcomes are checked three ways: on screen, in the stored pref_info_login JSON, and by logging
 * in to the server directly with serverLogin.
 */
package com.mivanix.tickets;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanix.tickets.Act.Act_Login;
import com.mivanix.tickets.Act.Act_Main;
import com.mivanix.tickets.Custom.ConfirmDialog;
import com.mivanix.tickets.Custom.LoginDialog;
import com.mivanix.tickets.Module_Register.Act.Act_ChengePass;
import com.mivanix.tickets.Module_Register.Act.Act_CoustomEdit;
import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile tab's account jobs: logging in (in the dialog or on Act_Login, as the register form's login_type says),
 * logging out, editing the profile and changing the password.
 */
public class AccountTest extends AppTestBase {
    /**
     * Replaced on each openProfile call; null until the first one, so text() must not run before
     * it.
     */
    private ActivityController<Act_Main> main;

    @Test
    public void loginInDialogFromProfile() throws Exception {
        sync();
        openProfile();
        // With the register form the sync stored, the login row opens LoginDialog in place, which
        // the cast on the next line relies on.
        main.get().findViewById(R.id.frg_pfile_rl_login).performClick();
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        loginForm(dialog.findViewById(R.id.login_edt_user), "ali", "ali123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login request answers on its own thread, so the looper is pumped until the dialog
        // closes rather than idled once.
        waitFor(() -> !dialog.isShowing());

        // Only a logged-in profile shows the username label, so this line shows the tab was
        // refreshed from the stored login.
        assertTrue(shows(main.get(), "نام کاربری:"));
        assertEquals("ali", text(R.id.frg_pfile_txt_username));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.frg_pfile_txt_logout).getVisibility());
    }

    @Test
    public void loginOnScreenWhenRegisterFormAsks() throws Exception {
        sync();
        // Overwrites the synced register form after sync() so that login_type 2 is in force when
        // the profile tab reads it and the row starts Act_Login.
        prefs.putString("pref_register_frm", "{\"login_type\":2,\"mode\":0,\"hint\":\"ایمیل\"}");
        openProfile();
        main.get().findViewById(R.id.frg_pfile_rl_login).performClick();
        Intent screen = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Act_Login.class.getName(), screen.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(Act_Login.class, screen).setup().get();
        // Logging in with the email still shows the username "ali" at the end, so the server maps
        // the address to that account.
        loginForm(login.findViewById(R.id.login_edt_user), "ali@example.com", "ali123");
        login.findViewById(R.id.login_btn_login).performClick();
        // The login screen finishes only after the server accepts the login.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Cycles main through stop and restart as returning from the login screen would, so the
        // username is checked after the tab has seen the stored login.
        main.pause().stop().restart().start().resume();
        assertEquals("ali", text(R.id.frg_pfile_txt_username));
    }

    /** An empty field is marked and nothing is sent; a refused login shows the server's message and keeps the dialog open. */
    @Test
    public void refusedLoginKeepsDialogOpen() throws Exception {
        sync();
        openProfile();
        main.get().findViewById(R.id.frg_pfile_rl_login).performClick();
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        EditText pass = dialog.findViewById(R.id.login_edt_pass);
        loginForm(dialog.findViewById(R.id.login_edt_user), "ali", "");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single idle is enough here because an empty field is rejected before any request goes
        // out.
        idle();
        assertTrue(pass.getError().toString().endsWith("نمی تواند خالی باشد"));
        // No toast means no server answer came back, so no request was sent.
        assertNull(ShadowToast.getLatestToast());

        // One character short of the account's password "ali123", so the server refuses the login.
        pass.setText("ali12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("نام کاربری یا رمز عبور درست نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Nothing is stored on a refusal: the pref still reads as its default.
        assertEquals("", prefs.getString("pref_info_login", ""));
    }

    @Test
    public void logoutAfterConfirm() throws Exception {
        sync();
        // The login is stored before openProfile so that the tab is built in its logged-in state
        // and the logout row is present.
        login("ali", "ali123");
        openProfile();
        main.get().findViewById(R.id.frg_pfile_txt_logout).performClick();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout needs no server call, so one idle settles the confirm dialog's click.
        idle();

        assertEquals("", prefs.getString("pref_info_login", ""));
        assertEquals("ورود / ثبت نام", text(R.id.frg_pfile_txt_login));
        assertEquals(View.GONE, main.get().findViewById(R.id.frg_pfile_ln_info).getVisibility());
    }

    @Test
    public void editProfile() throws Exception {
        sync();
        login("ali", "ali123");
        Activity edit = openRow(R.id.frg_pfile_rl_edit, Act_CoustomEdit.class);
        EditText name = edit.findViewById(R.id.form_edt_first);
        // The form is prefilled from the stored user, here its display name and, on the next line,
        // its email.
        assertEquals("علی رضایی", name.getText().toString());
        assertEquals("ali@example.com", ((EditText) edit.findViewById(R.id.form_edt_second)).getText().toString());
        name.setText("علی رضایی نژاد");
        edit.findViewById(R.id.form_btn_ok).performClick();
        waitFor(edit::isFinishing);

        assertEquals("حساب کاربری ویرایش شد", ShadowToast.getTextOfLatestToast());
        // The edit updates the locally stored login as well as the server's copy, which the next
        // line reads back by logging in again.
        assertEquals("علی رضایی نژاد", storedUser().getString("display_name"));
        assertEquals("علی رضایی نژاد", serverLogin("ali", "ali123").getJSONObject("user").getString("display_name"));
    }

    /** A wrong current password shows the server's message and keeps the screen; the right one changes it. */
    @Test
    public void changePassword() throws Exception {
        sync();
        prefs.putString("pref_register_frm", "{\"login_type\":2,\"mode\":0,\"hint\":\"ایمیل\"}");
        login("ali", "ali123");
        Activity change = openRow(R.id.frg_pfile_rl_changepass, Act_ChengePass.class);
        EditText old = change.findViewById(R.id.form_edt_first);
        old.setText("ali000");
        ((EditText) change.findViewById(R.id.form_edt_second)).setText("ali456");
        change.findViewById(R.id.form_btn_ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("رمز عبور کنونی درست نیست", ShadowToast.getTextOfLatestToast());
        // A refused change leaves the screen open so the user can correct the current password.
        assertFalse(change.isFinishing());

        old.setText("ali123");
        change.findViewById(R.id.form_btn_ok).performClick();
        waitFor(change::isFinishing);
        assertEquals("رمز عبور تغییر کرد", ShadowToast.getTextOfLatestToast());
        // Logging in with the new password succeeds ("1"), and the next line shows the old one is
        // now refused ("0").
        assertEquals("1", serverLogin("ali", "ali456").getString("result"));
        assertEquals("0", serverLogin("ali", "ali123").getString("result"));
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen on its profile tab. */
    private void openProfile() {
        // Builds a fresh Act_Main each time, so a test that calls this twice loses the earlier
        // screen's state.
        main = Robolectric.buildActivity(Act_Main.class).setup();
        main.get().findViewById(R.id.main_content_btn_pfile).performClick();
        // Lets the pager finish switching to the profile page before any view on it is used.
        idle();
    }

    /** Taps a row of the profile tab and opens the screen it starts, which must be screen. */
    private Activity openRow(int row, Class<? extends Activity> screen) {
        openProfile();
        View view = main.get().findViewById(row);
        // Fails early when the row is hidden, because performClick on a hidden view would still
        // start the screen.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Takes the intent the click recorded; Robolectric only records it, so the test builds the
        // screen itself on the next line.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static void loginForm(EditText user, String name, String password) {
        user.setText(name);
        ((EditText) ((View) user.getParent()).findViewById(R.id.login_edt_pass)).setText(password);
    }

    private String text(int id) {
        // Reads from the last screen openProfile built, not from any screen started since.
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private JSONObject storedUser() throws Exception {
        // Throws JSONException when nothing is stored, because an empty string is not valid JSON.
        return new JSONObject(prefs.getString("pref_info_login", "")).getJSONObject("user");
    }

    private static JSONObject serverLogin(String user, String password) throws Exception {
        // Calls the server directly, bypassing the app, so it shows what the server holds; the
        // reply carries "result" and, on success, "user".
        return new JSONObject(ApiRequest.request(ApiUrls.loginUrl(), ApiUrls.loginParams(user, password)));
    }
}
