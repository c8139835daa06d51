/*
 * Tests the plugins through the real Slots activity under Robolectric, driving them with game
 * messages, purchase screen results and hand-built Amazon SDK responses. Each test calls start, or
 * google for the Play path, which builds and sets up a fresh activity and so resets PluginManager;
 * finish tears it down afterwards. Amazon responses go straight to a MyPurchasingListener and
 * IapManager pair owned by the test, whose messages still reach the game through PluginManager.
 * Checks look at GameHost's coins and gems, the intents the activity started, and the log entries
 * that logged counts.
 */
package com.veldevik.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adnetwork.Interstitial;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.android.vending.billing.PlayStoreStandIn;
import com.bigcasinoteam.slots.Slots;
import com.bigcasinoteam.slots.SlotsLauncher;
import com.bigcasinoteam.slots.game.GameHost;
import com.veldevik.Plugin;
import com.veldevik.PluginManager;
import com.veldevik.iap.amazon.*;
import com.veldevik.iap.googleplay.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Built for each test instance, so every test has a Play Store billing service to bind to.
     */
    PlayStoreStandIn store = SlotsLauncher.installPlayStore();
    ActivityController<Slots> controller;
    ShadowActivity activity;
    /**
     * Separate from whatever the app registers; only the Amazon test feeds it responses.
     */
    IapManager iapManager = new IapManager(app);
    MyPurchasingListener listener = new MyPurchasingListener(iapManager);

    void start(String installer) {
        // GameHost's counts are static, so each test starts them from zero.
        GameHost.coins = GameHost.gems = 0;
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        controller = Robolectric.buildActivity(Slots.class).setup();
        activity = shadowOf(controller.get());
        // IapManager starts inactive and would otherwise leave every receipt unfulfilled.
        iapManager.activate();
    }

    void google() {
        start("com.android.vending");
        // Cleared after setup, so only ads shown for this test's messages are counted.
        Interstitial.shown.clear();
        send("{msg_type:'enter_main_menu'}");
    }

    @After
    public void finish() {
        // Gives every plugin onPause, onStop and onDestroy.
        controller.pause().stop().destroy();
    }

    static void send(String message) {
        PluginManager.onNativeMessage(message);
        // Idling runs the work that handlers posted to the main thread, such as IabHelper's async
        // queries and consumes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void enterMainMenuShowsAnAdAndSetsUpBillingOnce() {
        google();
        // This second enter_main_menu, after the one in google, shows a second ad but doesn't
        // repeat billing setup or the inventory query.
        send("{msg_type:'enter_main_menu'}");
        assertEquals(2, Interstitial.shown.size());
        assertEquals(1, logged(GooglePlayIab.TAG, "Setup successful. Querying inventory."));
        assertEquals(1, logged(GooglePlayIab.TAG, "Query inventory was successful."));
        // With a non-zero coin count, the next enter_main_menu shows no ad.
        GameHost.coins = 1;
        send("{msg_type:'enter_main_menu'}");
        assertEquals(2, Interstitial.shown.size());
    }

    @Test
    public void googlePlayBuyAnsweredUnpaidGivesNothingAndUnlocksTheNextBuy() {
        google();
        // coins 2 asks for the 5000kcoins sku.
        send("{msg_type:'iap_buy_coins',coins:2}");
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals("5000kcoins", screen.intent.getStringExtra("sku"));
        // While that purchase screen is unanswered, a second buy starts nothing.
        send("{msg_type:'iap_buy_gems',gems:4}");
        assertNull(activity.getNextStartedActivityForResult());
        // Answering the pending screen frees the flow: the next buy for gems 4 opens the 30gems
        // screen, and no coins or gems are granted.
        activity.receiveResult(screen.intent, PlayStoreStandIn.PURCHASE_RESULT, store.purchaseAnswer());
        send("{msg_type:'iap_buy_gems',gems:4}");
        assertEquals("30gems", activity.getNextStartedActivityForResult().intent.getStringExtra("sku"));
        assertEquals(0, GameHost.coins + GameHost.gems);
    }

    @Test
    public void googlePlayPurchaseWithAForgedSignatureIsRefusedAndNotConsumed() {
        google();
        send("{msg_type:'iap_buy_coins',coins:0}");
        // A signature the app's key cannot verify: IabHelper reports -1003 and nothing is
        // consumed.
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"60000kcoins\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid);
        // Runs anything the result posted before the logs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged(GooglePlayIab.TAG, "finished: IabResult: Signature verification failed"));
        assertEquals(0, logged(GooglePlayIab.TAG, "Consumption finished."));
    }

    @Test
    public void googlePlayConsumedPurchaseGivesTheCoinsOrGemsOfItsSku() throws Exception {
        start("com.android.vending");
        GooglePlayIab iab = new GooglePlayIab();
        send("{msg_type:'enter_main_menu'}");
        // Calls the consume listener directly with a success result: 5000kcoins adds 5000000 coins
        // and 150gems adds 150 gems.
        iab.mConsumeFinishedListener.onConsumeFinished(new Purchase("{productId:'5000kcoins'}"), new IabResult(0, ""));
        iab.mConsumeFinishedListener.onConsumeFinished(new Purchase("{productId:'150gems'}"), new IabResult(0, ""));
        assertEquals(5000000, GameHost.coins);
        assertEquals(150, GameHost.gems);
    }

    static Receipt receipt(String sku, Date cancelDate) {
        // The id joins the sku and the cancel date, so a canceled and an uncanceled receipt of one
        // sku get different ids; a non-null cancel date marks the receipt canceled.
        return new ReceiptBuilder().setReceiptId(sku + cancelDate).setSku(sku).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
    }

    static UserData user(String marketplace) {
        return new UserDataBuilder().setUserId("u").setMarketplace(marketplace).build();
    }

    static PurchaseResponse purchase(Receipt receipt, String marketplace) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setReceipt(receipt)
                .setUserData(user(marketplace)).setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).build();
    }

    @Test
    public void amazonBuyReachesTheSdkAndReceiptsAreFulfilledWhenPaidKnownAndActive() {
        start("com.amazon.venezia");
        send("{msg_type:'iap_buy_coins',coins:1}");
        // The Amazon plugin logs the SDK's request id under an empty tag.
        assertTrue(ShadowLog.getLogsForTag("").get(0).msg.matches("onIAP_BuyCoins: requestId \\(.+-.+\\)"));
        listener.onPurchaseResponse(purchase(receipt("20000kcoins", null), "US"));
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user("US"))
                .setReceipts(List.of(receipt("10gems", null), receipt("300kcoins", null))).build());
        // 20000kcoins plus 300kcoins gives 20000000 + 300000 = 20300000 coins, and 10gems adds 10
        // gems, making three fulfillments.
        assertEquals(20300000, GameHost.coins);
        assertEquals(10, GameHost.gems);
        assertEquals(3, logged("IapManager", "FULFILLED"));

        // A canceled receipt is left unfulfilled, the same sku in the DE marketplace is expected
        // to be UNAVAILABLE, and after deactivate a paid receipt is left unfulfilled, so gems and
        // fulfillments stay unchanged.
        listener.onPurchaseResponse(purchase(receipt("400gems", new Date()), "US"));
        listener.onPurchaseResponse(purchase(receipt("400gems", null), "DE"));
        iapManager.deactivate();
        listener.onPurchaseResponse(purchase(receipt("400gems", null), "US"));
        assertEquals(10, GameHost.gems);
        assertEquals(1, logged("IapManager", "UNAVAILABLE"));
        assertEquals(3, logged("IapManager", "FULFILLED"));
    }

    Intent mail(String message) {
        // Mail messages answer null and start a chooser that wraps an ACTION_SEND intent.
        assertNull(PluginManager.onNativeMessage(message));
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    @Test
    public void sendMailOpensAChooserWithTheMail() {
        start(null);
        Intent mail = mail("{msg_type:'send_mail',send_to:'a@mail.example',subject:'Hi',body:'Play'}");
        assertArrayEquals(new String[]{"a@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Without a subject, the message starts no activity.
        send("{msg_type:'send_mail',send_to:'a@mail.example',body:'Play'}");
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void feedbackAndPlayWithFriendsSendTheirMails() {
        start(null);
        Intent mail = mail("{msg_type:'feedback'}");
        // Feedback goes to the support address with the build's tags at the end of its subject;
        // play_with_friends puts the app's Play Store page in its text.
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[vc:12][vn:1.2]"));
        assertTrue(mail("{msg_type:'play_with_friends'}").getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.bigcasinoteam.slots"));
    }

    @Test
    public void openInAppstorePicksTheStorePage() {
        start(null);
        // Maps method names to package suffixes: vp opens slotsparty, casino opens slotshd, and
        // slots and poker both open slots.
        String[][] pages = {{"vp", "slotsparty"}, {"slots", "slots"}, {"casino", "slotshd"}, {"poker", "slots"}};
        for (String[] page : pages) {
            send("{msg_type:'open_in_appstore',method:'" + page[0] + "'}");
            assertEquals(Uri.parse("market://details?id=com.bigcasinoteam." + page[1]), activity.getNextStartedActivity().getData());
        }
    }

    @Test
    public void lifecycleReachesEveryPluginUntilTheActivityEnds() {
        start(null);
        List<String> calls = new ArrayList<>();
        // The proxy records each call's name and returns true from onBackPressed, consuming the
        // press, and null for the void methods. It is registered after setup, so the calls made
        // during creation aren't recorded.
        PluginManager.registerPlugin((Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(),
                new Class<?>[]{Plugin.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("onBackPressed") ? true : null;
                }));
        // restart isn't a plugin call, but its onStart and resume's onResume are.
        controller.pause().stop().restart().resume();
        activity.callOnActivityResult(7, Activity.RESULT_OK, null);
        controller.get().onBackPressed();
        // The proxy consumed the press, so super.onBackPressed never ran.
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Building a new activity resets PluginManager and drops the proxy, so its calls end at
        // onDestroy, and it leaves finish a live controller.
        controller = Robolectric.buildActivity(Slots.class).setup();
        assertEquals(List.of("onPause", "onStop", "onStart", "onResume", "onActivityResult",
                "onBackPressed", "onPause", "onStop", "onDestroy"), calls);
    }

    @Test
    public void unknownMessagesAndHandlerErrorsAnswerNull() {
        start(null);
        assertNull(PluginManager.onNativeMessage("{msg_type:'no_such_message'}"));
        // A message that lacks its method answers null and starts nothing.
        assertNull(PluginManager.onNativeMessage("{msg_type:'open_in_appstore'}"));
        assertNull(activity.getNextStartedActivity());
    }
}
