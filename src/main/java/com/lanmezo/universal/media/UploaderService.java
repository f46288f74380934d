/*
 * Runs as a foreground Android service that uploads each stored media item in turn, one at a time,
 * and shows progress and result notifications. `onCreate` takes a snapshot of the pending uploads
 * and posts `bootstrap`, which checks the network and calls `trigger`. `trigger` picks the next
 * item and starts a `ParseMediaTask`. Parse callbacks hand off to `UploaderClient`, whose upload
 * callbacks set `media` back to null and call `trigger` again. When the iterator runs out, the
 * service posts summary notifications and stops itself. Each status change is also posted as a
 * `MediaUploadEvent` on the Rtcc bus.
 */
package com.lanmezo.universal.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.internal.ui.UniversalNotificationChannel;
import com.lanmezo.universal.internal.util.NotificationBuilderCompat;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.internal.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

public class UploaderService extends Service {

    /**
     * Snapshot of the uploads taken in `onCreate`. `iterator` walks it, and its size drives the
     * "n/total" progress text.
     */
    private final List<Media> pendingMedia = new ArrayList<>();
    /**
     * Items that uploaded successfully; read when the run ends to build the success summary.
     */
    private final List<Media> succeededMedia = new ArrayList<>();
    /**
     * Items whose upload hit a transport or sign-in failure, reported as rescheduled and
     * summarised with a retry action at the end.
     */
    private final List<Media> failedMedia = new ArrayList<>();
    private Iterator<Media> iterator;
    private ParseMediaTask parserTask;
    /**
     * The item currently being parsed or uploaded, or null when idle. `trigger` starts a new item
     * only while this is null.
     */
    private Media media;
    /**
     * Set only by `bootstrap` after a network check and cleared by `interrupt`; `trigger` does
     * nothing while it is false.
     */
    private boolean isRunning;
    /**
     * Kept so `onDestroy` can remove the bootstrap post if the service dies before it runs.
     */
    private Runnable bootstrapRunnable;

    /**
     * Each constant owns one notification id and knows how to build, post and cancel its
     * notification.
     */
    private enum Notification {
        UPLOADING(R.id.universal_media_uploader_uploading_notification_id) {
            // Cached on the enum constant, so the first builder is reused for every later call,
            // including by later service instances. Icon and text set in `notifyPendingMedia`
            // carry over from the previous item.
            private NotificationCompat.Builder builder;

            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                if (builder != null) {
                    return builder;
                }
                builder = root(service).setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setPriority(android.app.Notification.PRIORITY_HIGH)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_uploading_title))
                        .setProgress(0, 0, true)
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true);
                return builder;
            }

            @Override
            public void cancel(UploaderService service) {
                // The uploading notification is the foreground one from `startForeground`, so it
                // is removed by leaving the foreground rather than by id.
                service.stopForeground(true);
            }
        },
        CORRUPTED_UPLOAD(R.id.universal_media_uploader_corrupted_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service).setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_corrupted_title))
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
            }
        },
        SUCCEEDED_UPLOADS(R.id.universal_media_uploader_success_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service).setCategory(NotificationCompat.CATEGORY_STATUS)
                        .setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_succeeded_title));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                // A timestamp tag gives each run its own success notification instead of replacing
                // the previous one; `FAILED_UPLOADS` does the same.
                super.notify(service, String.valueOf(System.currentTimeMillis()), notification);
            }
        },
        FAILED_UPLOADS(R.id.universal_media_uploader_fail_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service).setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_failed_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_failed_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                super.notify(service, String.valueOf(System.currentTimeMillis()), notification);
            }
        },
        NO_CONNECTIVITY(R.id.universal_media_uploader_no_connectivity_notification_id) {
            @Override
            public NotificationCompat.Builder builder(UploaderService service) {
                return root(service).setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_cloud_off_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_network_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_network_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }
        },
        ;

        private final int notificationId;

        Notification(int notificationId) {
            this.notificationId = notificationId;
        }

        int id() {
            return notificationId;
        }

        /**
         * Shared base for all constants: media-uploader channel, default priority, app colour and
         * large icon, auto-cancel on tap, and local only.
         */
        private static NotificationCompat.Builder root(UploaderService service) {
            return new NotificationCompat.Builder(service, UniversalNotificationChannel.MEDIA_UPLOADER.id(service))
                    .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
                    .setLargeIcon(UniversalNotification.getLargeIcon(service))
                    .setAutoCancel(true)
                    .setLocalOnly(true);
        }

        private static NotificationManager getNotificationManager(Context context) {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public abstract NotificationCompat.Builder builder(UploaderService service);

        /**
         * Posts with no tag. Tagged and untagged notifications with the same id are separate
         * entries.
         */
        public void notify(UploaderService service, android.app.Notification notification) {
            getNotificationManager(service).notify(id(), notification);
        }

        public void notify(UploaderService service, String tag, android.app.Notification notification) {
            getNotificationManager(service).notify(tag, id(), notification);
        }

        public void cancel(UploaderService service) {
            getNotificationManager(service).cancel(id());
        }

        public void cancel(UploaderService service, String tag) {
            getNotificationManager(service).cancel(tag, id());
        }
    }

    /**
     * Tapping a failure or no-connectivity notification restarts this service. The request code is
     * the notification id, so the two retry intents stay distinct and `FLAG_UPDATE_CURRENT` only
     * updates an intent with the same code.
     */
    private static PendingIntent retryPendingIntent(Context context, int requestCode) {
        return PendingIntent.getService(context.getApplicationContext(), requestCode,
                new Intent(context.getApplicationContext(), UploaderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On Android O and later, a service started with `startForegroundService` must call
     * `startForeground` soon, which `onCreate` does at once.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UploaderService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Universal.register(this);
        UniversalNotificationChannel.MEDIA_UPLOADER.create(this);
        // Goes foreground before any other work, which the `startForegroundService` path in
        // `start` requires.
        android.app.Notification notification = Notification.UPLOADING.builder(this).build();
        startForeground(Notification.UPLOADING.id(), notification);
        // Clears the untagged outcome notifications left by an earlier run before the new run
        // begins.
        Notification.NO_CONNECTIVITY.cancel(this);
        Notification.FAILED_UPLOADS.cancel(this);
        Notification.SUCCEEDED_UPLOADS.cancel(this);

        // The list is fixed for this run; uploads added later are not picked up until the service
        // starts again.
        pendingMedia.addAll(Universal.media().uploads());
        iterator = pendingMedia.iterator();

        // Bootstrap from UI thread, unless the service is destroyed first
        Universal.uiHandler().post(bootstrapRunnable = new Runnable() {
            @Override
            public void run() {
                bootstrap();
            }
        });
    }

    /**
     * Without a network, the service shows the retry notification and stops straight away.
     * Otherwise it marks itself running and starts the first item.
     */
    private void bootstrap() {
        if (!Util.isNetworkAvailable(this)) {
            Notification.NO_CONNECTIVITY.notify(this, Notification.NO_CONNECTIVITY.builder(this).build());
            interrupt(true);
        } else {
            isRunning = true;
            trigger();
        }
    }

    /**
     * Delivered through `Universal.register(this)`. Any of these three statuses stops the run; all
     * other statuses are ignored.
     */
    @Event
    public void onUniversalStatusEvent(UniversalStatusEvent event) {
        switch (event.status()) {
            case INITIALIZING:
            case CONNECTING:
            case ACTIVE:
                interrupt(true);
                break;
        }
    }

    /**
     * Shared stop path: it clears the foreground notification, clears the current item so late
     * callbacks are ignored, and cancels any running parse. `onDestroy` passes false because the
     * service is already stopping.
     */
    private void interrupt(boolean stopService) {
        Notification.UPLOADING.cancel(this);
        isRunning = false;
        media = null;
        if (parserTask != null) {
            parserTask.cancel(true);
            parserTask = null;
        }
        if (stopService) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Universal.unregister(this);
        // Stops `bootstrap` from running on a service that was destroyed before the posted
        // runnable ran.
        Universal.uiHandler().removeCallbacks(bootstrapRunnable);
        interrupt(false);
        super.onDestroy();
    }

    /**
     * Synchronized and guarded, so at most one item is in progress. It runs again after each
     * terminal outcome; when nothing is left, it posts the summaries and stops the service.
     */
    private synchronized void trigger() {
        if (!isRunning) {
            return;
        }
        if (media != null) {
            return;
        }
        if (!iterator.hasNext()) {
            notifySucceededUploads();
            notifyFailedUploads();
            interrupt(true);
            return;
        }
        media = iterator.next();
        notifyPendingMedia(media);
        doParse();
    }

    private void doParse() {
        parserTask = new ParseMediaTask(this, media);
        parserTask.execute();
    }

    /**
     * The identity check here and in the other callbacks drops results for an item that is no
     * longer current, for example after `interrupt` has set `media` to null.
     */
    void onParseSuccess(Media media, ParseMediaTask.Result result) {
        if (this.media != media) {
            return;
        }
        parserTask = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, result.metadata, MediaUploadEvent.Status.UPLOADING));
        // The upload carries the parsed metadata and the encoded payload. The callback's outcome
        // comes back through `onUploadSuccess`, `onUploadError` or `onUploadFailure`.
        UploaderClient.upload(new Upload.Request(result.metadata, result.base64), new UploaderClient.UploaderCallback(this, this.media, result.metadata));
    }

    /**
     * Only clears the task and reports the cancellation. `media` stays set, so `trigger` will not
     * start another item.
     */
    void onParseCancel(Media media, ParseMediaTask.Result result) {
        if (this.media != media) {
            return;
        }
        parserTask = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, result != null ? result.metadata : null, MediaUploadEvent.Status.CANCELLED));
    }

    /**
     * A media item that cannot be parsed is shown as corrupted, dropped from the pending list and
     * moved to the failure directory.
     */
    void onParseFail(Media media) {
        if (this.media != media) {
            return;
        }
        notifyCorruptedMedia(media);
        // Removing the item from the snapshot shrinks `pendingMedia`, so later "n/total" texts
        // count against the smaller list.
        iterator.remove();
        parserTask = null;
        this.media = null;

        final Context context = getApplicationContext();
        // The file move runs on a background executor so that `trigger` can start the next item
        // without waiting for it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                media.moveTo(MediaStorage.getFailureDirectory(context));
                Rtcc.instance().bus().post(new MediaUploadEvent(media, null, MediaUploadEvent.Status.FAILURE));
            }
        });
        trigger();
    }

    void onUploadSuccess(Media media, Metadata metadata) {
        if (this.media != media) {
            return;
        }
        this.succeededMedia.add(this.media);
        this.media = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.SUCCESS));
        trigger();
    }

    /**
     * A transport or sign-in failure leaves the file in place, so it can be tried again later
     * through the retry notification.
     */
    void onUploadFailure(Media media, Metadata metadata) {
        if (this.media != media) {
            return;
        }
        this.failedMedia.add(this.media);
        this.media = null;
        Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.RESCHEDULED));
        trigger();
    }

    /**
     * A rejected upload is moved to the failure directory off the main thread, without being added
     * to either summary list.
     */
    void onUploadError(Media media, final Metadata metadata) {
        if (this.media != media) {
            return;
        }
        this.media = null;
        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                media.moveTo(MediaStorage.getFailureDirectory(context));
                Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.FAILURE));
            }
        });
        trigger();
    }

    private void notifyPendingMedia(Media media) {
        File image = media.image();
        // Converts 64 dp to pixels for the thumbnail. At a density of 2.0 this gives 128 px.
        int dimension = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, getResources().getDisplayMetrics()));
        NotificationCompat.Builder builder = Notification.UPLOADING.builder(this)
                .setLargeIcon(Ui.extractThumbnail(image, dimension, dimension))
                .setContentText(image.getName() + " • " + Util.bytes2size(image.length()));
        // One-based position in the snapshot; for example, the third of five items shows "3/5".
        NotificationBuilderCompat.setContentInfo(builder, String.valueOf(pendingMedia.indexOf(media) + 1) + '/' + pendingMedia.size());
        Notification.UPLOADING.notify(this, builder.build());
    }

    private void notifyCorruptedMedia(Media media) {
        android.app.Notification notification = Notification.CORRUPTED_UPLOAD.builder(this)
                .setContentText(media.image().getName())
                .build();
        // Tagged with the file name, so each corrupted file gets its own notification.
        Notification.CORRUPTED_UPLOAD.notify(this, media.image().getName(), notification);
    }

    /**
     * Skipped when nothing succeeded. Otherwise it shows the count and total size, for example "3
     * • " followed by the formatted byte total.
     */
    private void notifySucceededUploads() {
        if (succeededMedia.isEmpty()) {
            return;
        }

        NotificationCompat.Builder builder = Notification.SUCCEEDED_UPLOADS.builder(this);
        NotificationBuilderCompat.setContentInfo(builder, succeededMedia.size() + " • " + Util.bytes2size(getTotalLength(succeededMedia)));
        Notification.SUCCEEDED_UPLOADS.notify(this, builder.build());
    }

    private void notifyFailedUploads() {
        if (failedMedia.isEmpty()) {
            return;
        }
        NotificationCompat.Builder builder = Notification.FAILED_UPLOADS.builder(this);
        NotificationBuilderCompat.setContentInfo(builder, failedMedia.size() + " • " + Util.bytes2size(getTotalLength(failedMedia)));
        Notification.FAILED_UPLOADS.notify(this, builder.build());
    }

    /**
     * Sums the byte length of each item; an empty list gives 0.
     */
    private static long getTotalLength(List<Media> list) {
        long length = 0;
        for (Media media : list) {
            length += media.lengthInBytes();
        }
        return length;
    }
}
