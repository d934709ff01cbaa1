/*
 * Static helpers for connectivity checks, package lookups, Play Store and share intents, and the
 * dialogs around applying the theme. applyTheme needs ThemeJsonFactory.onDone to have filled
 * PACKAGE_NAME and CLASS_NAME. Until then it shows an error or no-network dialog whose retry calls
 * MainActivity.load. Each dialog is built on the calling thread and shown through runOnUiThread.
 */
package com.dorritix.theme.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorritix.theme.MainActivity;
import com.dorritix.theme.R;

public class Utils {


    private Utils() {}


    /**
     * Returns true as soon as any network reports itself connected, and false if the
     * ConnectivityManager is unavailable.
     */
    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        // API 21 and later scan getAllNetworks. Older versions scan getAllNetworkInfo and then
        // check the active network as a last try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] netArr = connectivityManager.getAllNetworks();

            if (netArr != null) {
                for (int i = 0; i < netArr.length; i++) {
                    if (netArr[i] != null) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(netArr[i]);
                        if (networkInfo != null && networkInfo.isConnected())
                            return true;
                    }
                }
            }
        }
        else {
            NetworkInfo[] netArr = connectivityManager.getAllNetworkInfo();
            if (netArr != null) {
                for (int i = 0; i < netArr.length; i++) {
                    if (netArr[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                return true;
        }

        return false;
    }


    public static boolean isInstalled(Context context, String pkg) {

        try {
            // On API 30 and later it returns false without querying, so callers treat every
            // package as not installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return false;

            PackageInfo app = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            // A package that is installed but disabled counts as not installed.
            return app != null && app.applicationInfo != null && app.applicationInfo.enabled;
        }
        catch(Exception e){
            return false;
        }

    }

    public static void openMarketPackage(Activity context, String pkg) {

        try {
            // Opens the store app first, and falls back to the web page if no activity handles the
            // market URI.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        }
        catch (Exception e) {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));

        }


    }

    public static void shareTheme(Activity context, String appname) {

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The store link for this app is appended directly after the formatted share message.
            String message = context.getString(R.string.intent_share_message, appname) + "http://play.google.com/store/apps/details?id=" + context.getPackageName();
            intent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_share_title)));
        }
        catch (Exception e) { }
    }

    public static void deleteTheme(Activity activity) {

        try {
            // Asks the system to uninstall this app's own package.
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception e) { }

    }



    // Apply Theme call from main activity
    public static void applyTheme(final MainActivity activity) {

        // A null PACKAGE_NAME means no mainapp was parsed. The dialog shown then depends on
        // whether the device is online.
        if (ThemeJsonFactory.PACKAGE_NAME == null) {

            if (checkInternetConnection(activity))
                errorDialog(activity);
            else
                noNetworkDialog(activity);

            return;

        }

        // On API 30 and later the launcher is started directly, and a failure leads to the toast
        // and install dialog. Below that, installation is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                Intent launcher = new Intent(Intent.ACTION_VIEW);
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launcher.setClassName(ThemeJsonFactory.PACKAGE_NAME, ThemeJsonFactory.CLASS_NAME);
                // The "package" extra tells the launcher which theme package to apply.
                launcher.putExtra("package", activity.getPackageName());
                activity.startActivity(launcher);

                // Records that the theme was applied and when, before this activity finishes.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ISNOTAPPLIED", false).putLong("APPLIEDTIME", System.currentTimeMillis()).apply();

                activity.finish();
            }
            catch (Exception e) {

                Toast.makeText(activity, R.string.title_dialog_nolauncher, Toast.LENGTH_LONG).show();
                showInstallLauncherDialog(activity);
            }
        }
        else{
            if (isInstalled(activity, ThemeJsonFactory.PACKAGE_NAME)) {
                try {
                    Intent launcher = new Intent(Intent.ACTION_VIEW);
                    launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launcher.setClassName(ThemeJsonFactory.PACKAGE_NAME, ThemeJsonFactory.CLASS_NAME);
                    launcher.putExtra("package", activity.getPackageName());
                    activity.startActivity(launcher);

                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ISNOTAPPLIED", false).putLong("APPLIEDTIME", System.currentTimeMillis()).apply();

                    activity.finish();
                }
                catch (Exception e) {

                    Toast.makeText(activity, R.string.title_dialog_nolauncher, Toast.LENGTH_LONG).show();
                    showInstallLauncherDialog(activity);
                }
            }
            else {

                showInstallLauncherDialog(activity);

            }
        }
    }

    /**
     * The positive button opens the store page for the launcher package named in PACKAGE_NAME.
     */
    private static void showInstallLauncherDialog(final Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_dialog_nolauncher)+"(Ad)");
        builder.setMessage(R.string.message_dialog_nolauncher);
        builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.openMarketPackage(activity, ThemeJsonFactory.PACKAGE_NAME);
            }
        });
        // A null listener means "no" only dismisses the dialog.
        builder.setNegativeButton(R.string.btn_dialog_no, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        catch (Exception e) { }
    }

    /**
     * Retry calls MainActivity.load, which gives the catalogue another chance to fill the launcher
     * names.
     */
    private static void noNetworkDialog(final MainActivity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_dialog_nointernet);
        builder.setMessage(R.string.message_dialog_nointernet);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        catch (Exception e) { }
    }

    /**
     * Shown while online but without launcher names. Like the no-network dialog, retry calls
     * MainActivity.load.
     */
    private static void errorDialog(final MainActivity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_dialog_error);
        builder.setMessage(R.string.message_dialog_error);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        catch (Exception e) { }
    }


    /**
     * A single-button dialog with the "more themes" message, which is dismissed by its only
     * button.
     */
    public static void showTip(final MainActivity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.cd_more_theme);
        builder.setPositiveButton(R.string.btn_dialog_gotit, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        catch (Exception e) { }
    }
}
