package net.dralera.joystick.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Turns "allow mock locations" on around a fix
 *
 */

@SuppressWarnings("deprecation")
public class MockLocationSetting {

    public static int setMockLocationSettings(Context context) {
        int value = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, 0);
        restoreMockLocationSettings(context, 1);
        return value;
    }

    public static void restoreMockLocationSettings(Context context, int value) {
        try {
            Settings.Secure.putInt(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
