/*
 * Mirrors the remote peer's media state as flags that change only through update(). Each
 * acknowledgement belongs to a pair, such as STARTED_MUTE and STOPPED_MUTE, and sets one flag to
 * whether the started member of the pair arrived. The getters expose the latest values. The class
 * has no synchronization of its own.
 */
package com.lanmezo.universal.internal.model;

import net.midanex.sdk.VideoModule;

/**
 * What the button bar and the case reports know of the remote side during a call, learnt from the
 * acknowledgements it sends. A new instance holds the default state: nothing muted, camera enabled
 * and not paused, FRONT camera, no flash, no player, no screen sharing.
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

    /**
     * Takes in what an acknowledgement from the remote side says of its state; other actions
     * change nothing.
     */
    public void update(final DataChannelAction acknowledgement) {
        // The acknowledgement must not be null, because switching on null throws
        // NullPointerException.
        switch (acknowledgement) {
            case STARTED_MUTE:
            case STOPPED_MUTE:
                // For example, STOPPED_MUTE sets muted to false, and receiving it again leaves the
                // state unchanged.
                muted = acknowledgement == DataChannelAction.STARTED_MUTE;
                break;
            case STARTED_CAMERA:
            case STOPPED_CAMERA:
                cameraEnabled = acknowledgement == DataChannelAction.STARTED_CAMERA;
                break;
            // Hold acknowledgements drive cameraPaused and leave cameraEnabled as it is.
            case STARTED_HOLD:
            case STOPPED_HOLD:
                cameraPaused = acknowledgement == DataChannelAction.STARTED_HOLD;
                break;
            case SETTED_CAMERA_FRONT:
            case SETTED_CAMERA_REAR:
                // cameraSource is the only field that is not a boolean: FRONT for
                // SETTED_CAMERA_FRONT, REAR for SETTED_CAMERA_REAR.
                cameraSource = acknowledgement == DataChannelAction.SETTED_CAMERA_FRONT ? VideoModule.CameraSource.FRONT : VideoModule.CameraSource.REAR;
                break;
            case TORCH_AVAILABLE:
            case TORCH_UNAVAILABLE:
                flashAvailable = acknowledgement == DataChannelAction.TORCH_AVAILABLE;
                break;
            case STARTED_LIGHT:
            case STOPPED_LIGHT:
                flashEnabled = acknowledgement == DataChannelAction.STARTED_LIGHT;
                break;
            case STARTED_PLAYER:
            case STOPPED_PLAYER:
                playerEnabled = acknowledgement == DataChannelAction.STARTED_PLAYER;
                break;
            // These change only playerPaused and leave playerEnabled alone, so playerPaused can
            // stay true after STOPPED_PLAYER.
            case PAUSED_PLAYER:
            case RESUMED_PLAYER:
                playerPaused = acknowledgement == DataChannelAction.PAUSED_PLAYER;
                break;
            case STARTED_SCREENCAST:
            case STOPPED_SCREENCAST:
                sharingScreen = acknowledgement == DataChannelAction.STARTED_SCREENCAST;
                break;
            // Any other DataChannelAction, such as MESSAGING, is ignored and every flag keeps its
            // value.
            default:
                break;
        }
    }
}
