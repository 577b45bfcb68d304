/*
 * Robolectric tests drive ViewLockMain through launches, clicks, image picks and lifecycle calls,
 * then check its views, dialogs, toasts, started intents, stored first-run flag and keyguard
 * state. A security manager installed before each test turns System.exit into a recorded flag plus
 * a thrown exception, so tests that end in an exit can keep asserting; it is removed after each
 * test. The RefusingDevicePolicyManager shadow makes lockNow fail unless an admin is active, so
 * tests that expect a lock first mark AdminReceiver active. Every helper reads the controller and
 * activity fields that launch sets, so launch must run first.
 */
package com.dordatra.hariprasad.viewlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Permission;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RefusingDevicePolicyManager.class)
public class ViewLockMainTest {

    /**
     * Volatile so that a System.exit call on a thread other than the test thread is seen by the
     * polling loop in await.
     */
    private volatile boolean exited;
    /**
     * Both fields are replaced on each launch, so a second launch within one test discards the
     * first activity.
     */
    private ActivityController<ViewLockMain> controller;
    private ViewLockMain activity;

    @Before
    public void trapExit() {
        // System.exit(0) ends the app where the code calls it; here it is recorded and refused.
        System.setSecurityManager(new SecurityManager() {
            // The empty body permits every other check, so ordinary test code and restoreExit's
            // reset to null are not refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is set before throwing, so expectExit can tell an attempted exit apart
                // from any other exception it swallows.
                exited = true;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void restoreExit() {
        // Without this reset, later tests and the test JVM itself could never exit.
        System.setSecurityManager(null);
    }

    private void launch() {
        // setup runs create, start and resume, so the first-run dialog and main screen exist on
        // return.
        controller = Robolectric.buildActivity(ViewLockMain.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expectExit(ThrowingRunnable exiting) throws Throwable {
        // The SecurityException from checkExit is a RuntimeException and ends the runnable early;
        // any other swallowed exception leaves exited false and fails the assertion below.
        try {
            exiting.run();
        } catch (RuntimeException refusedExit) {
            // the refused System.exit(0)
        }
        assertTrue(exited);
    }

    private boolean firstRun() {
        // The default of true means a missing value counts as a first run.
        return activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isFirstRun", true);
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private ComponentName admin() {
        return new ComponentName(activity, AdminReceiver.class);
    }

    private DevicePolicyManager policy() {
        return (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private boolean locked() {
        return ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** Picks images of the given widths through the picker that the select button starts. */
    private void pick(int... widths) {
        // With the permission granted, the select click opens the picker directly instead of
        // requesting permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.selectImage);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        for (int width : widths) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each image is 3 px high and as wide as requested, so a shown bitmap's width
            // identifies which pick it came from.
            Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Uri uri = Uri.parse("content://media/images/" + width);
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            // One image is returned through setData and several through ClipData: pick(4, 5, 6)
            // creates the clip for 4, then adds items for 5 and 6.
            if (widths.length == 1) {
                data.setData(uri);
            } else if (data.getClipData() == null) {
                data.setClipData(ClipData.newRawUri("images", uri));
            } else {
                data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        // Delivers the picker's OK result as if the user had chosen these images.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
    }

    /** Idles the main looper, which the slide show's worker thread posts to, until done or 3 s pass. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // With a 3000 ms budget and 50 ms sleeps, the loop idles the looper about 60 times at
        // most.
        for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checking after the loop fails the test when the deadline passed first.
        assertTrue(done.getAsBoolean());
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void startShowsMainScreenAndTermsOnFirstRun() {
        launch();
        assertNotNull(activity.getSupportActionBar());
        for (int id : new int[] {R.id.selectImage, R.id.adminRemove, R.id.proceed, R.id.checkBox, R.id.textView}) {
            assertNotNull(activity.findViewById(id));
        }
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        // The expected title keeps its surrounding spaces exactly.
        assertEquals(" T&C ", shadowOf(terms).getTitle().toString());
        assertEquals(new ViewLockTermsAndCondition().termsAndCondition(), shadowOf(terms).getMessage().toString());
    }

    @Test
    public void acceptStoresFirstRunSoTermsDoNotShowAgain() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(firstRun());
        // Clearing the recorded dialog means a dialog from the second launch is the only thing
        // that could make the next assertion fail.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declineFinishesAndExitsStoringNothing() throws Throwable {
        launch();
        expectExit(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(activity.isFinishing());
        // Declining must leave the first-run flag at its default, so the terms appear again on the
        // next launch.
        assertTrue(firstRun());
    }

    @Test
    public void selectRequestsPermissionFirstThenOpensPicker() {
        launch();
        click(R.id.selectImage);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; the null check that
        // follows shows that no picker was started alongside it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.selectImage);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker uses request code 1, and ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets
        // the user return several images.
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void pickReplacesSelectionAndCancelKeepsIt() {
        launch();
        pick(4, 5, 6);
        assertEquals("Number of selected images : 3", count());
        pick(7);
        assertEquals("Number of selected images : 1", count());

        click(R.id.selectImage);
        // A cancelled result with no data must leave the previous single selection in place.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Number of selected images : 1", count());
    }

    @Test
    public void proceedWithoutImagesStaysWithToast() {
        launch();
        click(R.id.proceed);
        assertEquals("Please select atleast one image to proceed! ", ShadowToast.getTextOfLatestToast());
        // The proceed button is still found, so the main screen was not replaced.
        assertNotNull(activity.findViewById(R.id.proceed));
    }

    @Test
    public void proceedShowsPickedImagesInPager() {
        launch();
        pick(4, 5);
        click(R.id.proceed);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        int widths = 0;
        // Summing widths checks that both images are shown whatever order the pager created its
        // children in: 4 + 5 = 9.
        for (int i = 0; i < pager.getChildCount(); i++) {
            widths += width((ImageView) pager.getChildAt(i));
        }
        assertEquals(4 + 5, widths);
    }

    @Test
    public void slideShowShowsEachImageThenLocksAndExits() throws Throwable {
        launch();
        // An active admin lets the refusing shadow's lockNow go through.
        shadowOf(policy()).setActiveAdmin(admin());
        pick(4, 5);
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(true);
        click(R.id.proceed);
        ImageView slide = (ImageView) activity.findViewById(R.id.slideShowImageView);
        // The first slide must be width 4, then width 5, then the exit follows the last slide.
        await(() -> slide.getDrawable() != null && width(slide) == 4);
        await(() -> width(slide) == 5);
        // The exit is thrown while await idles the looper, so await itself runs inside expectExit.
        expectExit(() -> await(() -> exited));
        assertTrue(locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slideShowWithoutAdminAsksForIt() throws Throwable {
        launch();
        pick(4);
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(true);
        click(R.id.proceed);
        expectExit(() -> await(() -> exited));
        // Without an admin, the slide show ends by asking for device admin instead of locking.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingImagesLocksScreenAndExits() throws Throwable {
        launch();
        shadowOf(policy()).setActiveAdmin(admin());
        pick(4);
        click(R.id.proceed);
        // Pausing while the images are shown locks the screen and exits.
        expectExit(controller::pause);
        assertTrue(locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithoutAdminAsksForItAndScreenOffLocksNothing() throws Throwable {
        launch();
        pick(4);
        click(R.id.proceed);
        expectExit(controller::pause);
        assertEquals("Must enable device administrator", ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // The admin request names AdminReceiver, the component whose force-lock policy the last
        // test checks.
        assertEquals(admin(), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Resets the exit flag and toasts so the second scenario in this test is judged on its
        // own.
        exited = false;
        ShadowToast.reset();
        launch();
        pick(4);
        click(R.id.proceed);
        // A non-interactive screen stands for the screen turning off; pausing then still exits but
        // neither shows the toast nor locks.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        expectExit(controller::pause);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(locked());
    }

    @Test
    public void removeAdminRemovesOnlyAnActiveAdmin() {
        launch();
        click(R.id.adminRemove);
        // Removing admin rights while none are active only warns.
        assertEquals("You haven't given admin rights to lock the screen yet! ", ShadowToast.getTextOfLatestToast());

        shadowOf(policy()).setActiveAdmin(admin());
        click(R.id.adminRemove);
        assertFalse(policy().isAdminActive(admin()));
        assertEquals("Admin rights for locking the screen disabled :) ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminReceiverIsDeclaredWithForceLockPolicy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo receiver = new ResolveInfo();
        // Reads AdminReceiver's manifest entry with its meta-data so that DeviceAdminInfo can
        // parse the declared policies.
        receiver.activityInfo = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, AdminReceiver.class), PackageManager.GET_META_DATA);
        // Force-lock is the policy that lockNow needs from an active admin.
        assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
