// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

/**
 * A USB camera known only by name, made by a run and handed to {@link DeviceManager#attach}.
 */
public final class Device {

    private final String name;
    private final Camera camera = new Camera(this);
    private volatile boolean connected;

    public Device(final String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * True once permission is granted, until the device is detached.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * The same camera for the device's whole life.
     */
    public Camera getCamera() {
        return camera;
    }

    void connect() {
        connected = true;
    }

    void disconnect() {
        connected = false;
        camera.stopPreview();
    }

    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", connected=" + connected +
                '}';
    }
}
