package com.honeywell.swiftdecoderwedge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.honeywell.swiftdecoderwedge.activities.LoginActivity;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.accountserver.AccountServer;

/**
 * Shared by the tests of the account jobs: the account-server stand-in, a signed-in state made
 * through the app's own login screen, and waiting for the app's background requests.
 */
public final class AccountSession {

    public static final String EMAIL = "anna.berg@northwind.example";
    public static final String PASSWORD = "Scan-2024!";

    /** A running server with its data as in the data file, and no cookies left in the app. */
    public static void startServer() {
        AccountServer.ensureStarted();
        AccountServer.reset();
        HttpRequestTask.clearCookies();
    }

    /** Signs in through LoginActivity and waits until the token is stored. */
    public static void signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.input_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> login.isFinishing());
    }

    /** Runs the main looper until the condition holds, while background requests go on. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
