// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows the USB cameras attached, one manager per process. No USB device is ever seen: a run
 * attaches devices and grants or denies their permission, and listeners are told on the calling
 * thread.
 */
public final class DeviceManager {

    private static DeviceManager instance;

    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<>();

    private DeviceManager() {
    }

    /**
     * The context is not used.
     */
    public static synchronized DeviceManager instance(final Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Adding a listener twice keeps one registration.
     */
    public void addDeviceListener(final DeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDeviceListener(final DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * The attached devices, in attach order.
     */
    public List<Device> devices() {
        return Collections.unmodifiableList(new ArrayList<>(devices));
    }

    /**
     * Ignored when the device is already attached.
     */
    public void attach(final Device device) {
        if (device == null || !devices.addIfAbsent(device)) {
            return;
        }
        for (final DeviceListener listener : listeners) {
            listener.onDeviceAttached(device);
        }
    }

    /**
     * Disconnects the device, which stops its preview. Ignored when it is not attached.
     */
    public void detach(final Device device) {
        if (!devices.remove(device)) {
            return;
        }
        device.disconnect();
        for (final DeviceListener listener : listeners) {
            listener.onDeviceDetached(device);
        }
    }

    /**
     * Connects the device. Ignored when it is not attached.
     */
    public void grantPermission(final Device device) {
        if (!devices.contains(device)) {
            return;
        }
        device.connect();
        for (final DeviceListener listener : listeners) {
            listener.onDevicePermissionGranted(device);
        }
    }

    /**
     * Leaves the device as it is. Ignored when it is not attached.
     */
    public void denyPermission(final Device device) {
        if (!devices.contains(device)) {
            return;
        }
        for (final DeviceListener listener : listeners) {
            listener.onDevicePermissionDenied(device);
        }
    }
}
