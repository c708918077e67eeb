/*
 * Keeps four on/off app settings in the private "FCar" SharedPreferences file, reached through one
 * shared instance. Each setter writes its key with commit, which saves synchronously and blocks
 * the caller until the write finishes. Each getter reads its key with its own default.
 */
package alranix.car.app.prefs;

import android.content.Context;

public final class AppSettings {

    public static final AppSettings instance = new AppSettings();

    public final void setLineVisible(Context context, boolean visible) {
        context.getSharedPreferences("FCar", Context.MODE_PRIVATE).edit().putBoolean("LineVisible", visible).commit();
    }

    public final boolean isLineVisible(Context context) {
        // Defaults to false until set, as do both Wi-Fi flags; only the HD preview flag defaults
        // to true.
        return context.getSharedPreferences("FCar", Context.MODE_PRIVATE).getBoolean("LineVisible", false);
    }

    public final void setHdPreview(Context context, boolean hdPreview) {
        context.getSharedPreferences("FCar", Context.MODE_PRIVATE).edit().putBoolean("HDPreview", hdPreview).commit();
    }

    public final boolean isHdPreview(Context context) {
        return context.getSharedPreferences("FCar", Context.MODE_PRIVATE).getBoolean("HDPreview", true);
    }

    public final void setWifiAutoOpen(Context context, boolean autoOpen) {
        context.getSharedPreferences("FCar", Context.MODE_PRIVATE).edit().putBoolean("WifiAutoOpen", autoOpen).commit();
    }

    public final boolean isWifiAutoOpen(Context context) {
        return context.getSharedPreferences("FCar", Context.MODE_PRIVATE).getBoolean("WifiAutoOpen", false);
    }

    public final void setWifiAutoClose(Context context, boolean autoClose) {
        context.getSharedPreferences("FCar", Context.MODE_PRIVATE).edit().putBoolean("WifiAutoClose", autoClose).commit();
    }

    public final boolean isWifiAutoClose(Context context) {
        return context.getSharedPreferences("FCar", Context.MODE_PRIVATE).getBoolean("WifiAutoClose", false);
    }


    /**
     * Private, so the static instance is the only one.
     */
    private AppSettings() {
    }
}
