package com.veldevik;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers the game's message of one name; it registers itself when it is built. */
public abstract class NativeMsgHandler {

    /**
     * Registers under name. A later handler of the same name replaces this one.
     */
    public NativeMsgHandler(String name) {
        PluginManager.registerHandler(name, this);
    }

    public abstract JSONObject onMessage(JSONObject json) throws JSONException;
}
