/*
 * Hosts a horizontal row of call control buttons for either the local side or the remote party,
 * and keeps their enabled and activated states in step with a live call. build() must run first:
 * it stores the configuration and remote state and inflates the buttons named in the configuration
 * string. Until then, update() does nothing. Each update() derives sharing flags from the call's
 * modules and, for the remote bar, from the stored RemoteState, then sets each child button by its
 * type. Clicks are passed to a Listener along with which bar they came from, and show() and hide()
 * fade the bar in and out.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;

public class CallButtonBar
		extends LinearLayout implements View.OnClickListener
{
	/**
	 * Shared easing curves, both with factor 1.5: show() decelerates into full opacity and hide()
	 * accelerates out of it.
	 */
	public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);
	public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);

	private Configuration     configuration;
	private RemoteState       remoteState;
	/**
	 * Chooses which state source update() reads, the stored RemoteState when true and the local
	 * call modules when false, and which label dispatchDraw() draws.
	 */
	private boolean           isRemote;
	private Listener          listener;
	private String            localLabel;
	private String            remoteLabel;
	/**
	 * Set up once in init(): white, centered on the x passed to drawText, and 14dp converted to
	 * pixels.
	 */
	private TextPaint         labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public CallButtonBar(Context context)
	{
		super(context);
		init();
	}

	public CallButtonBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CallButtonBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressWarnings("ResourceType")
	private void init()
	{
		// In the layout editor there is no configuration, so a fixed sample list of button
		// ordinals joined by the type separator is inflated to give the preview something to show.
		if ( isInEditMode() )
		{
			String buttons =
					CallButtonImageView.Type.MICRO.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.AUDIO_SOURCE.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.VIDEO.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.VIDEO_PAUSE_RESUME.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.VIDEO_SOURCE.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.FLASH.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.SHARE_MEDIA.ordinal() + CallButtonImageView.Type.SEPARATOR +
					CallButtonImageView.Type.HANGUP.ordinal() + CallButtonImageView.Type.SEPARATOR;
			inflate(buttons);
		}
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(Ui.dp2px(14, getResources()));
		localLabel = getContext().getString(R.string.universal_call_local_bar_label);
		remoteLabel = getContext().getString(R.string.universal_call_remote_bar_label);
	}

	public void build(Configuration configuration, boolean forRemote)
	{
		this.configuration = configuration;
		// update() reads the remote party's flags from this object rather than from the call; when
		// it is null, every remote flag counts as false.
		remoteState = configuration.remoteStateOrDefault();
		isRemote = forRemote;
		// Only the remote bar turns drawing on for itself; the local bar keeps the will-not-draw
		// flag.
		setWillNotDraw(!forRemote);
		inflate(forRemote ? configuration.buttonsRemote() : configuration.buttons());
	}

	private void inflate(String buttons)
	{
		Context context = getContext();

		final EnumSet<CallButtonImageView.Type> mutexMediaButtons = EnumSet.of(CallButtonImageView.Type.SHARE_MEDIA, CallButtonImageView.Type.SHARE_PHOTO, CallButtonImageView.Type.SHARE_PICTURE, CallButtonImageView.Type.SCREENCAST,
																			   CallButtonImageView.Type.SNAPSHOT);
		// The parsed types go into a LinkedHashSet, so a type named twice is inflated once and
		// configuration order is kept; null entries are skipped below.
		final LinkedHashSet<CallButtonImageView.Type> types = new LinkedHashSet<>(Arrays.asList(CallButtonImageView.Type.valuesOf(buttons)));
		boolean shareStopInserted = false;
		for ( CallButtonImageView.Type type : types )
		{
			if ( type != null)
			{
				// Insert ShareStop button before the first shared button (only once)
				if ( !shareStopInserted && mutexMediaButtons.contains(type) && !types.contains(CallButtonImageView.Type.SHARE_STOP) )
				{
					// Example: a list of SHARE_PHOTO, SNAPSHOT, HANGUP yields SHARE_STOP,
					// SHARE_PHOTO, SNAPSHOT, HANGUP; if the list already names SHARE_STOP, it
					// stays in its configured place and no extra one is added.
					shareStopInserted = true;
					addView(CallButtonImageView.Type.SHARE_STOP.inflate(context, this));
				}
				CallButtonImageView view = type.inflate(context, this);
				// type.inflate may return null for a type with no view, in which case nothing is
				// added for it.
				if ( view != null )
				{
					addView(view);
				}
			}
		}
	}

	public boolean isRemote()
	{
		return isRemote;
	}

	public void update(Call call)
	{
		// Nothing changes unless the call is active and build() has supplied a configuration, so
		// the buttons keep their last state otherwise.
		if ( call == null || call.status() != Call.Status.ACTIVE || configuration == null )
		{
			return;
		}

		AudioModule                      audio              = call.audio();
		VideoModule                      video              = call.video();
		VideoProducer                    producer           = video.producer();
		boolean                          isUvc              = producer instanceof UvcProducer;
		boolean                          isCamera           = producer instanceof MyVideoProducerCameraView;
		MyVideoProducerCameraView        camera             = (isCamera ? (MyVideoProducerCameraView)producer : null);
		ScreenshareModule                screenshare        = call.screenshare();
		RecordingModule                  recording          = call.conference().recording();

		boolean                          isConference       = call.isConference();
		boolean                          isSendingMedia     = video.isSending();
		boolean                          isRecording        = recording.isRecording();
		boolean                          isSharingScreen    = screenshare.isSending();
		boolean                          isViewingScreen    = screenshare.isReceiving();
		boolean                          isViewingMedia     = video.isReceiving();
		boolean                          isSharingImage     = (producer instanceof MyVideoProducerPlayerView );
		boolean                          isRemoteStatePresent = remoteState != null;
		//
		// Remote's state
		//
		boolean                          remoteIsMuted      = isRemoteStatePresent && remoteState.isMuted();
		boolean                          remoteHasCamera    = isRemoteStatePresent && remoteState.isCameraEnabled();
		boolean                          remoteCameraPaused = isRemoteStatePresent && remoteState.isCameraPaused();
		boolean                          remoteHasFlash     = isRemoteStatePresent && remoteState.isFlashAvailable();
		boolean                          remoteHasImage     = isRemoteStatePresent && remoteState.isPlayerEnabled();
		boolean                          remotePlayerPaused = isRemoteStatePresent && remoteState.isPlayerPaused();
		boolean                          remoteFlashState   = isRemoteStatePresent && remoteState.isFlashEnabled();
		// In progress Media sharing
		boolean                          mayBeSharing       = isViewingScreen || isViewingMedia && remoteHasImage;
		// Local sharing means an outgoing screenshare, or outgoing video whose producer is the
		// player view; sending plain camera video sets neither flag.
		boolean                          mustBeStopped      = isSharingScreen || isSendingMedia && isSharingImage;
		// While sharing flows in either direction, the share buttons below are disabled and
		// SHARE_STOP becomes the way out.
		boolean                          isSharing          = mustBeStopped || mayBeSharing;
		// Any video or screenshare in either direction enables SAVE_MEDIA.
		boolean                          isSharedMedia      = isSendingMedia || isViewingMedia || isSharingScreen || isViewingScreen;


		// Only CallButtonImageView children are touched; the switch picks each button's rule by
		// type and, inside it, the remote or local source.
		for ( int index = 0; index < getChildCount(); index++ )
		{
			View view = getChildAt(index);
			if ( view instanceof CallButtonImageView )
			{
				CallButtonImageView button = (CallButtonImageView) view;
				switch ( button.getType() )
				{
					case HANGUP :
						button.setEnabled(true);
						break;
					case MICRO :
						// MICRO is activated while sound goes out, so it is the inverse of the
						// muted flag on either side.
						button.setActivated(isRemote ? !remoteIsMuted : !audio.isRecorderMuted());
						button.setEnabled(true);
						break;
					case VIDEO :
						button.setActivated(isRemote ? remoteHasCamera : isSendingMedia);
						// The local camera toggle is locked while an image is being shared through
						// the player producer.
						button.setEnabled(isRemote || !isSharingImage );
						break;
					case VIDEO_PAUSE_RESUME :
						if ( isRemote )
						{
							button.setActivated(remoteCameraPaused);
							button.setEnabled(remoteHasCamera);
						}
						else
						{
							final boolean hasProducer = isCamera || isUvc;
							// The paused state is only read when the camera or UVC producer is
							// also a MyVideoProducer; otherwise the button shows as unpaused.
							final boolean mediaPaused = hasProducer && producer instanceof MyVideoProducer && ((MyVideoProducer)producer).isPaused();
							button.setActivated(mediaPaused);
							button.setEnabled(hasProducer && isSendingMedia);
						}
						break;
					case VIDEO_SOURCE :
						button.setEnabled(isRemote ? remoteHasCamera : isSendingMedia && isCamera);
						break;
					case AUDIO_SOURCE :
						// Image level 0 marks headset routing and 1 any other route; the remote
						// bar shows it but keeps it disabled.
						button.setImageLevel(audio.route() == AudioModule.AudioRoute.HEADSET ? 0 : 1);
						button.setEnabled(!isRemote);
						break;
					case SHARE_MEDIA :
						button.setEnabled(!isSharing);
						if (  isRemote )
						{
							// Receiving screenshare in progress
							button.setActivated(isViewingScreen);
						}
						else
						{
							// Sending screenshare in progress
							button.setActivated(isSharingScreen);
						}
						break;
					case SHARE_PHOTO :
						button.setEnabled(!isSharing);
						break;
					case SHARE_PICTURE :
						button.setEnabled(!isSharing);
						break;
					case ERASE :
						// Enabled when a screenshare runs in either direction, when the local
						// producer is a paused MyVideoProducer, or when a host sees the remote
						// camera or player both enabled and paused.
						button.setEnabled(
							// Media sharing in progress
							isSharingScreen || isViewingScreen ||
							(producer instanceof MyVideoProducer && ((MyVideoProducer)producer).isPaused() ||
							// Host + remote camera or player enabled and paused
							 (configuration.role() == Input.Role.HOST && (remoteHasCamera && remoteCameraPaused || remoteHasImage && remotePlayerPaused))));
						break;
					case SHARE_STOP :
						// SHARE_STOP is always drawn activated; only its enabled state varies by
						// side.
						button.setActivated(true);
						if ( isRemote )
						{
							// Receiving media sharing request available
							button.setEnabled(mayBeSharing);
						}
						else
						{
							// Sending media sharing request available
							button.setEnabled(mustBeStopped);
						}
						break;
					case RECORDING_PAUSE_RESUME :
						button.setActivated(isConference && isRecording);
						// Pausing or resuming recording needs a conference whose recording has
						// started and not stopped.
						button.setEnabled(isConference && !recording.isStopped() && recording.isStarted());
						break;
					case FLASH :
						if ( isRemote )
						{
							button.setActivated(remoteFlashState);
							button.setEnabled(remoteHasFlash && !remoteCameraPaused);
						}
						else
						{
							// camera is non-null only when isCamera is true, and each && chain
							// tests isCamera first, so camera is never dereferenced as null here.
							button.setEnabled(isCamera && camera.isFlashAvailable() && !camera.isPaused());
							button.setActivated(isCamera && camera.isFlashEnabled());
						}
						break;
					case GEOLOCATION :
						button.setEnabled(true);
						break;
					case MESSAGES :
						button.setEnabled(true);
						break;
					case SCREENCAST :
						button.setEnabled(!isSharing);
						break;
					case SNAPSHOT :
						button.setEnabled(!isSharing);
						break;
					case SAVE_MEDIA :
						button.setEnabled(isSharedMedia);
						break;
					default :
						button.setEnabled(true);
						break;
				}
			}
		}
	}

	public void setOnCallButtonClickListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(View view)
	{
		// Views other than call buttons, and clicks with no listener set, are ignored; the
		// listener learns the button type and whether it came from the remote bar.
		if ( view instanceof CallButtonImageView && listener != null)
		{
			listener.onCallButtonClick(((CallButtonImageView)view).getType(), isRemote);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState()
	{
		// The bar does not scroll, so pressed feedback on its buttons need not wait to tell a tap
		// from a scroll.
		return false;
	}

	public void show()
	{
		// Clearing the listener keeps the GONE callback that hide() installed off this fade-in;
		// visibility is set at once so the fade can be seen.
		animate().setListener(null).alpha(1).setInterpolator(DECELERATE_INTERPOLATOR).start();
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		// The bar becomes GONE only when the fade-out ends, so it keeps its space during the
		// animation; a cancelled fade leaves it visible.
		animate().alpha(0).setInterpolator(ACCELERATE_INTERPOLATOR).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		}).start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		// Labels are drawn after the children and centered horizontally; the integer division
		// drops half a pixel when the width is odd.
		float centerX = canvas.getWidth()/2;
		float labelHeight = labelPaint.descent() - labelPaint.ascent();
		if ( isRemote )
		{
			if ( !TextUtils.isEmpty(remoteLabel) )
			{
				// The baseline sits one label height below the bar's bottom edge, so the label
				// shows beneath the bar only where the parent does not clip it.
				canvas.drawText(remoteLabel, centerX, canvas.getHeight() + labelHeight, labelPaint);
			}
		}
		else
		{
			if ( !TextUtils.isEmpty(localLabel) )
			{
				// With the baseline at y 0, the local label lies above the bar's top edge.
				canvas.drawText(localLabel, centerX, 0, labelPaint);
			}
		}
	}

	public interface Listener
	{
		void onCallButtonClick(CallButtonImageView.Type type, boolean isRemote);
	}

}
