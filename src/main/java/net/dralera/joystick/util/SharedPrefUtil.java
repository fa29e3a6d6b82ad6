package net.dralera.joystick.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.dralera.joystick.Constants;

/**
 * App flags kept in SharedPreferences
 *
 */

public class SharedPrefUtil {

    private static final String KEY_JOYSTICK_SHOW = "joystick_show";

    private SharedPreferences mSp;

    public SharedPrefUtil(Context context) {
        mSp = context.getSharedPreferences(Constants.PACKAGE_POKEFAKER, Context.MODE_PRIVATE);
    }

    public boolean hasJoystickShow() {
        return mSp.getBoolean(KEY_JOYSTICK_SHOW, false);
    }

    public void setHasJoystickShow(boolean show) {
        mSp.edit().putBoolean(KEY_JOYSTICK_SHOW, show).apply();
    }
}
