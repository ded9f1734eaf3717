/*
 * Reports a permission action as permissiontype, access and act joined by &. Both static helpers
 * send access 0; one maps a permission name to its code first, and the other takes the code as
 * given.
 */
package com.bravonex.baselib.stat.event;

import android.Manifest;

public class PermissionEvent extends BaseReport {
    private byte permissionType; //permissiontype
    private byte access; //access
    private byte act; //act

    public PermissionEvent(byte permissionType, byte access, byte act) {
        this.permissionType = permissionType;
        this.access = access;
        this.act = act;
    }

    @Override
    public String toString() {
        return "permissiontype=" + permissionType +
                "&access=" + access +
                "&act=" + act;
    }

    public static void reportPermission(String permission, byte act) {
        PermissionEvent event = new PermissionEvent(toPermissionType(permission), (byte) 0, act);
        event.send();
    }

    public static void reportPermissionAccess(byte permissionType, byte act) {
        PermissionEvent event = new PermissionEvent(permissionType, (byte) 0, act);
        event.send();
    }

    /**
     * Write storage gives 1, camera gives 2 and record audio gives 3; any other permission gives
     * 0, and a null string throws, as a switch on a String does.
     */
    public static byte toPermissionType(String permission) {
        byte type = 0;
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                type = 1;
                break;
            case Manifest.permission.CAMERA:
                type = 2;
                break;
            case Manifest.permission.RECORD_AUDIO:
                type = 3;
                break;
        }
        return type;
    }
}
