/*
 * Turns named native messages into Android intents: composing an e-mail through a chooser, a
 * feedback mail with device and build details in its subject, a mail invitation carrying a store
 * link, and opening a store listing. Each handler is a NativeMsgHandler keyed by its message name.
 * The three mail handlers all end in sendEmail, which starts the chooser through the shared Slots
 * instance. The lifecycle callbacks do nothing, so the class keeps no state between messages.
 */
package com.veldevik.social;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.bigcasinoteam.slots.Slots;
import com.veldevik.NativeMsgHandler;
import com.veldevik.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager implements Plugin {

    public String getName() {
        return "intent";
    }

    /**
     * The JSON fields are read inside the posted Runnable, so onMessage returns null before the
     * chooser opens. A missing key is only logged on the UI thread, and no mail is sent.
     */
    private NativeMsgHandler Handler_SendMail = new NativeMsgHandler("send_mail") {
        @Override
        public JSONObject onMessage(JSONObject data) throws JSONException {
            Slots.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String send2 = data.getString("send_to");
                        String subject = data.getString("subject");
                        String text = data.getString("body");
                        sendEmail(send2, subject, text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
    };

    /**
     * EXTRA_EMAIL takes a String array, so the single recipient is wrapped in a one-element array.
     * createChooser lets the user pick the mail app, with "Choose Email Client" as the chooser's
     * title.
     */
    public void sendEmail(String send2, String subject, String text){
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{send2});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, text);
        Slots.getInstance().startActivity(Intent.createChooser(email, "Choose Email Client"));
    }

    /**
     * Unlike send_mail, this runs sendEmail on the calling thread. The subject is built from build
     * and package data, for example "Feedback From Slots[Acme,Z1,13][vc:42][vn:1.4]", and the body
     * is empty. If the package lookup fails, nothing is sent.
     */
    private NativeMsgHandler Handler_SendFeedback = new NativeMsgHandler("feedback") {
        @Override
        public JSONObject onMessage(JSONObject data) {
            String send2 = "support@mail.example";
            PackageManager pm = Slots.getInstance().getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(Slots.getInstance().getPackageName(), 0);
                String subject = "Feedback From Slots["+ Build.MANUFACTURER +","+ Build.MODEL + ","+ Build.VERSION.RELEASE + "]"
                        + "[vc:" + info.versionCode
                        + "][vn:" + info.versionName +"]";
                sendEmail(send2, subject, "");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    private NativeMsgHandler Handler_PlayWithFriends = new NativeMsgHandler("play_with_friends") {
        @Override
        public JSONObject onMessage(JSONObject data) throws JSONException {
            String text = "Hi,\n\n"+ "I find a great slots on google store.\n\n" +
                    "https://play.google.com/store/apps/details?id=com.bigcasinoteam.slots" +
                    "\n\nYours";
            // No recipient address is given, so the user fills it in.
            sendEmail("", "A Good Slots Game For You", text);
            return null;
        }
    };

    private NativeMsgHandler Handler_OpenInMarket = new NativeMsgHandler("open_in_appstore") {
        @Override
        public JSONObject onMessage(JSONObject data) throws JSONException {
            // "vp", "slots" and "casino" each pick one listing, and any other value falls back to
            // the "slots" listing. A missing "method" key throws JSONException out of onMessage.
            String method = data.getString("method");
            Uri uri;
            if(method.equals("vp")){
                uri = Uri.parse("market://details?id=com.bigcasinoteam.slotsparty");
            }else if(method.equals("slots")) {
                uri = Uri.parse("market://details?id=com.bigcasinoteam.slots");
            }else if(method.equals("casino")) {
                uri = Uri.parse("market://details?id=com.bigcasinoteam.slotshd");
            }else {
                uri = Uri.parse("market://details?id=com.bigcasinoteam.slots");
            }
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            Slots.getInstance().startActivity(it);
            return null;
        }
    };


    /**
     * All lifecycle callbacks are empty.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Nothing here is started for a result, so results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
