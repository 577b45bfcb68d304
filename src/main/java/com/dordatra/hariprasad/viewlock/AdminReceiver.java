package com.dordatra.hariprasad.viewlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets ViewLockMain lock the screen (policy in res/xml/device_admin.xml).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
