/*
 * Turns crash reporting on or off from a shared preference by handing the work to ErrorReporter.
 * Callers get a singleton and call enable; the instance then stays registered as a preference
 * listener, so toggling the key later reinstalls reporting or restores the default handler. All
 * instances share one static Context, set by getInstance, which every preference lookup and log
 * line reads.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.taldelor.utils.AppLog;

import java.io.File;

/**
 * Reads the "acra.enable" preference, default true, and installs or removes ErrorReporter's
 * handler to match; it also listens for later changes to that key.
 */
public final class CrashReporter implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static Context             context;
    private static String              reportTag           = "ACRA";

    private static String              resDialogText       = "RES_DIALOG_TEXT";
    private static String              resDialogIcon       = "RES_DIALOG_ICON";
    private static String              resDialogTitle      = "RES_DIALOG_TITLE";

    private static String              resButtonReport = "RES_BUTTON_REPORT";
    private static String              resButtonCancel = "RES_BUTTON_CANCEL";
    private static String              resButtonRestart = "RES_BUTTON_RESTART";

    private static String              resEmailSubject        = "RES_EMAIL_SUBJECT";
    private static String              resEmailText        = "RES_EMAIL_TEXT";

    private static final String        crashPrefix         = "crash";

    private static boolean isAvailable() {
        return true;
    }

    /**
     * キー設定 [Preferenceでの設定を有効にするか] [有効の場合のキー]
     */
    private static String             enableKey         = "acra.enable";

    /**
     * These are two independent singletons: getInstance builds one with a Context,
     * getDefaultInstance builds one without, and each registers itself when enable is called on
     * it.
     */
    private static CrashReporter      instanceWithContext = null;
    private static CrashReporter      instance            = null;

    public static CrashReporter getInstance(Context context) {
        if (instanceWithContext == null) {
            instanceWithContext = new CrashReporter(context);
        }
        // Runs on every call, so a later caller's Context replaces the stored one even when the
        // instance already exists.
        CrashReporter.context = context;
        return instanceWithContext;
    }

    /**
     * Doesn't set the Context, so calling enable on this instance needs an earlier getInstance
     * call to have stored one.
     */
    public static CrashReporter getDefaultInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    private CrashReporter(Context context) {
        CrashReporter.context = context;
    }

    private CrashReporter() {
    }

    private static String[] getReportEmails() {
            return new String[] {
                "first.developer@mail.example",
                "second.developer@mail.example"
            };
    }

    public static Bundle createBundle() {
        return new Bundle();
    }

    public final void enable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered before the read so that later changes to the key are seen. Preferences hold
        // listeners weakly, and the static singleton fields keep this one reachable.
        prefs.registerOnSharedPreferenceChangeListener(this);
        boolean enabled = true;
        // A stored value that isn't a boolean makes getBoolean throw; the catch keeps the default
        // of true.
        try {
            enabled = prefs.getBoolean(enableKey, true);
        } catch (Exception e) {

        }
        if (enabled) {
            startReporting();
        } else {
            AppLog.info(reportTag, "ACRA is disabled for " + context.getPackageName() + ".");
        }
    }

    private void startReporting() {
        AppLog.info(reportTag, "ACRA is enabled for " + context.getPackageName() + ",intializing...");

        ErrorReporter errorReporter = ErrorReporter.getInstance();

        // Passes the report recipients as extra arguments, then installs using the shared Context.
        errorReporter.setExtraArgs(getReportEmails());
        errorReporter.install(context);
    }

    public static File getReportFile() {
        // The name is the prefix joined directly to a timestamp at one-second resolution, plus
        // .txt, so two calls in the same second give the same File. Nothing is created on disk.
        String name = DateFormat.format("yyyy-MM-dd kk-mm-ss",
                System.currentTimeMillis()).toString();

        File file = new File("/sdcard/taldelor/crash", crashPrefix + name + ".txt");
        return file;
    }

    public static void reset() {
    }

    public static void flush() {
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Ignores all other keys. Each change to true calls startReporting again, which installs
        // once more; a change to false calls restoreDefaultHandler.
        if (enableKey.equals(key)) {
            Boolean enabled = true;
            try {
                enabled =prefs.getBoolean(key, true);
            } catch (Exception e) {
            }
                if (enabled) {
                    startReporting();
                } else {
                     ErrorReporter.getInstance().restoreDefaultHandler();
                }

        }
    }

    private void setAcraEnabled(final boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(enableKey, enabled);
        editor.commit();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
