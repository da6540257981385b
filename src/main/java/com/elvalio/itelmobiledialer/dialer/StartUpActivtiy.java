/*
 * Acts as the startup gate: on create it shows the startup layout and requests twelve runtime
 * permissions through Dexter, and StartUpPermissionsListener decides the next step. When all are
 * granted the root activity opens and this one finishes; when any is permanently denied, a
 * non-cancellable dialog offers the app settings page or exit. Returning from settings under
 * request code 1037 runs the permission request again, so the check repeats until everything is
 * granted or the user cancels.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.mobiledialer.inaani_pro.R;

public class StartUpActivtiy extends Activity {
    /**
     * Replaced with a new listener on every permission request.
     */
    private MultiplePermissionsListener permissionListener;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.startup_activity);

        requestPermissions();
    }

    /**
     * Package-private so StartUpPermissionsListener can call it again when some permissions were
     * refused but not permanently denied.
     */
    final void requestPermissions() {
        permissionListener = new StartUpPermissionsListener(this);
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                )
                .withListener(permissionListener)
                .check();
    }

    /**
     * Non-cancellable, so the back key cannot dismiss it; the user must pick settings or cancel,
     * and each choice has its own listener.
     */
    static void showSettingsDialog(StartUpActivtiy startup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(startup);

        builder.setTitle(startup.getString(R.string.need_permission));
        builder.setMessage(startup.getString(R.string.go_to_settings));
        builder.setCancelable(false);
        builder.setPositiveButton(startup.getString(R.string.go_to_settings_btn), new OpenSettingsClickListener(startup));
        builder.setNegativeButton(startup.getString(R.string.cancel), new ExitOnCancelClickListener(startup));
        builder.show();
    }

    static void openAppSettings(StartUpActivtiy startup) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the settings details page of this app rather than a general list.
        Uri uri = Uri.fromParts("package", startup.getPackageName(), null);
        intent.setData(uri);
        // Request code 1037 is matched in onActivityResult to rerun the permission check when the
        // user returns.
        startup.startActivityForResult(intent, 1037);
    }

    static void openRootActivity(StartUpActivtiy startup) {
        Intent intent = new Intent(startup, RootActivity.class);
        startup.startActivity(intent);
        // Finishing takes the startup screen off the back stack, so pressing back in RootActivity
        // does not return here.
        startup.finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Any result code is accepted; the permissions are simply checked again.
        if (req == 1037) {
            getString(R.string.app_permission_message_denied);
            requestPermissions();
        }
    }
}
