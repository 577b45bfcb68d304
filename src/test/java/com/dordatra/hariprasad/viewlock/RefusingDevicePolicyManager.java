package com.dordatra.hariprasad.viewlock;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Makes lockNow refuse without an active admin, as a device does; Robolectric's own lockNow never refuses. */
@Implements(DevicePolicyManager.class)
public class RefusingDevicePolicyManager extends ShadowDevicePolicyManager {

    @Implementation
    @Override
    protected void lockNow() {
        if (getActiveAdmins().isEmpty()) {
            throw new SecurityException("No active admin owns the force-lock policy");
        }
        super.lockNow();
    }
}
