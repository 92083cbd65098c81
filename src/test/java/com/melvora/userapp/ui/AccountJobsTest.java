/*
 * Account tests that walk real screens against the stub server: logging in and the order monitor
 * it starts, registration with an emailed code, editing the profile and uploading a photo, and
 * keeping the session and cart across a restart. Each test fills EditText fields by their layout
 * order and taps buttons by their text. It then waits for toasts, dialogs or session state.
 */
package com.melvora.userapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melvora.userapp.TestBase;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.OrderStatusService;
import com.melvora.userapp.util.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in, register, profile, what survives a restart. */
public class AccountJobsTest extends TestBase {
    /**
     * Editable fields in depth-first layout order, so index 0 is the first field on screen.
     */
    private static List<EditText> fields(Activity a) {
        return texts(a.getWindow().getDecorView()).stream().filter(t -> t instanceof EditText).map(t -> (EditText) t).collect(Collectors.toList());
    }

    @Test public void logInStartsTheOrderMonitor() {
        signUp("login@example.com");
        // Clears the session after sign-up, so the login screen starts signed out.
        SessionManager.get().login(null, null);
        LoginActivity login = open(LoginActivity.class);
        tap(login, "LOGIN");
        // An empty form is rejected with a toast right after the tap, before any reply could
        // arrive.
        assertEquals("Enter User ID and password", toast());
        fields(login).get(0).setText("login@example.com");
        fields(login).get(1).setText("wrong-pass");
        tap(login, "LOGIN");
        // Waits until a different toast appears, which shows the server's answer to the wrong
        // password has arrived.
        await(() -> !"Enter User ID and password".equals(toast()));
        assertFalse(SessionManager.get().logged());
        fields(login).get(1).setText("secret1");
        tap(login, "LOGIN");
        await(() -> SessionManager.get().logged());
        assertEquals("login@example.com", SessionManager.get().user().optString("email"));
        Activity home = follow(login);
        assertTrue(home instanceof MainActivity);
        // Home started the monitor service while signed in; the intent is taken so the service can
        // be built by hand.
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(OrderStatusService.class.getName(), monitor.getComponent().getClassName());
        OrderStatusService service = Robolectric.buildService(OrderStatusService.class, monitor).create().startCommand(0, 1).get();
        SessionManager.get().logout();
        // Ten seconds of looper time pass after logout; the assertion below expects the service to
        // have stopped itself by then.
        later(10_000);
        assertTrue("signing out stops the monitor", shadowOf(service).isStoppedBySelf());
    }

    @Test public void registerWithTheMailedOtp() {
        RegisterActivity reg = open(RegisterActivity.class);
        List<EditText> f = fields(reg);
        f.get(0).setText("Rina Roy"); f.get(1).setText("rina@example.com"); f.get(2).setText("9812345678"); f.get(3).setText("secret1");
        tap(reg, "CREATE ACCOUNT");
        await(() -> dialogText().contains("Verify your email"));
        String otp = server.lastOtp("rina@example.com");
        assertTrue(otp.matches("\\d{6}"));
        EditText code = (EditText) texts(dialog().getWindow().getDecorView()).stream().filter(t -> t instanceof EditText).findFirst().get();
        // Picks a code that surely differs from the real one.
        code.setText(otp.equals("111111") ? "222222" : "111111");
        tap(dialog().getWindow().getDecorView(), "VERIFY OTP & CREATE ACCOUNT");
        await(() -> code.getError() != null);
        assertEquals("Wrong OTP / ভুল OTP", code.getError().toString());
        code.setText(otp);
        tap(dialog().getWindow().getDecorView(), "VERIFY OTP & CREATE ACCOUNT");
        await(() -> SessionManager.get().logged());
        assertEquals("Rina Roy", SessionManager.get().user().optString("name"));
        assertTrue(follow(reg) instanceof MainActivity);
    }

    @Test public void aSecondCreateAccountTapLeavesOneOtpDialog() {
        RegisterActivity reg = open(RegisterActivity.class);
        List<EditText> f = fields(reg);
        f.get(0).setText("Mina Roy"); f.get(1).setText("mina@example.com"); f.get(2).setText("9812345679"); f.get(3).setText("secret1");
        // This first click skips idling, so both taps land before any reply; the second goes
        // through tap, which idles.
        find(reg.getWindow().getDecorView(), "CREATE ACCOUNT").performClick();
        tap(reg, "CREATE ACCOUNT");
        // Two dialogs are shown in total, but only one is still showing.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test public void profileSavesUploadsAPhotoAndLogsOut() throws Exception {
        signUp("profile@example.com");
        ProfileActivity profile = open(ProfileActivity.class);
        List<EditText> f = fields(profile);
        assertEquals("profile@example.com", f.get(1).getText().toString());
        f.get(0).setText("Asha Sen");
        tap(profile, "SAVE PROFILE");
        await(() -> "Profile updated".equals(toast()));
        assertEquals("Asha Sen", SessionManager.get().user().optString("name"));
        // Logging in again reads the name from the server, so the new name was saved there and not
        // only locally.
        assertEquals("Asha Sen", call(true, "auth/login", "user_id", "profile@example.com", "password", "secret1").optJSONObject("data").optString("name"));

        // Arbitrary bytes; the download below is compared with them exactly.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, 4};
        Uri picked = Uri.parse("content://com.example.files/picked/7");
        // The content Uri's stream yields those bytes, so reading it through the ContentResolver
        // gets them.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        tap(profile, "CHANGE PHOTO");
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Feeds the picker result back to the profile screen, which then uploads the file.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> "Profile photo updated".equals(toast()));
        String url = SessionManager.get().user().optString("profile_image");
        // Downloads the image from the URL the server returned and compares it byte for byte.
        try (InputStream in = new URL(url).openStream()) { assertArrayEquals(photo, in.readAllBytes()); }

        tap(profile, "LOGOUT");
        assertFalse(SessionManager.get().logged());
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Logout must reopen home with the task cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test public void sessionAndCartSurviveARestart() throws Exception {
        signUp("restart@example.com");
        CartStore.add(new JSONObject().put("id", 5).put("name", "Butter Roti").put("price", 60), 2);
        // Dropping the singleton makes the session load again from stored preferences, as after a
        // process restart.
        Field f = SessionManager.class.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null);
        assertTrue(SessionManager.get().logged());
        assertEquals("restart@example.com", SessionManager.get().user().optString("email"));
        // One item added with quantity 2 gives a count of 2.
        assertEquals(2, CartStore.count());
    }
}
