/*
 * Drives the login, registration and password-reset screens end to end under Robolectric, checking
 * the field errors, toasts, dialogs, saved session values and next-started activities that each
 * screen produces. Each test launches an activity, types into fields by view id and clicks. Where
 * the screen answers asynchronously, the test waits on an idleUntil condition before asserting.
 * The two private helpers read a TextInputLayout error and fill the whole registration form in one
 * call, so every fillRegister call is a full submission.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravomex.snbattlezone.classes.SessionManager;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in, forgot password, the terms and privacy links. */
public class AuthTest extends AppTestBase {

    /**
     * Reads the error currently set on the TextInputLayout with id til. A null result means no
     * error is shown, which one test uses as its wait condition.
     */
    private static CharSequence error(Activity a, int til) {
        return ((TextInputLayout) a.findViewById(til)).getError();
    }

    /**
     * Types all five registration fields and then presses register. The same screen is reused
     * across calls, so each call overwrites every field before submitting.
     */
    private static void fillRegister(Activity a, String name, String username, String email, String password, String confirm) {
        type(a, R.id.etFullName, name);
        type(a, R.id.etUsername, username);
        type(a, R.id.etEmail, email);
        type(a, R.id.etPassword, password);
        type(a, R.id.etConfirmPassword, confirm);
        click(a, R.id.btnRegister);
    }

    @Test
    public void newUserRegistersAndReachesDashboard() {
        // Reaches the register screen the way a user would: launch login, click the go-to-register
        // link, then follow the started intent into RegisterActivity.
        RegisterActivity register = (RegisterActivity) follow(clickThrough(launch(LoginActivity.class), R.id.tvGoToRegister));
        fillRegister(register, "New Player", "newbie_1", "newbie1@snbattlezone.test", "secret12", "secret12");
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with getNextStartedActivity.
        idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // A fresh SessionManager on the application context reads back what the register flow
        // saved, independent of the activity that saved it.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals("newbie_1", session.getUsername());
        assertEquals(7, session.getUserId());
    }

    /**
     * Clicks the view and hands back the same activity, so the click can be nested inside
     * follow(...) in one expression.
     */
    private static Activity clickThrough(Activity a, int id) {
        click(a, id);
        return a;
    }

    @Test
    public void registerChecksEveryFieldAndRefusesTakenUsername() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Every field breaks its rule here: a two-letter name, a username with '!', an address
        // with no at-sign, a three-character password and a mismatched confirmation. All five
        // errors are asserted with no wait, so validation happens before any request.
        fillRegister(register, "Al", "a!", "not-an-email", "123", "456");
        assertEquals("Enter your full name", error(register, R.id.tilFullName));
        assertEquals("3-20 letters, digits or _", error(register, R.id.tilUsername));
        assertEquals("Enter a valid email", error(register, R.id.tilEmail));
        assertEquals("At least 6 characters", error(register, R.id.tilPassword));
        assertEquals("Passwords do not match", error(register, R.id.tilConfirmPassword));

        // This is valid input with a username the server already holds. The refusal arrives as a
        // toast, and no next activity is started.
        fillRegister(register, "Copy Cat", "ace_sniper", "copycat@snbattlezone.test", "secret12", "secret12");
        idleUntil(() -> "This username is already taken".equals(toast()));
        assertNull(shadowOf(register).getNextStartedActivity());

        // Here the username is new but the email is already registered. The server's refusal lands
        // as an error on the email field instead of a toast, so the wait is on that error
        // appearing.
        fillRegister(register, "Demo Again", "demo_again", "player@snbattlezone.test", "secret12", "secret12");
        idleUntil(() -> error(register, R.id.tilEmail) != null);
        assertEquals("This email is already registered", error(register, R.id.tilEmail));
    }

    @Test
    public void demoPlayerLogsInToDashboard() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.etEmail, "player@snbattlezone.test");
        type(login, R.id.etPassword, "player123");
        click(login, R.id.btnLogin);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("player", new SessionManager(RuntimeEnvironment.getApplication()).getUsername());
    }

    @Test
    public void loginRefusesBadEmailWrongPasswordAndBlockedAccount() {
        LoginActivity login = launch(LoginActivity.class);
        // Both fields fail locally, with an address missing its domain and an empty password, and
        // each gets its own field error at once.
        type(login, R.id.etEmail, "player@");
        type(login, R.id.etPassword, "");
        click(login, R.id.btnLogin);
        assertEquals("Enter a valid email", error(login, R.id.tilEmail));
        assertEquals("Enter your password", error(login, R.id.tilPassword));

        type(login, R.id.etEmail, "player@snbattlezone.test");
        type(login, R.id.etPassword, "wrong-password");
        click(login, R.id.btnLogin);
        // A wrong password is reported only as a toast, not as an error on either field.
        idleUntil(() -> "Incorrect email or password".equals(toast()));

        // A blocked account gets a dialog carrying the block reason, and the login screen starts
        // no other activity.
        type(login, R.id.etEmail, "blocked@snbattlezone.test");
        type(login, R.id.etPassword, "blocked123");
        click(login, R.id.btnLogin);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Use of hacks in a tournament",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBlockReason)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsResetForValidEmailOnly() {
        // Reached through the forgot-password link on login. A malformed address is refused on its
        // field before anything is sent.
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) follow(clickThrough(launch(LoginActivity.class), R.id.tvForgotPassword));
        type(forgot, R.id.etResetEmail, "player@bad");
        click(forgot, R.id.btnSendReset);
        assertEquals("Enter a valid email address", error(forgot, R.id.tilResetEmail));

        type(forgot, R.id.etResetEmail, "player@snbattlezone.test");
        click(forgot, R.id.btnSendReset);
        // On success the screen switches to its success state, echoes the address back and leaves
        // the send button disabled.
        idleUntil(() -> forgot.findViewById(R.id.successState).getVisibility() == View.VISIBLE);
        assertEquals("We've sent instructions to player@snbattlezone.test", text(forgot, R.id.tvSuccessEmail));
        assertTrue(!forgot.findViewById(R.id.btnSendReset).isEnabled());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        LoginActivity login = launch(LoginActivity.class);
        TextView terms = login.findViewById(R.id.tvTerms);
        // Both links are ClickableSpans inside one TextView, so the test pulls the spans out of
        // its Spanned text and calls onClick directly. Index 0 opens terms and index 1 opens
        // privacy.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Privacy is followed into WebActivity to check the title and the URL the WebView loaded,
        // which is baseUrl plus the page query.
        links[1].onClick(terms);
        WebActivity page = (WebActivity) follow(login);
        assertEquals("Privacy Policy", text(page, R.id.tvTitle));
        assertEquals(baseUrl + "page.php?page=privacy-policy", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // For terms only the url extra of the started intent is checked, without launching the
        // page.
        links[0].onClick(terms);
        assertEquals(baseUrl + "page.php?page=terms", shadowOf(login).getNextStartedActivity().getStringExtra("url"));
    }
}
