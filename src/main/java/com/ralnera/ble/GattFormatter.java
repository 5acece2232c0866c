/*
 * Turns GATT service types and characteristic or descriptor bit masks into short text for logging.
 * Each mask is checked against a table of flag constants, with a table of names at the same
 * positions. The names of the set bits are joined with '|'.
 */
package com.ralnera.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * GATT 服务类型、权限、属性的可读文字（日志用）
 */
public class GattFormatter {
    /**
     * Parallel to PERMISSION_NAMES: the name at index i belongs to the bit at index i, so both
     * arrays must keep the same order and length.
     */
    private static final int[] CHAR_PERMISSIONS = {
            BluetoothGattCharacteristic.PERMISSION_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, BluetoothGattCharacteristic.PERMISSION_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM};
    private static final String[] PERMISSION_NAMES = {"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "WRITE",
            "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};
    /**
     * Parallel to PROPERTY_NAMES in the same way.
     */
    private static final int[] CHAR_PROPERTIES = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
    private static final String[] PROPERTY_NAMES = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY",
            "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};

    public static String formatServiceType(int type) {
        // Any type other than primary, unknown values included, prints as SECONDARY.
        return type == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
    }

    public static String formatCharPermissions(int permissions) {
        return flags(permissions, CHAR_PERMISSIONS, PERMISSION_NAMES);
    }

    public static String formatCharProperties(int properties) {
        return flags(properties, CHAR_PROPERTIES, PROPERTY_NAMES);
    }

    /**
     * Descriptors use the same permission bits as characteristics.
     */
    public static String formatDescPermissions(int permissions) {
        return flags(permissions, CHAR_PERMISSIONS, PERMISSION_NAMES);
    }

    /**
     * Names come out in table order, and bits that are not in the table are ignored. For example,
     * PROPERTY_READ|PROPERTY_NOTIFY gives "READ|NOTIFY", and 0 gives "NONE".
     */
    private static String flags(int value, int[] bits, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            if ((value & bits[i]) != 0) {
                if (sb.length() > 0) sb.append('|');
                sb.append(names[i]);
            }
        }
        return sb.length() == 0 ? "NONE" : sb.toString();
    }
}
