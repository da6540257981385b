/*
 * Acts on Dexter's report for the startup permissions: a permanent denial shows the settings
 * dialog, a partial grant asks again, and a full grant opens RootActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

class StartUpPermissionsListener implements MultiplePermissionsListener {
    final StartUpActivtiy activity;

    StartUpPermissionsListener(StartUpActivtiy activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Checked first, because a permanently denied permission can only be changed from the
        // app's settings page.
        if (report.isAnyPermissionPermanentlyDenied()) {
            StartUpActivtiy.showSettingsDialog(activity);
            return;
        }

        if (!report.areAllPermissionsGranted()) {
            activity.requestPermissions();
            return;
        }

        if (report.areAllPermissionsGranted()) {
            StartUpActivtiy.openRootActivity(activity);
            return;
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues the request without showing a rationale, so the system prompt appears again.
        token.continuePermissionRequest();
    }
}
