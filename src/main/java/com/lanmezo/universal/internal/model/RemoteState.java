package com.lanmezo.universal.internal.model;

import net.midanex.sdk.VideoModule;

/**
 * What the button bar and the case reports know of the remote side during a call. A new instance
 * holds the default state: nothing muted, camera enabled and not paused, FRONT camera, no flash,
 * no player, no screen sharing.
 */
public class RemoteState {

    private boolean muted;
    private boolean cameraEnabled = true;
    private boolean cameraPaused;
    private VideoModule.CameraSource cameraSource = VideoModule.CameraSource.FRONT;
    private boolean flashAvailable;
    private boolean flashEnabled;
    private boolean playerEnabled;
    private boolean playerPaused;
    private boolean sharingScreen;

    public RemoteState() {
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isCameraPaused() {
        return cameraPaused;
    }

    public VideoModule.CameraSource cameraSource() {
        return cameraSource;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isPlayerEnabled() {
        return playerEnabled;
    }

    public boolean isPlayerPaused() {
        return playerPaused;
    }

    public boolean isSharingScreen() {
        return sharingScreen;
    }
}
