/*
 * Stands in for the host app in tests: start brings up the stub LoyaltyServer, clears the SDK's
 * static state by reflection, sets up WorkManager to run work inline and initialises
 * WarplyManager. stop shuts the server down. await runs the main looper until a condition holds,
 * and login drives the real login plus the home-screen loads through it. The server is held in one
 * static field, so start and stop must be called in pairs.
 */
package ly.warp.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import loyaltyserver.LoyaltyServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.greenrobot.eventbus.Subscribe;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app in the tests: starts the server stand-in and the SDK as a fresh process
 * would have them, and logs in for real.
 */
public final class TestHost {

    public static final String GUID = "7000000001";
    public static final String GUID_EMPTY = "7000000002";

    private static LoyaltyServer server;

    public static Context start() throws Exception {
        // Both paths are relative to the working directory of the test run.
        server = LoyaltyServer.start(new File("src/main/assets/warply.properties"), new File("stubs/loyalty-data.json"));
        // Static state outlives a Robolectric test; a new process would start without it.
        Field db = WarplyDBHelper.class.getDeclaredField("mDBHelperInstance");
        db.setAccessible(true);
        db.set(null, null);
        // Every static field of WarplyManagerHelper that currently holds an ArrayList is emptied;
        // static fields of any other type keep their values.
        for (Field cache : WarplyManagerHelper.class.getDeclaredFields()) {
            cache.setAccessible(true);
            if (cache.get(null) instanceof ArrayList)
                ((ArrayList<?>) cache.get(null)).clear();
        }
        WarplyManagerHelper.setConsumer(null);
        // Clearing the WorkManager delegate lets WorkManager.initialize run again in the same JVM;
        // WorkManager rejects a second initialize while one is already set.
        WorkManagerImpl.setDelegate(null);
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run executes queued work on the calling thread, so background work finishes
        // inside the call that schedules it.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(context.getPackageName()).build());
        WarplyManager.init(context);
        return context;
    }

    public static void stop() {
        // Uses the server from the last start; it throws if start has not run.
        server.stop();
    }

    /**
     * Records the events the SDK posts while it is registered on EventBus.
     */
    public static class Events {
        public final List<LoyaltySDKFirebaseEventModel> posted = new ArrayList<>();

        @Subscribe
        public void onEvent(WarplyEventBusManager message) {
            posted.add(message.getFirebaseEvent());
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the main looper until the condition holds, while the replies come in.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10,000 ms of wall-clock time. Each round idles the main looper first, so
        // callbacks posted by the HTTP replies run before the condition is tested.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                // The short sleep leaves time for the server threads to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Logs in with the GUID and loads what the home screen loads after a login. Returns the
     * number of callbacks that failed.
     */
    public static int login(String guid) {
        // done counts every callback and failed counts only failures, so done reaching a target
        // means all calls have answered whatever the outcome.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        CallbackReceiver<Object> receiver = new CallbackReceiver<Object>() {
            @Override
            public void onSuccess(Object result) {
                done.incrementAndGet();
            }

            @Override
            public void onFailure(int errorCode) {
                failed.incrementAndGet();
                done.incrementAndGet();
            }
        };
        WarplyManager.getCosmoteUser(guid, cast(receiver));
        // The three loads start only after the login callback, so they run with the session it set
        // up. done then goes from 1 to 4 as they answer.
        await(() -> done.get() == 1);
        WarplyManager.getUserCouponsWithCouponsets(cast(receiver));
        WarplyManager.getUnifiedCouponsDeals(cast(receiver));
        WarplyManager.getCampaigns(cast(receiver));
        await(() -> done.get() == 4);
        return failed.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> CallbackReceiver<T> cast(CallbackReceiver<Object> receiver) {
        // Casting through the wildcard lets the single Object receiver serve calls with any result
        // type; this holds because the receiver never uses the result.
        return (CallbackReceiver<T>) (CallbackReceiver<?>) receiver;
    }
}
