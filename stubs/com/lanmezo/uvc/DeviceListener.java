// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

/**
 * Told by {@link DeviceManager} about devices, on the thread that changed them.
 */
public interface DeviceListener {

    void onDeviceAttached(Device device);

    void onDeviceDetached(Device device);

    void onDevicePermissionGranted(Device device);

    void onDevicePermissionDenied(Device device);
}
