package com.dralenia.android.incontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.ui.LoginActivity;
import com.dralenia.android.incontrol.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.Supplier;

import standin.InControlStandIn;

/**
 * Runs the app from its start against the InControl stand-in (stubs/server) with the sample data.
 * Each test gets fresh app singletons and a fresh stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final Path SAMPLE = Paths.get("stubs/server/sample.json");
    protected static final Path TRUSTED = Paths.get("target/standin/server.p12");
    protected static final Path UNTRUSTED = Paths.get("target/standin/untrusted.p12");

    protected InControlStandIn server;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        server = InControlStandIn.start(SAMPLE, TRUSTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected static void resetSingletons() throws Exception {
        for (String name : new String[]{"component.ProfileManager.ourInstance", "component.Session.ourInstance",
                "communication.updater.UpdaterManager.ourInstance", "communication.CommandManager.mInstance",
                "component.DateHelper.simpleDateFormat"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.dralenia.android.incontrol." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Adds a custom server profile and makes it the active one, as the server list does. */
    protected int useServer(String address, boolean allowUnsafe) {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        profileManager.addProfile(address, "Stand-in", allowUnsafe);
        int id = profileManager.getProfileIdArrayList().get(profileManager.getProfileIdArrayList().size() - 1);
        if (id == 0) {
            throw new AssertionError("Server address refused: " + address);
        }
        profileManager.setActiveProfileId(id);
        return id;
    }

    /**
     * Runs the main looper, its clock going on with the real one as on a device (so that retries
     * and polling run), until the condition gives a non-null, non-false value.
     */
    protected static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills the login form, signs in, and opens MainActivity with the intent the login started. */
    protected static MainActivity signIn(LoginActivity login, String username, String password) {
        type(login, R.id.loginUsernameTextInputEditText, username);
        type(login, R.id.loginPasswordTextInputEditText, password);
        login.findViewById(R.id.loginSignInButton).performClick();
        return openMain(login);
    }

    protected static MainActivity openMain(Activity from) {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Signs in to the stand-in as a custom server with the sample user ann. */
    protected MainActivity signInAsAnn() {
        useServer("127.0.0.1", false);
        return signIn(startLogin(), "ann", "ann-pass-1");
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
