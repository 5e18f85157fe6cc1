package com.renvono.bluetoothbleterminal.theme;

import android.app.Activity;

import com.renvono.bluetoothbleterminal.free.R;

/**
 * Applies the light (0) or dark (1) theme to a screen ahead of setContentView and remembers the
 * mode last applied, so that text colours can follow it.
 */
public class ThemeHelper {

    private static int themeMode = 0;

    public static void applyTheme(Activity activity, int mode) {
        themeMode = mode;
        activity.setTheme(mode == 1 ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    public static int getThemeMode() {
        return themeMode;
    }
}
