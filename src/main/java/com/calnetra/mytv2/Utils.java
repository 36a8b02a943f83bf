/*
 * Shared helpers: a connectivity check, and playback that hands a stream URI to the user's
 * preferred player app by package name. When that player is missing, an install prompt is shown
 * whose title and text come from resource arrays indexed by the player's position in the
 * preference values array.
 */
package com.calnetra.mytv2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

/*
General utilities.
 */
public class Utils {

    public static final String AVAILABILITY = "AVAILABILITY";
    public static final String PLAYLIST_LOCATION = "PLAYLIST_LOCATION";

    /**
     * Shared-preferences file name that PlaylistProvider also uses for the stored playlist hash.
     */
    public final static String PREFS_NAME = "MYPREFS";
    private static final String TAG = "Utils";


    /**
     * Returns false for a null context and true only when an active network reports itself
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context!=null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return false;
    }

    public static void startPlayback(Context context, String uriString, String name) {

        // Default player app
        String defaultPlayerPack = context.getResources().getString(R.string.vlc_package_name);

        // Fetch user's preferred player
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the package in vlc_package_name when the user never chose a player.
        String preferredPlayerPack = preferences
                .getString("player_preference", defaultPlayerPack);

        Log.d(TAG, preferredPlayerPack);

        // Get the position of the user's preferred player to assist on fetching the content of the upcoming dialog
        // (if needed) about downloading the preferred app (player) !
        String[] playerPackages = context
                .getResources()
                .getStringArray(R.array.entryvalues_playback_preference);

        // This index selects the matching install header and message, so those arrays must stay
        // aligned with entryvalues_playback_preference; a package missing from that list gives -1
        // and the lookups below throw.
        int playerIndex = Arrays.asList(playerPackages).indexOf(preferredPlayerPack);

        Log.d(TAG, "Selected player index: " + playerIndex);


        if (appInstalledOrNot(context, preferredPlayerPack)) {
            // Playback
            Intent launchIntent = new Intent();
            // Setting the package makes the intent go only to the chosen player rather than to any
            // app that can view video.
            launchIntent.setPackage(preferredPlayerPack);
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setDataAndType(Uri.parse(uriString), "video/*");

            launchIntent.putExtra("title", name);
            launchIntent.putExtra("name", name);
            launchIntent.putExtra("itemTitle", name);

            // Reached only after the install check, so a missing player leads to the install
            // dialog instead.
            context.startActivity(launchIntent);
        } else {
            // Notice the user to download the preferred player !

            String title = context.getResources().getStringArray(R.array.install_headers_playback_preference)[playerIndex];
            String message = context.getResources().getStringArray(R.array.install_messages_playback_preference)[playerIndex];

            offerToInstallApp(context, title, message, preferredPlayerPack);
        }
    }

    /**
     * Shows a two-button dialog; the positive button opens the market details page for
     * packageName.
     */
    private static void offerToInstallApp(final Context context, final String title, final String message,
                                          final String packageName) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.install_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // If no app handles the market scheme, the exception is swallowed and
                            // the dialog simply closes.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // The negative button does nothing itself; the dialog dismisses on any button
                    // press.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which maps
     * to false.
     */
    private static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }
}
