/*
 * Robolectric tests of the dialogs and permission request MainActivity shows at start, each run
 * after a fresh register and log-in against the test server. Dialogs are found among the shown
 * ones by title, and their positive button is pressed through clickPositive, which returns the
 * started intent and checks that settings intents address this app's package. The update test
 * changes the server's latest version and restores it in a finally block.
 */
package com.landanex.android;

import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Job 23: the permission prompts and the update check that MainActivity shows at start. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void notificationOverlayAndBackgroundPromptsLeadToTheirSettings() throws Exception {
        logInAnew();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start asks for the notification permission alone; denying it must show a
        // toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要通知权限才能接收消息提醒", ShadowToast.getTextOfLatestToast());

        // Without the overlay permission, its prompt opens this app's overlay setting.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, clickPositive(main, "开启通话权限").getAction());

        // With it, the background pop-up prompt shows once and opens the app's details.
        ShadowSettings.setCanDrawOverlays(true);
        // A new MainActivity is started once overlays are allowed, so the overlay prompt is
        // replaced by the background pop-up prompt.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, clickPositive(main, "开启后台弹出界面").getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After notifications are granted and the background prompt has been shown, a further
        // start adds no dialog and requests no permission.
        int shown = ShadowDialog.getShownDialogs().size();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void updateCheckOffersANewerVersionsLinkAndStaysQuietOnTheSameVersion() throws Exception {
        logInAnew();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the server's default version equal to the app's, no update dialog appears once the
        // replies have arrived.
        TestSupport.awaitReplies();
        assertNull(dialog("版本更新"));

        String link = TestSupport.server().baseUrl() + "/uploads/uxim-1.1.apk";
        TestSupport.server().setLatestVersion(2, "1.1", link, "修复若干问题");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the update dialog", () -> dialog("版本更新") != null);
            String message = shadowOf(dialog("版本更新")).getMessage().toString();
            assertTrue(message, message.contains("1.1") && message.contains("修复若干问题"));
            Intent view = clickPositive(main, "版本更新");
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        } finally {
            // Restored even if the checks fail, so later tests see no update offer.
            TestSupport.server().setLatestVersion(1, "1.0", "", "");
        }
    }

    private static void logInAnew() throws Exception {
        String name = TestSupport.uniqueName("u");
        TestSupport.registerUser(name);
        TestSupport.logIn(name, name);
    }

    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing count, matched by their exact title.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses the dialog's positive button and returns the screen it opens, addressed to this app or its link. */
    private static Intent clickPositive(MainActivity main, String title) {
        // Drains earlier starts so that the intent read after the click is the one the dialog
        // started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts are not this dialog's
        }
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's activity start be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Settings intents must target this app's own package; a link opening (ACTION_VIEW) is
        // checked by the caller.
        if (!Intent.ACTION_VIEW.equals(next.getAction())) {
            assertEquals("package:" + main.getPackageName(), next.getDataString());
        }
        return next;
    }
}
