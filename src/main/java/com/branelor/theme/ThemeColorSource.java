package com.branelor.theme;

import android.app.Activity;

/**
 * Gives the colour that the player's notification is tinted with.
 */
public interface ThemeColorSource {
    /**
     * Takes the activity so that its current theme is read.
     */
    int getColor(Activity activity);
}
