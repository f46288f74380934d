/*
 * Runs the screen of an active call. onCreate takes the engine's current call and the session's
 * configuration, lays out the producer, consumer and thumbnail views, and puts back whatever the
 * call extras and the call's current producer say was being shared or sent, so a recreated screen
 * resumes the same state. After that, three inputs drive it: engine events on the Rtcc bus, clicks
 * from the two CallButtonBar instances, and results from the pickers, the screen capture and the
 * location checks. Each path changes the call's video or screenshare producer, may tell the far
 * side with a DataChannelAction, and ends with update(), which refreshes both bars and the view
 * order. call, configuration and remoteState are set once in onCreate and shared by every handler;
 * the bus and USB device registrations made there are undone in onDestroy.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.event.LiveSightVideoProfileEvent;
import com.lanmezo.universal.internal.location.LocationDialog;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.Messaging;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.proposition.PropositionEvent;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.SystemBarConfig;
import com.lanmezo.universal.internal.view.UvcProducer;
import com.lanmezo.universal.internal.view.VideoPlayerBar;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.InBandMessageEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

/**
 * The call screen, opened by the session once its call is ACTIVE and closed when the call ends.
 * It shows the local video producer, the video of the participant called and the thumbnails of
 * the others, and the local and remote button bars the configuration asks for. It carries out the
 * buttons' actions and the remote side's in-band commands, answering each command with the
 * acknowledgement DataChannelAction pairs with it, and reports every button action in the case
 * report.
 */
public class CallActivity extends AppCompatActivity implements CallButtonBar.Listener,
        LocationDialog.OnLocationDialogListener, PropositionDialogFragment.OnPropositionDialogListener,
        ShareDialog.OnShareDialogListener, DeviceListener, MyVideoProducerCameraView.OnCameraCallback {
    private static final String TAG = "CallActivity: ";

    /**
     * What the call's screenshare producer shows, kept in the call extras under "SCREENSHARE_MODE".
     */
    public enum ScreenshareProducerMode {
        /**
         * A snapshot of the camera.
         */
        IMAGE_CAMERA
    }

    /**
     * Size of the view that does not fill the screen, in dp.
     */
    public static final int PICTURE_IN_PICTURE_WIDTH = 120;
    /**
     * Both sizes pass through Ui.dp2px in setFullscreen, so the small picture keeps its 120:160,
     * that is 3:4, shape on every screen density.
     */
    public static final int PICTURE_IN_PICTURE_HEIGHT = 160;

    /**
     * Requests of the location sharing's checks.
     */
    private static final int REQUEST_LOCATION_PLAY_SERVICES = 1;
    /**
     * Each code only has to differ from the others, because onActivityResult and
     * onRequestPermissionsResult tell the flows apart by it alone.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private static final int REQUEST_LOCATION_SETTINGS = 3;
    /**
     * Request of the screen capture's permission.
     */
    private static final int REQUEST_SCREENCAST = 4;
    /**
     * Requests of a photo, a picture or a video to share.
     */
    private static final int REQUEST_PHOTO = 5;
    private static final int REQUEST_PICTURE = 6;
    private static final int REQUEST_VIDEO = 7;

    /**
     * The engine's call read in onCreate; every event handler compares its event's call with this
     * one, so events of any other call are ignored.
     */
    private Call call;
    /**
     * Sets which buttons the bars carry, the startup camera, mute and profile, and the page shared
     * at start; a null one ends the screen in onCreate.
     */
    private Configuration configuration;
    /**
     * What this side knows of the far side: it is updated by the far side's answers in the default
     * branch of onInBandMessageEvent and read by onRemoteButtonClick to choose which command to
     * send.
     */
    private RemoteState remoteState;
    private FrameLayout callViews;
    /**
     * Holds the local preview; a USB camera's TextureView is inserted into it at index 1 and
     * removed on detach.
     */
    private MyVideoProducerWrapper producerWrapper;
    private MyVideoProducerCameraView cameraView;
    private MyVideoConsumerView consumerView;
    private MyVideoConsumerThumbnailContainer thumbnails;
    private CallButtonBar localBar;
    private CallButtonBar remoteBar;
    private MyScreenshareProducerWebView webView;
    private MyScreenshareProducerImageView imageView;
    /**
     * Plays a picked video and, while it does, is the call's video producer in the camera's place,
     * not its screenshare.
     */
    private MyVideoProducerPlayerView playerView;
    /**
     * Where the camera app writes the photo asked for.
     */
    private Uri photoUri;
    /**
     * The marker placed where the far side points; onLocationEvent moves it and makes it visible.
     */
    private View remoteLocation;
    /**
     * The granted USB camera and its preview in the producer's place, null without one.
     */
    private UvcProducer uvc;
    private TextureView uvcView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, open the
     * screen.
     */
    public static void start(final Context context) {
        context.startActivity(new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d(TAG + "onCreate()");
        // The engine's current call; the check below ends the screen when there is none or it is
        // no longer ACTIVE.
        call = Rtcc.instance().call().get();
        configuration = UniversalService.getConfiguration();
        // Opened, or restored, once the call is over: there is nothing left to show.
        if (call == null || call.status() != Call.Status.ACTIVE || configuration == null) {
            finish();
            return;
        }
        // Read once; every handler reads and updates this same object, so what is known of the far
        // side lasts as long as the screen.
        remoteState = configuration.remoteStateOrDefault();
        setContentView(R.layout.universal_activity_call);
        callViews = (FrameLayout) findViewById(R.id.universal_call_views);
        producerWrapper = (MyVideoProducerWrapper) findViewById(R.id.universal_call_producer);
        cameraView = (MyVideoProducerCameraView) findViewById(R.id.universal_call_producer_camera);
        consumerView = (MyVideoConsumerView) findViewById(R.id.universal_call_consumer);
        thumbnails = (MyVideoConsumerThumbnailContainer) findViewById(R.id.universal_call_thumbnails);
        localBar = (CallButtonBar) findViewById(R.id.universal_call_local_bar);
        remoteBar = (CallButtonBar) findViewById(R.id.universal_call_remote_bar);
        webView = (MyScreenshareProducerWebView) findViewById(R.id.universal_call_web);
        imageView = (MyScreenshareProducerImageView) findViewById(R.id.universal_call_image);
        playerView = (MyVideoProducerPlayerView) findViewById(R.id.universal_call_player);
        remoteLocation = findViewById(R.id.universal_call_remote_location);

        // The strip needs the system bar sizes and the player bar to place itself; its position is
        // set only after layout, by the post at the end of onCreate.
        thumbnails.configure(new SystemUiHelper(this), new SystemBarConfig(getResources()),
                (VideoPlayerBar) findViewById(R.id.universal_call_player_bar), configuration);
        // false builds the local bar and true the remote one; both report to onCallButtonClick,
        // which tells them apart by isRemote.
        localBar.build(configuration, false);
        remoteBar.build(configuration, true);
        localBar.setOnCallButtonClickListener(this);
        remoteBar.setOnCallButtonClickListener(this);

        // Restored from the bundle onSaveInstanceState filled, before shareUrl below loads
        // anything into the view.
        webView.restore(savedInstanceState);
        webView.configure(configuration);
        webView.setDebugEnabled(Universal.settings().onScreenDisplay().get());
        imageView.configure(configuration);
        imageView.setDebugEnabled(Universal.settings().onScreenDisplay().get());
        // A kept image means the screen was recreated while an image was shared; shareImage(null)
        // reloads it from the call extras rather than storing a new uri.
        if (call.parameters().extras().containsKey("SCREENSHARE_URI")) {
            shareImage(null);
        }
        // Only a first creation applies the link's camera side, mute and profile, so a rotation
        // does not undo changes made during the call.
        if (savedInstanceState == null) {
            applyLinkOptions();
        }
        // A screen recreated during the call shows again the page the call extras keep.
        final String sharedUrl = call.parameters().extras().getString("SCREENSHARE_URL", savedInstanceState == null ? configuration.sharedUrl() : null);
        // On a recreated screen without a kept address the fallback is null, so nothing is loaded
        // and the web view stays as laid out.
        if (!TextUtils.isEmpty(sharedUrl)) {
            shareUrl(sharedUrl);
        }
        // The camera starts as the link says; a recreated screen takes over a sending camera.
        final boolean sending = savedInstanceState == null
                ? configuration.videoOut() != Input.VideoOut.NO && !Boolean.FALSE.equals(configuration.videoOutStartup())
                : call.video().producer() instanceof MyVideoProducerCameraView;
        // Example: a first creation with videoOut REAR and videoOutStartup null gives true, since
        // only an explicit FALSE holds the camera back; a recreated screen gives true only if the
        // call still sends a camera view.
        if (sending) {
            // It faces the side the call's camera faced, its torch as it was.
            final MyVideoProducerCameraView previous = savedInstanceState == null ? null : (MyVideoProducerCameraView) call.video().producer();
            // previous is the old screen's camera view, still the call's producer; its side is
            // copied before the new view replaces it.
            if (previous != null) {
                cameraView.setSource(previous.getSource());
            }
            // The old view's torch is read before the call's producer switches to the new view,
            // and applied to the new view only after the switch.
            final boolean lit = previous != null && previous.isFlashEnabled();
            call.video().producer(cameraView);
            if (lit) {
                cameraView.setFlashEnabled(true);
            }
        }
        // Needs at least one participant: index 0 gets the large consumer view, and the whole
        // array goes to the thumbnail strip.
        call.participants()[0].videoConsumer(consumerView);
        thumbnails.updateConsumers(call.participants(), false);
        // Registered only once the views are set up, because the @Event handlers below use them.
        Rtcc.instance().bus().register(this);
        // A USB camera granted before the screen opened, or was recreated, is the video source.
        for (final Device device : DeviceManager.instance(this).devices()) {
            // onDevicePermissionGranted keeps only the first camera, so with two connected the
            // first listed one is used.
            if (device.isConnected()) {
                onDevicePermissionGranted(device);
            }
        }
        // Added after the scan, so a camera granted from now on comes through
        // onDevicePermissionGranted.
        DeviceManager.instance(this).addDeviceListener(this);
        // Runs once every producer is set, so the bars and the view order start from the call's
        // real state.
        update();
        // Posted so it runs after the first layout, when callViews has a size to place the
        // thumbnails against.
        callViews.post(new Runnable() {
            @Override
            public void run() {
                thumbnails.updatePosition();
            }
        });
    }

    /**
     * The link's camera side, microphone and video profile, set once per call.
     */
    private void applyLinkOptions() {
        // Only REAR changes the source; any other value keeps the camera view's own default side.
        if (configuration.videoOut() == Input.VideoOut.REAR) {
            cameraView.setSource(VideoModule.CameraSource.REAR);
        }
        // A null mute leaves the call's microphone as it is.
        if (configuration.mute() != null) {
            call.audio().mute(configuration.mute());
        }
        if (configuration.videoProfile() != null) {
            // MD maps to VGA and every other profile to QVGA.
            call.parameters().videoProfile(configuration.videoProfile() == Input.VideoProfile.MD ? VideoModule.Profile.VGA : VideoModule.Profile.QVGA);
            // The screencast is capped at the video's size: VGA, the smallest screenshare profile
            // (QVGA has none). Without a video profile it is capped at 1920x1080 only.
            CallParameters.setScreencastProfile(call, ScreenshareModule.Profile.VGA);
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations made in onCreate are undone, so a finished screen gets no more bus
        // events or device callbacks.
        Rtcc.instance().bus().unregister(this);
        DeviceManager.instance(this).removeDeviceListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page state saved here is what webView.restore reads in the next onCreate.
        webView.saveState(outState);
    }

    /**
     * Back goes back in a shared page's history; otherwise leaving the call screen leaves the call.
     */
    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.onBackPressed();
        } else {
            // Hanging up ends the call; the ENDED status then finishes this screen in
            // onCallStatusEvent.
            call.hangup();
        }
    }

    /* Sharing */

    /**
     * The page is loaded once the web view is the call's screenshare producer, so the call extras
     * keep its address.
     */
    private void shareUrl(final String url) {
        webView.setVisibility(View.VISIBLE);
        call.screenshare().producer(webView);
        webView.loadUrl(url);
    }

    private void unshareUrl() {
        // Does nothing unless the web view is the current screenshare producer, so an image or a
        // screencast is never released here.
        if (call.screenshare().producer() == webView) {
            webView.unloadUrl();
            call.screenshare().producer(null);
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a picture of what this side shares, uploaded once the session is over.
     */
    private void saveMedia() {
        // Nothing is queued while a screencast, or nothing, is shared.
        if (call.screenshare().producer() == webView) {
            Universal.media().add(webView.snapshot());
        } else if (call.screenshare().producer() == imageView) {
            Universal.media().add(imageView.snapshot());
        }
    }

    /**
     * Stops what this side shares.
     */
    private void stopSharing() {
        // unshareUrl, stopImage and stopVideo each check their own producer first and do nothing
        // otherwise; stopScreencast always unloads the overlay.
        unshareUrl();
        stopScreencast();
        stopImage();
        stopVideo();
    }

    /**
     * The image kept in the call extras ("SCREENSHARE_URI") becomes the call's screenshare: a new
     * one when uri is given, the kept one again when the screen is recreated.
     */
    private void shareImage(final Uri uri) {
        imageView.setVisibility(View.VISIBLE);
        call.screenshare().producer(imageView);
        if (uri == null) {
            imageView.restore(call.parameters());
        } else {
            call.parameters().extras().putParcelable("SCREENSHARE_URI", uri);
            imageView.loadUri(uri, true);
        }
    }

    private void stopImage() {
        if (call.screenshare().producer() == imageView) {
            imageView.unloadUri();
            call.screenshare().producer(null);
            // Removing the key keeps a recreated screen from sharing the image again in onCreate.
            call.parameters().extras().remove("SCREENSHARE_URI");
            imageView.setVisibility(View.GONE);
        }
    }

    private void shareVideo(final Uri uri) {
        playerView.setVisibility(View.VISIBLE);
        // The player takes the camera's place as the call's video producer; stopVideo puts the
        // camera back.
        call.video().producer(playerView);
        playerView.loadUri(uri);
    }

    /**
     * The camera comes back in the video's place.
     */
    private void stopVideo() {
        if (call.video().producer() == playerView) {
            playerView.unloadUri();
            playerView.setVisibility(View.GONE);
            // startCamera chooses the granted USB camera when there is one, otherwise the phone
            // camera.
            startCamera();
        }
    }

    /**
     * The camera sends the call's video: the granted USB camera, or the phone's. Unbinding drops
     * the USB camera's callback and stopping drops its surface, so both are handed to it again.
     */
    private void startCamera() {
        if (uvc == null) {
            call.video().producer(cameraView);
            return;
        }
        uvc.setOnCameraCallback(this);
        call.video().producer(uvc);
        // A texture that is already available does not fire its listener again, so its surface is
        // handed over directly.
        if (uvcView.isAvailable()) {
            uvc.onSurfaceTextureAvailable(uvcView, uvcView.getSurfaceTexture());
        }
    }

    /* USB camera */

    @Override
    public void onDeviceAttached(final Device device) {
    }

    /**
     * The first granted USB camera is shown in the producer's place and sends the call's video;
     * a repeated grant, or a second camera, changes nothing. A recreated screen takes over the
     * USB camera that sends.
     */
    @Override
    public void onDevicePermissionGranted(final Device device) {
        if (uvc != null) {
            return;
        }
        final VideoProducer producer = call.video().producer();
        // On a recreated screen the call may already send a UvcProducer; it is reused rather than
        // building a second one for the same device.
        uvc = producer instanceof UvcProducer ? (UvcProducer) producer : new UvcProducer(getApplicationContext(), device);
        uvcView = new TextureView(this);
        uvcView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                // Each time the texture becomes available its surface goes to the USB camera.
                uvc.onSurfaceTextureAvailable(uvcView, surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            }
        });
        // Index 1 puts the preview above the wrapper's first child and below any later ones.
        producerWrapper.addView(uvcView, 1);
        // The USB camera becomes the call's video producer at once, replacing whatever sent
        // before.
        startCamera();
        update();
    }

    @Override
    public void onDevicePermissionDenied(final Device device) {
    }

    /**
     * The phone camera comes back in the place of the USB camera taken away.
     */
    @Override
    public void onDeviceDetached(final Device device) {
        // A detach of any other device, or with no USB camera in use, changes nothing.
        if (uvc == null || uvc.device() != device) {
            return;
        }
        // The phone camera takes over only if the USB camera was sending; video that was off stays
        // off.
        if (call.video().producer() == uvc) {
            call.video().producer(cameraView);
        }
        producerWrapper.removeView(uvcView);
        // Clearing uvc lets the next granted camera take its place.
        uvc = null;
        update();
    }

    @Override
    public void onCameraStart() {
        // The bars follow the USB camera's start, stop, resume and pause through these callbacks.
        update();
    }

    @Override
    public void onCameraStop() {
        update();
    }

    @Override
    public void onCameraResume() {
        update();
    }

    @Override
    public void onCameraPause() {
        update();
    }

    /**
     * The USB camera's snapshot is shared, and queued for the upload after the call.
     */
    @Override
    public void onCameraSnapshot(final File file) {
        // shareImage stores the file's uri in the call extras, so the snapshot stays shared across
        // a recreated screen until STOP_SNAPSHOT or STOP_PICTURE.
        shareImage(Uri.fromFile(file));
        Universal.media().add(file);
        update();
    }

    /**
     * Clears the drawings over what is shared.
     */
    private void erase() {
        webView.erase();
        imageView.erase();
    }

    private void selectMedia() {
        // The far side hears that media is being chosen before the dialog opens; the dialog's
        // answer comes back through the ShareDialog listener methods.
        DataChannelAction.SELECTING_MEDIA.send();
        ShareDialog.show(getFragmentManager());
    }

    @Override
    public void onShareDialogCancelled() {
        DataChannelAction.CANCELLED_MEDIA.send();
    }

    /**
     * The camera app writes the photo to a file of the library's file provider.
     */
    @Override
    public void onRequestPhoto() {
        DataChannelAction.SELECTING_PHOTO.send();
        // Each photo gets its own cache file named by the current time, and its uri is kept in
        // photoUri for onActivityResult.
        photoUri = FileProvider.getUriForFile(this, UniversalFileProvider.getAuthority(this),
                new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg"));
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The camera app gets write access to that uri; onActivityResult revokes it whatever the
        // result.
        UniversalFileProvider.grantReadWritePermission(this, intent, photoUri);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    public void onRequestPicture() {
        DataChannelAction.SELECTING_PICTURE.send();
        // Any openable image; the chosen uri comes back as data in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICTURE);
    }

    @Override
    public void onRequestVideo() {
        DataChannelAction.SELECTING_VIDEO.send();
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_VIDEO);
    }

    /**
     * Button bars, the thumbnail strip and the view order follow the call.
     */
    private void update() {
        localBar.update(call);
        remoteBar.update(call);
        updateViewOrder();
    }

    /**
     * The view that fills the screen is the lowest; the other one shows as a small picture in the
     * top corner.
     */
    private void updateViewOrder() {
        // Exactly one of the producer and the consumer fills the screen; the other takes the small
        // picture size.
        final boolean producerFullscreen = Util.videoProducerToFullscreen(call, configuration);
        setFullscreen(producerWrapper, producerFullscreen);
        setFullscreen(consumerView, !producerFullscreen);
        // Called after the sizes are set, since the stacking depends on which view fills the
        // screen.
        ViewOrder.reorderIfNeeded(call, configuration, callViews, consumerView, thumbnails, producerWrapper);
    }

    private void setFullscreen(final View view, final boolean fullscreen) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The small size is converted from dp for the screen's density.
        params.width = fullscreen ? FrameLayout.LayoutParams.MATCH_PARENT : (int) Ui.dp2px(PICTURE_IN_PICTURE_WIDTH, getResources());
        params.height = fullscreen ? FrameLayout.LayoutParams.MATCH_PARENT : (int) Ui.dp2px(PICTURE_IN_PICTURE_HEIGHT, getResources());
        // Gravity is set in both cases but only shows for the small view, which it places at the
        // top end corner.
        params.gravity = Gravity.TOP | Gravity.END;
        view.setLayoutParams(params);
    }

    /* Engine events */

    @Event
    public void onCallStatusEvent(final StatusEvent event) {
        // The bus carries events of every call; any other call's are ignored.
        if (event.call() != call) {
            return;
        }
        if (event.status() == Call.Status.ENDED) {
            // The call's end has released its screenshare producer; its capture permission goes.
            ScreenCastOverlay.unload(this);
            finish();
        } else {
            // Any other status change may change which buttons apply and which view fills the
            // screen.
            update();
        }
    }

    @Event
    public void onParticipantEvent(final ParticipantEvent event) {
        if (event.call() == call) {
            // A joining or leaving participant changes the strip, and with it the view order.
            thumbnails.updateConsumers(call.participants(), false);
            thumbnails.onVisibilityChange();
            update();
        }
    }

    @Event
    public void onRecordingEvent(final RecordingEvent event) {
        if (event.call() == call) {
            update();
        }
    }

    /**
     * The far side started or stopped sharing its screen.
     */
    @Event
    public void onScreenshareEvent(final ScreenshareEvent event) {
        if (event.call() == call) {
            update();
        }
    }

    @Event
    public void onVideoProfileEvent(final LiveSightVideoProfileEvent event) {
        if (event.call() == call) {
            // The wrapper is laid out again for the new profile before the view order is updated.
            producerWrapper.requestLayout();
            update();
        }
    }

    /**
     * The remote side points at a spot of the cast screen, in fractions of it: the marker is
     * centred there.
     */
    @Event
    public void onLocationEvent(final CallOverlay.LocationEvent event) {
        // Example: x 0.5 on a 1000 px wide callViews with a 40 px wide marker gives 500 - 20 =
        // 480, centring the marker on the spot.
        remoteLocation.setTranslationX(event.x() * callViews.getWidth() - remoteLocation.getWidth() / 2f);
        remoteLocation.setTranslationY(event.y() * callViews.getHeight() - remoteLocation.getHeight() / 2f);
        remoteLocation.setVisibility(View.VISIBLE);
    }

    /**
     * A remote command is carried out and acknowledged; a remote acknowledgement updates what is
     * known of the remote side. Nothing is read while in-band traffic is filtered.
     */
    @Event
    public void onInBandMessageEvent(final InBandMessageEvent event) {
        // The filter flag is a static of UniversalService, read anew for every message.
        if (event.call() != call || UniversalService.ignoreAndFilterInbandDatachannel) {
            return;
        }
        // valueOf fills wrapper; its extra carries the argument some actions need, such as the
        // zoom value, the page address or the message text.
        final DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
        final DataChannelAction action = DataChannelAction.valueOf(event.data(), wrapper);
        Trace.d(TAG + "onInBandMessageEvent() " + action);
        // A null action is dropped with no answer and no update.
        if (action == null) {
            return;
        }
        // Read before the switch, so STOP_CAMERA chooses its answer by the producer that was
        // sending, not by the null it sets.
        final VideoProducer producer = call.video().producer();
        switch (action) {
            case START_LIGHT:
            case STOP_LIGHT:
                // Without a torch the far side gets TORCH_UNAVAILABLE and the flash is left as it
                // is.
                if (cameraView.isFlashAvailable()) {
                    cameraView.setFlashEnabled(action == DataChannelAction.START_LIGHT);
                    (action == DataChannelAction.START_LIGHT ? DataChannelAction.STARTED_LIGHT : DataChannelAction.STOPPED_LIGHT).send();
                } else {
                    DataChannelAction.TORCH_UNAVAILABLE.send();
                }
                break;
            case START_MUTE:
                call.audio().mute(true);
                DataChannelAction.STARTED_MUTE.send();
                break;
            case STOP_MUTE:
                call.audio().mute(false);
                DataChannelAction.STOPPED_MUTE.send();
                break;
            // The USB camera sends the acknowledgements of hold, camera and zoom itself.
            case START_HOLD:
                // With no producer, or one that is not a MyVideoProducer, nothing is paused and
                // nothing is answered.
                if (producer instanceof MyVideoProducer) {
                    ((MyVideoProducer) producer).pause();
                    if (!(producer instanceof UvcProducer)) {
                        DataChannelAction.STARTED_HOLD.send();
                    }
                }
                break;
            case STOP_HOLD:
                if (producer instanceof MyVideoProducer) {
                    ((MyVideoProducer) producer).resume();
                    if (!(producer instanceof UvcProducer)) {
                        DataChannelAction.STOPPED_HOLD.send();
                    }
                }
                break;
            case START_CAMERA:
                startCamera();
                if (uvc == null) {
                    DataChannelAction.STARTED_CAMERA.send();
                }
                break;
            case STOP_CAMERA:
                // Stops the call's video whatever was sending, the video player included.
                call.video().producer(null);
                if (!(producer instanceof UvcProducer)) {
                    DataChannelAction.STOPPED_CAMERA.send();
                }
                break;
            case SET_CAMERA_FRONT:
                cameraView.setSource(VideoModule.CameraSource.FRONT);
                DataChannelAction.SETTED_CAMERA_FRONT.send();
                break;
            case SET_CAMERA_REAR:
                cameraView.setSource(VideoModule.CameraSource.REAR);
                DataChannelAction.SETTED_CAMERA_REAR.send();
                break;
            case ZOOM_CAMERA:
                // The zoom comes and goes back as a whole percent in hexadecimal, "012C" for 3x.
                try {
                    // Example: extra 00C8 parses as 200 in base 16, giving a zoom of 2.0; an
                    // unreadable extra is logged and the previous zoom is kept and still answered
                    // below.
                    call.parameters().cameraZoom(Integer.parseInt(wrapper.extra, 16) / 100f);
                } catch (final NumberFormatException e) {
                    Trace.w(TAG + "onInBandMessageEvent() zoom " + wrapper.extra);
                }
                if (producer instanceof UvcProducer) {
                    ((UvcProducer) producer).setZoom(call.parameters().cameraZoom());
                } else {
                    // The answer carries the zoom the call now holds, turned back into a whole
                    // percent.
                    DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(call.parameters().cameraZoom()));
                }
                break;
            // Only the USB camera takes snapshots; a snapshot is shared until stopped.
            case START_SNAPSHOT:
            case SNAPSHOT:
                // START_SNAPSHOT is answered and SNAPSHOT is not; with no USB camera neither does
                // anything. The picture itself arrives later through onCameraSnapshot.
                if (producer instanceof UvcProducer) {
                    ((UvcProducer) producer).snapshot();
                    if (action == DataChannelAction.START_SNAPSHOT) {
                        DataChannelAction.STARTED_SNAPSHOT.send();
                    }
                }
                break;
            case STOP_SNAPSHOT:
                // Removes any shared image, a picked picture as much as a snapshot, and is always
                // answered.
                stopImage();
                DataChannelAction.STOPPED_SNAPSHOT.send();
                break;
            case FOCUS:
                // FOCUS gets no answer.
                call.parameters().cameraAutofocus(true);
                break;
            case START_COLLIMATOR:
            case STOP_COLLIMATOR:
                // Always answered, whichever producer is sending.
                cameraView.showCollimator(action == DataChannelAction.START_COLLIMATOR);
                (action == DataChannelAction.START_COLLIMATOR ? DataChannelAction.STARTED_COLLIMATOR : DataChannelAction.STOPPED_COLLIMATOR).send();
                break;
            case GET_IP_ADDRESS:
                DataChannelAction.IP_ADDRESS.send(Utils.getLocalIp(Logger.ENGINE));
                break;
            case GET_PROPERTIES:
                // Four '|'-separated fields, in the order of the Utils calls: deviceName, os, api
                // and version.
                DataChannelAction.PROPERTIES.send(Utils.deviceName() + "|" + Utils.os() + "|" + Utils.api() + "|" + Utils.version(this));
                break;
            case GET_STATE:
                DataChannelAction.STATE.send(state());
                break;
            case GET_DEVICE_STATUS:
                // Two '|'-separated fields: network type and carrier.
                DataChannelAction.DEVICE_STATUS.send(Utils.networkType(this) + "|" + Utils.networkCarrier(this));
                break;
            case START_SHARE:
                // The address in extra replaces any page shown; no answer is sent here.
                shareUrl(wrapper.extra);
                break;
            case SELECT_MEDIA:
                selectMedia();
                break;
            case SELECT_PHOTO:
                onRequestPhoto();
                break;
            case SELECT_PICTURE:
                onRequestPicture();
                break;
            case SELECT_VIDEO:
                onRequestVideo();
                break;
            case STOP_PICTURE:
                stopImage();
                break;
            case SEEK_PLAYER:
            case PAUSE_PLAYER:
            case RESUME_PLAYER:
                // The player carries out seek, pause and resume itself, with extra as the
                // argument.
                playerView.onPlayerCommand(action, wrapper.extra);
                break;
            case STOP_PLAYER:
                stopVideo();
                break;
            case ERASE:
                erase();
                break;
            case STOP_SHARE:
                unshareUrl();
                break;
            case START_LOCATION:
                LocationDialog.show(getFragmentManager());
                break;
            case STOP_LOCATION:
                LocationService.stop(this);
                break;
            case MESSAGING:
                // The message text in extra goes to the call's Messaging.
                Messaging.from(Rtcc.instance(), call).receive(wrapper.extra);
                break;
            case PROPOSITION:
                // Parsed against this configuration; a null result is dropped by onProposition.
                onProposition(Proposition.fromJson(wrapper.extra, configuration));
                break;
            case START_SCREENCAST:
                startScreencast();
                break;
            case STOP_SCREENCAST:
                stopScreencast();
                break;
            default:
                // Actions not handled above, such as the far side's STARTED_ and STOPPED_ answers,
                // go to remoteState, which the remote bar reads.
                remoteState.update(action);
                break;
        }
        // Runs after every handled message, so the bars show the new local or remote state.
        update();
    }

    /**
     * A created proposition is kept as the call's pending one and shown; a deleted one is no
     * longer pending. An open dialog hears of either first, and closes for another created one or
     * for its own deletion.
     */
    private void onProposition(final Proposition proposition) {
        // Stops before anything is posted or shown.
        if (proposition == null) {
            return;
        }
        Rtcc.instance().bus().post(new PropositionEvent(proposition));
        if (proposition.is(Proposition.State.CREATED)) {
            CallParameters.setPendingProposition(call, proposition);
            PropositionDialogFragment.show(getFragmentManager(), proposition);
        } else if (proposition.is(Proposition.State.DELETED)) {
            final Proposition pending = CallParameters.getPendingProposition(call);
            // Only the pending proposition with the same non-null id is cleared; deleting another
            // one leaves it pending.
            if (pending != null && pending.id() != null && pending.id().equals(proposition.id())) {
                CallParameters.removePendingProposition(call);
            }
        }
    }

    @Override
    public void onPropositionDialogShown() {
        Trace.d(TAG + "onPropositionDialogShown()");
    }

    @Override
    public void onPropositionDialogDismissed() {
        Trace.d(TAG + "onPropositionDialogDismissed()");
    }

    /**
     * This side's state in the terms of RemoteState, "|"-separated: muted, camera enabled, camera
     * paused, camera source, flash available, flash enabled.
     */
    private String state() {
        final VideoProducer producer = call.video().producer();
        // Example: unmuted, sending, not paused, front camera with a torch that is off gives
        // false|true|false|FRONT|true|false.
        return call.audio().isRecorderMuted() + "|" + call.video().isSending()
                + "|" + (producer instanceof MyVideoProducer && ((MyVideoProducer) producer).isPaused())
                + "|" + cameraView.getSource() + "|" + cameraView.isFlashAvailable() + "|" + cameraView.isFlashEnabled();
    }

    /* Buttons */

    @Override
    public void onCallButtonClick(final CallButtonImageView.Type type, final boolean isRemote) {
        Trace.d(TAG + "onCallButtonClick() " + type + (isRemote ? " remote" : " local"));
        if (type == CallButtonImageView.Type.HANGUP) {
            // Reported before hanging up; the early return skips update().
            CaseReportClient.onUserAction(configuration, type, isRemote, call, remoteState);
            call.hangup();
            return;
        }
        // Messages, save and erase act the same from either bar; only the other types split on
        // isRemote.
        if (type == CallButtonImageView.Type.MESSAGES) {
            // One conversation for both sides.
            MessagesDialogFragment.show(getFragmentManager());
        } else if (type == CallButtonImageView.Type.SAVE_MEDIA) {
            saveMedia();
        } else if (type == CallButtonImageView.Type.ERASE) {
            // Clears both sides.
            erase();
            DataChannelAction.ERASE.send();
        } else if (isRemote) {
            onRemoteButtonClick(type);
        } else {
            onLocalButtonClick(type);
        }
        // Every other click is reported after it has been carried out.
        CaseReportClient.onUserAction(configuration, type, isRemote, call, remoteState);
        update();
    }

    private void onLocalButtonClick(final CallButtonImageView.Type type) {
        final AudioModule audio = call.audio();
        final VideoProducer producer = call.video().producer();
        switch (type) {
            case MICRO:
                // Toggles from the recorder's current state.
                audio.mute(!audio.isRecorderMuted());
                break;
            case VIDEO:
                // Stopping drops any producer, the player included; starting chooses the USB or
                // phone camera.
                if (call.video().isSending()) {
                    call.video().producer(null);
                } else {
                    startCamera();
                }
                break;
            case VIDEO_PAUSE_RESUME:
                // Pause and resume apply only to a MyVideoProducer; with any other producer the
                // button does nothing.
                if (producer instanceof MyVideoProducer) {
                    final MyVideoProducer videoProducer = (MyVideoProducer) producer;
                    if (videoProducer.isPaused()) {
                        videoProducer.resume();
                    } else {
                        videoProducer.pause();
                    }
                }
                break;
            case VIDEO_SOURCE:
                // Flips the phone camera view between front and rear; any side other than FRONT
                // goes to FRONT.
                cameraView.setSource(cameraView.getSource() == VideoModule.CameraSource.FRONT ? VideoModule.CameraSource.REAR : VideoModule.CameraSource.FRONT);
                break;
            case FLASH:
                cameraView.setFlashEnabled(!cameraView.isFlashEnabled());
                break;
            case AUDIO_SOURCE:
                // A headset is chosen by plugging it in; the button moves between speaker and
                // earpiece.
                audio.route(audio.route() == AudioModule.AudioRoute.SPEAKER ? AudioModule.AudioRoute.EARPIECE : AudioModule.AudioRoute.SPEAKER);
                break;
            case GEOLOCATION:
                LocationDialog.show(getFragmentManager());
                break;
            case SHARE_MEDIA:
                selectMedia();
                break;
            case SHARE_PHOTO:
                onRequestPhoto();
                break;
            case SHARE_PICTURE:
                onRequestPicture();
                break;
            case SCREENCAST:
                startScreencast();
                break;
            case SHARE_STOP:
                stopSharing();
                break;
            case SNAPSHOT:
                // The picture comes back through onCameraSnapshot, which shares it.
                if (producer instanceof UvcProducer) {
                    ((UvcProducer) producer).snapshot();
                }
                break;
            case RECORDING_PAUSE_RESUME:
                final RecordingModule recording = call.conference().recording();
                // A paused recording is started again; any other state is paused.
                if (recording.isPaused()) {
                    recording.start();
                } else {
                    recording.pause();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The remote bar asks the remote side for the opposite of what it is known to do; its
     * acknowledgement then updates the bar.
     */
    private void onRemoteButtonClick(final CallButtonImageView.Type type) {
        switch (type) {
            case MICRO:
                (remoteState.isMuted() ? DataChannelAction.STOP_MUTE : DataChannelAction.START_MUTE).send();
                break;
            case VIDEO:
                (remoteState.isCameraEnabled() ? DataChannelAction.STOP_CAMERA : DataChannelAction.START_CAMERA).send();
                break;
            case VIDEO_PAUSE_RESUME:
                (remoteState.isCameraPaused() ? DataChannelAction.STOP_HOLD : DataChannelAction.START_HOLD).send();
                break;
            case VIDEO_SOURCE:
                (remoteState.cameraSource() == VideoModule.CameraSource.FRONT ? DataChannelAction.SET_CAMERA_REAR : DataChannelAction.SET_CAMERA_FRONT).send();
                break;
            case FLASH:
                (remoteState.isFlashEnabled() ? DataChannelAction.STOP_LIGHT : DataChannelAction.START_LIGHT).send();
                break;
            case GEOLOCATION:
                DataChannelAction.START_LOCATION.send();
                break;
            case SHARE_MEDIA:
                DataChannelAction.SELECT_MEDIA.send();
                break;
            case SHARE_PHOTO:
                DataChannelAction.SELECT_PHOTO.send();
                break;
            case SHARE_PICTURE:
                DataChannelAction.SELECT_PICTURE.send();
                break;
            // A player known to play comes before a screencast, and STOP_PICTURE is the fallback,
            // sent even when nothing is known to be shared.
            case SHARE_STOP:
                // Asks the far side to stop what it is known to share.
                (remoteState.isPlayerEnabled() ? DataChannelAction.STOP_PLAYER
                        : remoteState.isSharingScreen() ? DataChannelAction.STOP_SCREENCAST : DataChannelAction.STOP_PICTURE).send();
                break;
            case SCREENCAST:
                (remoteState.isSharingScreen() ? DataChannelAction.STOP_SCREENCAST : DataChannelAction.START_SCREENCAST).send();
                break;
            case SNAPSHOT:
                // Always START_SNAPSHOT, so a far side with a USB camera answers STARTED_SNAPSHOT.
                DataChannelAction.START_SNAPSHOT.send();
                break;
            default:
                break;
        }
    }

    /* Screencast */

    /**
     * The far side hears that the capture permission is asked, then the answer; a yes loads the
     * screencast as the call's screenshare producer.
     */
    private void startScreencast() {
        DataChannelAction.SCREENCAST_ENTER.send();
        // The system's capture consent screen answers in onActivityResult under
        // REQUEST_SCREENCAST.
        startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQUEST_SCREENCAST);
    }

    /**
     * Releasing the producer stops the cast, which sends its stopped acknowledgement.
     */
    private void stopScreencast() {
        if (call.screenshare().producer() instanceof ScreenCastOverlay) {
            call.screenshare().producer(null);
        }
        // unload runs whether or not a cast was the producer.
        ScreenCastOverlay.unload(this);
    }

    /* Location */

    /**
     * The user's answer goes to the far side; a yes goes on with the checks location needs.
     */
    @Override
    public void onRequestLocationConfirmation(final boolean confirmed) {
        Trace.d(TAG + "onRequestLocationConfirmation() " + confirmed);
        if (!confirmed) {
            DataChannelAction.LOCATION_POPUP_DENY.send();
            return;
        }
        DataChannelAction.LOCATION_POPUP_ACCEPT.send();
        startLocation();
    }

    /**
     * Play services, then the permission, then the location settings: each missing one is asked
     * for and its answer comes back here; the service starts once all are there.
     */
    private void startLocation() {
        // The result callbacks call this again, so every check reruns from the top and steps
        // already passed are simply checked once more.
        if (!LocationService.checkGooglePlayServices(this)) {
            LocationService.recoverGooglePlayServices(this, REQUEST_LOCATION_PLAY_SERVICES);
            return;
        }
        if (!LocationService.checkPermissions(this)) {
            LocationService.requestPermissions(this, REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationService.checkSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(final LocationSettingsResponse response) {
                LocationService.start(CallActivity.this);
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception e) {
                // Only a resolvable failure can show the settings dialog; any other failure, or a
                // failed launch, is sent as LOCATION_SERVICES_DENY.
                if (e instanceof ResolvableApiException) {
                    try {
                        DataChannelAction.LOCATION_SERVICES_ENTER.send();
                        ((ResolvableApiException) e).startResolutionForResult(CallActivity.this, REQUEST_LOCATION_SETTINGS);
                        // Returning skips the denial below; the dialog's answer arrives under
                        // REQUEST_LOCATION_SETTINGS.
                        return;
                    } catch (final IntentSender.SendIntentException sendIntentException) {
                        Trace.e(sendIntentException);
                    }
                }
                DataChannelAction.LOCATION_SERVICES_DENY.send();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION_PLAY_SERVICES) {
            // Play services are checked again rather than relying on resultCode.
            if (LocationService.checkGooglePlayServices(this)) {
                startLocation();
            } else {
                DataChannelAction.LOCATION_SERVICES_DENY.send();
            }
        } else if (requestCode == REQUEST_PHOTO) {
            UniversalFileProvider.revokeReadWritePermission(this, photoUri);
            (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_PHOTO : DataChannelAction.CANCELLED_PHOTO).send();
            if (resultCode == Activity.RESULT_OK) {
                // The photo's uri becomes the shared image and is kept in the call extras.
                shareImage(photoUri);
            }
        } else if (requestCode == REQUEST_PICTURE) {
            (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_PICTURE : DataChannelAction.CANCELLED_PICTURE).send();
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK data carries the picked uri.
                shareImage(data.getData());
            }
        } else if (requestCode == REQUEST_VIDEO) {
            (resultCode == Activity.RESULT_OK ? DataChannelAction.SELECTED_VIDEO : DataChannelAction.CANCELLED_VIDEO).send();
            if (resultCode == Activity.RESULT_OK) {
                shareVideo(data.getData());
            }
        } else if (requestCode == REQUEST_SCREENCAST) {
            if (resultCode == Activity.RESULT_OK) {
                DataChannelAction.SCREENCAST_ACCEPT.send();
                // The capture result and its data go to ScreenCastOverlay, which becomes the
                // call's screenshare producer that stopScreencast later looks for.
                ScreenCastOverlay.load(this, resultCode, data, call.screenshare(), configuration);
            } else {
                DataChannelAction.SCREENCAST_DENY.send();
            }
        } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                DataChannelAction.LOCATION_SERVICES_ACCEPT.send();
                LocationService.start(this);
            } else {
                DataChannelAction.LOCATION_SERVICES_DENY.send();
            }
        }
        // The bars follow a share, or a screencast, started from a result.
        update();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                DataChannelAction.LOCATION_SERVICES_DENY.send();
            }
        }
    }
}
