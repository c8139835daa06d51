/*
 * Routes calls between the activity, the plugins and the game's native code through static state.
 * Plugins get every lifecycle call in registration order, handlers keyed by message type answer
 * the game's JSON messages, and sendMessage passes JSON the other way through the native library.
 * reset has to come before registration in a new activity, since both collections otherwise keep
 * their old entries.
 */
package com.veldevik;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Hands the activity's calls to the plugins, the game's messages to their handlers and theirs to the game. */
public class PluginManager {

    static final String TAG = "PluginManager";

    private static final List<Plugin> plugins = new ArrayList<>();
    /**
     * One handler per name: a later registration of the same name replaces the earlier one.
     */
    private static final Map<String, NativeMsgHandler> handlers = new HashMap<>();

    static {
        // Runs on the first use of the class, so even the first reset call loads the library.
        System.loadLibrary("slots");
    }

    public static void reset() {
        plugins.clear();
        handlers.clear();
    }

    static void registerHandler(String name, NativeMsgHandler handler) {
        handlers.put(name, handler);
    }

    public static void registerPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public static void onCreate() {
        for (Plugin plugin : plugins) plugin.onCreate();
    }

    public static void onStart() {
        for (Plugin plugin : plugins) plugin.onStart();
    }

    public static void onResume() {
        for (Plugin plugin : plugins) plugin.onResume();
    }

    public static void onPause() {
        for (Plugin plugin : plugins) plugin.onPause();
    }

    public static void onStop() {
        for (Plugin plugin : plugins) plugin.onStop();
    }

    public static void onDestroy() {
        for (Plugin plugin : plugins) plugin.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins) plugin.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean onBackPressed() {
        // Stops at the first plugin that consumes the press; later plugins never see it.
        for (Plugin plugin : plugins) {
            if (plugin.onBackPressed()) return true;
        }
        return false;
    }

    /** The game's message, whose "msg_type" names its handler: the handler's answer, or null. */
    public static String onNativeMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // A message without msg_type throws JSONException here and ends in the catch,
            // answering null just as an unknown type does.
            NativeMsgHandler handler = handlers.get(json.getString("msg_type"));
            if (handler == null) {
                Log.e(TAG, "no handler for " + message);
                return null;
            }
            JSONObject answer = handler.onMessage(json);
            return answer == null ? null : answer.toString();
        } catch (JSONException e) {
            Log.e(TAG, "message " + message + " failed", e);
            return null;
        }
    }

    public static JSONObject sendMessage(JSONObject json) throws JSONException {
        String answer = nativeSendMessage(json.toString());
        // A null native answer stays null; any other answer must parse as JSON or this throws.
        return answer == null ? null : new JSONObject(answer);
    }

    private static native String nativeSendMessage(String message);
}
