/*
 * Labels a device id's source; stored by ordinal, so keep the order.
 */
package cn.jpush.android.util;

/**
 * Where PushUtils.getUniqueId found the device's id (PushUtils.idSource holds the ordinal).
 */
public enum IdType {
    LOCAL_CACHE, SYSTEM_SETTINGS, EXTERNAL_FILE, GENERATED, FALLBACK
}
