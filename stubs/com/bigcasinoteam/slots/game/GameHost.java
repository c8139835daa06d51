/*
 * Stand-in for the game's native side (a host, not rebuilt): a shadow of PluginManager's native
 * method. Prints each message, keeps the coins and gems given, wants ads until the player has some.
 */
package com.bigcasinoteam.slots.game;

import com.veldevik.PluginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginManager.class)
public class GameHost {

    public static int coins;
    public static int gems;

    @Implementation
    protected static String nativeSendMessage(String message) throws JSONException {
        System.out.println("game gets: " + message);
        JSONObject json = new JSONObject(message);
        JSONObject answer = new JSONObject();
        switch (json.getString("msg_type")) {
            case "add_coins":
                coins += json.getInt("coins");
                break;
            case "add_gems":
                gems += json.getInt("gems");
                break;
            case "need_ads":
                answer.put("need_show", coins + gems == 0 ? 0 : -1);
                break;
        }
        return answer.toString();
    }
}
