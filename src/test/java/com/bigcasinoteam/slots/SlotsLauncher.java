/*
 * Runs the app in Robolectric as one scripted session. The store system property chooses the
 * installer, and so the billing plugin, and each line of the file named by the messages property
 * goes to PluginManager.onNativeMessage as if it came from the game. After each message the
 * session waits for any Amazon SDK answers and answers every purchase screen the app started with
 * PlayStoreStandIn's reply. It then prints the answer, the new log lines and GameHost's coins and
 * gems. installPlayStore also serves PluginsTest.
 */
package com.bigcasinoteam.slots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.bigcasinoteam.slots.game.GameHost;
import com.veldevik.PluginManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start (see the README): Robolectric plays the device, GameHost the game. */
@RunWith(RobolectricTestRunner.class)
public class SlotsLauncher {

    /**
     * Number of log entries already printed; await prints from here on.
     */
    static int printed = 0;

    public static PlayStoreStandIn installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Without a resolving service, IabHelper.startSetup reports billing unavailable; this
        // entry lets it bind.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        // bindService then delivers the PlayStoreStandIn binder to IabHelper's connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(bind.getPackage(), "Billing"), store);
        return store;
    }

    @Test
    public void run() throws Exception {
        boolean amazon = "amazon".equals(System.getProperty("store"));
        Application app = RuntimeEnvironment.getApplication();
        // Slots compares this name to choose between IAPManager and GooglePlayIab.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), amazon ? "com.amazon.venezia" : "com.android.vending");
        PlayStoreStandIn store = installPlayStore();
        ActivityController<Slots> controller = Robolectric.buildActivity(Slots.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        int answers = amazon ? 3 : 0; // from the Amazon SDK: product data, user data, purchase updates
        await(answers);
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            System.out.println("\n>>> game sends: " + message);
            System.out.println("<<< answer: " + PluginManager.onNativeMessage(message));
            // Each Amazon buy raises the expected answer count by one, for its purchase response.
            if (amazon && message.contains("iap_buy")) answers++;
            await(answers);
            // Drains every activity started for a result; only the purchase screen gets an answer,
            // and the others are just printed.
            for (ShadowActivity.IntentForResult started; (started = activity.getNextStartedActivityForResult()) != null; ) {
                System.out.println("started: " + describe(started.intent));
                if (PlayStoreStandIn.PURCHASE_SCREEN.equals(started.intent.getAction())) {
                    System.out.println("purchase screen answers " + PlayStoreStandIn.PURCHASE_RESULT + ", " + describe(store.purchaseAnswer()));
                    // receiveResult goes through Slots.onActivityResult to the plugins.
                    activity.receiveResult(started.intent, PlayStoreStandIn.PURCHASE_RESULT, store.purchaseAnswer());
                    await(answers);
                }
            }
            System.out.println("game has coins " + GameHost.coins + ", gems " + GameHost.gems);
        }
        // Gives the plugins onPause, onStop and onDestroy; the final await prints what they log.
        controller.pause().stop().destroy();
        await(answers);
    }

    /** Runs the main thread till the Amazon SDK gave that many answers; prints the app's new log. */
    static void await(int answers) throws InterruptedException {
        // Waits at most 600 rounds of 100 ms, about a minute, and stops at once when 0 answers are
        // expected; each round runs the main looper's queued work.
        for (int i = 0; i < 600 && ShadowLog.getLogsForTag("MyPurchasingListener").size() < answers; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle runs any work the last answer posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(printed, logs.size())) {
            if (!item.tag.equals("Kiwi")) System.out.println("log " + item.tag + ": " + item.msg);
        }
        printed = logs.size();
    }

    static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser is unwrapped to describe the intent it offers.
            return "chooser of " + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        String text = intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType();
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            // String arrays print their items instead of an identity string.
            text += " " + key + "=" + (value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text;
    }
}
