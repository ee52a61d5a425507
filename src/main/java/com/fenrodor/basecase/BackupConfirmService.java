package com.fenrodor.basecase;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Answers the system's full backup/restore confirmation screen (com.android.backupconfirm, see
 * res/xml/backup_confirm_a11y.xml) by pressing its allow button. DaijishoRestore enables it only
 * around its own backup and restore and takes it out of the enabled list afterwards.
 */
public class BackupConfirmService extends AccessibilityService {
    static final String ALLOW = "com.android.backupconfirm:id/button_allow";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        for (AccessibilityNodeInfo button : root.findAccessibilityNodeInfosByViewId(ALLOW)) {
            if (button.isEnabled()) button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
