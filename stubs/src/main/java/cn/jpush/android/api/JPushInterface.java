/*
 * Stand-in for the push service's client (JPushInterface). The push service is not rebuilt:
 * init and setAlias only record on the device, in the shared preferences "jpush", what they
 * were given.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static final String PREFERENCES = "jpush";

    public static void init(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("initialized", true)
                .apply();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("sequence", sequence)
                .putString("alias", alias)
                .apply();
    }
}
