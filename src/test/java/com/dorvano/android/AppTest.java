package com.dorvano.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.dorvano.android.dropbox.DropboxClientFactory;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.standin.StandInServer;
import com.dorvano.android.ui.LoginActivity;
import com.dorvano.android.ui.MainActivity;
import com.dorvano.android.ui.audio.AudioPlayerService;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app the way its host does here: Robolectric is the device, the stand-in server of
 * stubs/ is the network. The helpers below do the host's part only (launching what the app
 * starts, running its services, decoding media) and idle the main looper while Volley and the
 * loaders work on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;
    protected Application app;
    protected ServiceController<AudioPlayerService> player;
    private int startId;

    @Before
    public void startHost() {
        server = StandInServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // The device decodes each stand-in media file as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    /**
     * The app's singletons live in statics, which outlive a test in Robolectric's sandbox.
     */
    @After
    public void dropSingletons() throws Exception {
        RequestQueue queue = (RequestQueue) field(VolleyQueue.class, "sRequestQueue").get(null);
        if (queue != null) {
            // A reply still on its way would be written through the next test's provider.
            Set<?> current = (Set<?>) field(RequestQueue.class, "mCurrentRequests").get(queue);
            idleUntil(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            }, 10000);
            queue.stop();
        }
        field(VolleyQueue.class, "sRequestQueue").set(null, null);
        field(EventBus.class, "defaultInstance").set(null, null);
        field(AudioPlayerService.class, "sInstance").set(null, null);
        field(DropboxClientFactory.class, "sDbxClient").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, idleUntil(condition, 10000));
    }

    /**
     * Lets the device's clock run, for the player's timers.
     */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Opens the activity that the given one asked for, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /**
     * Signs in from the launcher activity with the given account and opens the main screen.
     */
    public ActivityController<MainActivity> signIn(String user, String password) {
        LoginActivity login = launch();
        type(login, R.id.edt_user, user);
        type(login, R.id.edt_password, password);
        login.onLoginClick(null);
        return follow(login, MainActivity.class);
    }

    public ActivityController<MainActivity> signIn() {
        return signIn(StandInServer.USER, StandInServer.PASSWORD);
    }

    public ActivityController<MainActivity> enterAsGuest() {
        LoginActivity login = launch();
        login.onGuestClick(null);
        return follow(login, MainActivity.class);
    }

    /**
     * The system's part for AudioPlayerService: destroys it when stopped, by a caller or itself,
     * and creates and starts it for each start request.
     */
    public void runServices() {
        Intent intent;
        while (shadowOf(app).getNextStoppedService() != null) {
            destroyPlayer();
        }
        if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
            destroyPlayer();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (player == null) {
                player = Robolectric.buildService(AudioPlayerService.class, intent).create();
            }
            player.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void destroyPlayer() {
        if (player != null) {
            player.destroy();
            player = null;
        }
    }
}
