/*
 * Assigns a string to a page variable: key mm_volume with value 100 runs mm_volume = "100"; and
 * JSON quoting keeps any quotes or newlines in the value inside the string.
 */
package com.branelor.media.ui;

import org.json.JSONObject;

/**
 * Sets one of the page's JavaScript values.
 */
class EvaluateJsTask implements Runnable {
    final MediaPlayerBridge player;
    final String key;
    final String value;

    EvaluateJsTask(MediaPlayerBridge player, String key, String value) {
        this.player = player;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        this.player.webView.evaluateJavascript(this.key + " = " + JSONObject.quote(this.value) + ";", null);
    }
}
