/*
 * Runs BaseActivity's permission flow on a TeamMsgFlagActivity started under Robolectric, and logs
 * each callback the flow calls into one list so the order of outcomes can be checked. The first
 * request is answered with a refusal. A second call, with the permission still refused, opens the
 * app's settings page, and the job runs only after the permission is granted and the activity
 * resumes. A third call, with the permission held, runs the job again.
 */
package com.brirorix.instateam.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.brirorix.instateam.R;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.phone.TeamMsgFlagActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Camera, contacts, calls and files wait on BaseActivity's permission flow: the job runs once granted, never when denied. */
public class PermissionTest extends Phone {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void theJobRunsOnceThePermissionIsGranted() {
        ActivityController<TeamMsgFlagActivity> c = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup();
        TeamMsgFlagActivity a = c.get();
        // Each callback appends its outcome, so the list records both which path ran and how many
        // times.
        List<String> ran = new ArrayList<>();
        BaseActivity.PermissionCallback job = new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                ran.add("granted");
            }

            @Override
            public void onDenied() {
                ran.add("denied");
            }
        };
        a.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, STORAGE, job);
        // Robolectric records the permission request instead of showing a dialog, and the test
        // feeds its request code back below as the user's answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // Answers the recorded request with a refusal, after which only onDenied may have fired.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("denied"), ran);

        // asked before and denied for good: the app's settings page, and the job once the user grants it there
        a.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, STORAGE, job);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        // The granted callback is expected only after this pause and resume, once the shadow
        // application holds the permission.
        c.pause().resume();
        assertEquals(List.of("denied", "granted"), ran);

        a.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, STORAGE, job);
        assertEquals(List.of("denied", "granted", "granted"), ran); // granted already: at once
    }
}
