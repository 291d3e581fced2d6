/*
 * Static UI helpers with no shared state. The append flow refuses while the recorder is active and
 * logs its first use once through a stored flag. Other helpers check runtime permissions, skipping
 * write-storage from Q onward, and test screen positions of views. Popup menus are inflated and
 * then pruned, and intents open the app's settings page or its store listing.
 */
package app.ui.helpers;

import app.audio.Analytics;
import app.dialogs.ContinueRecordingDialog;
import app.recording3.Recording;

import audiorec.com.gui.recorder.RecorderManager;

import recording.AnalyticsEvent;

import preferences.AppPreferences;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.audioRec.R;

public class AppUtils
{
    public static void showAppendDialog(Context context, Recording recording, FragmentManager fragmentManager) {
        // A null recording is ignored silently, with no toast.
        if (recording == null) {
            return;
        }

        // Appending is refused both while recording and while paused, since the recorder is still
        // holding a session.
        if (RecorderManager.getInstance().isRecording() || RecorderManager.getInstance().isPaused()) {
            Toast.makeText(context, R.string.could_not_continue_recording, Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored flag makes the analytics event fire only on the first append ever; later
        // calls find it true and skip logging.
        if (!AppPreferences.getInstance().getBoolean("IS_USING_APPEND", false)) {
            AppPreferences.getInstance().putBoolean("IS_USING_APPEND", true);
            Analytics.logEvent(new AnalyticsEvent("feature", "append"));
        }

        ContinueRecordingDialog dialog = ContinueRecordingDialog.newInstance(recording);
        dialog.show(fragmentManager, "append_dialog");
    }

    public static String getAppName()
    {
        if (Analytics.isFlavor("lite")) {
            return "AudioRec PRO";
        }
        else {
            return "AudioRec";
        }
    }

    public static String getCloudName(Context context, int cloudIndex) {
        // Only indexes 0 and 1 have names, and any other index yields an empty string.
        switch (cloudIndex) {
            case 0:
                return context.getString(R.string.dropbox);
            case 1:
                return context.getString(R.string.google_drive);
            default:
                return "";
        }
    }

    public static Drawable resolveThemeDrawable(int attr, Resources.Theme theme, int styleResId, Context context) {
        final TypedArray styledAttrs = theme.obtainStyledAttributes(styleResId,
                new int[]{attr});
        // The style is queried for the single attribute, and 0 is returned when it is absent; the
        // id is read before recycle, which frees the array.
        int backgroundAttr = styledAttrs.getResourceId(0, 0);
        Drawable drawable = context.getResources().getDrawable(backgroundAttr, theme);
        styledAttrs.recycle();
        return drawable;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list returns true, and the loop stops at the first permission not
        // granted.
        for (String perm : permissions) {
            // No longer requires write permission in Q or higher
            if(perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                continue;
            }

            if (ContextCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isViewAbove(final View firstView, final View above) {

        int[] firstLoc = new int[2];
        int[] secLoc = new int[2];

        // Measuring with UNSPECIFIED gives firstView a measured height even before layout.
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        firstView.getLocationOnScreen(firstLoc);
        above.getLocationOnScreen(secLoc);

        // The result is true when firstView's bottom edge reaches above's top. For example, top
        // 100 plus height 50 gives 150, so a top of 140 is true and a top of 200 is false. A zero
        // bottom or a zero top gives false.
        return ((firstLoc[1] + firstView.getMeasuredHeight()) >= secLoc[1]
                && (firstLoc[1] + firstView.getMeasuredHeight()) != 0 && secLoc[1] != 0);
    }

    public static void openAppSettings(Activity activity) {
        // Any failure to start the settings screen is printed and swallowed, so the caller goes
        // on.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestPermissions(Fragment fragment,
                                          int requestCode,
                                          String... perms) {
        // The grant result arrives in the fragment's permission callback with this requestCode.
        fragment.requestPermissions(perms, requestCode);
    }

    public static void showPopupMenuWithHiddenItems(Context context, int menuRes, View
            anchorView, PopupMenu.OnMenuItemClickListener listener, int... hiddenItemIds) {
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        popupMenu.setOnMenuItemClickListener(listener);

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(menuRes, popupMenu.getMenu());

        for (int hiddenItemId : hiddenItemIds) {
            // Ids of zero or below are ignored, which lets showPopupMenu pass -1 to remove
            // nothing. Removal runs after inflation, so the ids refer to inflated items.
            if (hiddenItemId > 0) {
                popupMenu.getMenu().removeItem(hiddenItemId);
            }
        }

        popupMenu.show();
    }

    public static void showPopupMenu(Context context, int menuRes, View anchorView,
                                     PopupMenu.OnMenuItemClickListener listener) {
        showPopupMenuWithHiddenItems(context, menuRes, anchorView, listener, -1);
    }

    public static void openPlayStore(Activity activity) {
        // The store app's URI is tried first; if no activity handles it, the web listing is opened
        // instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.audioRec.pro2"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec.pro2"));
            activity.startActivity(intent);
        }
    }
}
