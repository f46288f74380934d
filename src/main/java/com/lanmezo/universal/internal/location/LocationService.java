/*
 * Shares the device's position with the remote side of the current call for one minute.
 * Fine-location permission must be granted, Play services must be available and the location
 * settings check must pass. It then sends the last known location and later high-accuracy fixes
 * every ten seconds over the data channel, and records each on the call while keeping the most
 * accurate fix. A timeout, a connection event, an ended call, task removal or a failed settings
 * check stops it, and onDestroy removes updates and reports that best fix through
 * CaseReportClient.
 */
package com.lanmezo.universal.internal.location;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.global.ConnectionEvent;

public class LocationService extends Service {

    /**
     * The US locale keeps the digits ASCII on any device, and the pattern ends with a numeric zone
     * offset such as +0100.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    /**
     * Used both as the request's expiration and as the service timeout, so updates and the service
     * end together.
     */
    private static final long EXPIRATION_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final LocationSettingsRequest LOCATION_SETTINGS_REQUEST = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest()).build();
    private static final com.google.android.gms.common.GoogleApiAvailability GOOGLE_API_AVAILABILITY = com.google.android.gms.common.GoogleApiAvailability.getInstance();

    /**
     * Bound to the main looper, so stopSelf in the timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stopping here leads to onDestroy, which removes updates and reports the best fix.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Trace.i("LocationServices timeout reached");
            stopSelf();
        }
    };
    /**
     * Each batch is sent using its newest fix, which is then weighed against the best accuracy
     * kept so far.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            sendLocationToRemote(locationResult.getLastLocation());
            keepBestAccuracyLocation(locationResult.getLastLocation());
        }
    };
    private Location bestAccuracyLocation;
    private Configuration configuration;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Set in onDestroy and read by the asynchronous settings callback, which can answer after the
     * service has stopped.
     */
    private boolean destroyed;

    public static void start(Activity activity) {
        activity.startService(new Intent(activity, LocationService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    public static boolean checkGooglePlayServices(Context context) {
        return GOOGLE_API_AVAILABILITY.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Does nothing when Play services are available. A resolvable error shows the library's
     * dialog, whose result comes back to the activity with requestCode, and any other error shows
     * a toast and a log entry.
     */
    public static void recoverGooglePlayServices(Activity activity, int requestCode) {
        int status = GOOGLE_API_AVAILABILITY.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (GOOGLE_API_AVAILABILITY.isUserResolvableError(status)) {
                GOOGLE_API_AVAILABILITY.showErrorDialogFragment(activity, status, requestCode);
            } else {
                String message = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorString(status);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                Trace.e("LocationService: " + message);
            }
        }
    }

    public static boolean checkPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    public static void checkSettings(Context context, OnSuccessListener<LocationSettingsResponse> onSuccessListener, com.google.android.gms.tasks.OnFailureListener onFailureListener) {
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(LOCATION_SETTINGS_REQUEST)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }


    /**
     * Built anew on each call, so the settings request and the update request share the same
     * parameters: high accuracy, a ten-second interval and fastest interval, and a one-minute
     * expiry.
     */
    private static LocationRequest locationRequest() {
        return LocationRequest.create()
                .setExpirationDuration(EXPIRATION_DURATION_MILLIS)
                .setInterval(10000L)
                .setFastestInterval(10000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before the checks, so a connection event or an ended call stops the service
        // even when no updates were requested.
        Rtcc.instance().bus().register(this);

        configuration = UniversalService.getConfiguration();

        // If either check fails, no location is requested and the service runs until a bus event,
        // stop or task removal ends it.
        if (!checkGooglePlayServices(LocationService.this) || !checkPermissions(LocationService.this)) {
            return;
        }

        checkSettings(LocationService.this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // A service stopped before the check answered tracks nothing.
                if (destroyed) {
                    return;
                }
                // Created only here, so onDestroy removes updates only when they may have been
                // requested.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);
                fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        Trace.d("Last location");
                        sendLocationToRemote(location);
                    }
                });
                // Looper.myLooper() is the looper of the thread running this success listener, and
                // that looper receives the updates.
                fusedLocationClient.requestLocationUpdates(locationRequest(), locationCallback, Looper.myLooper());
                // The timeout starts together with the updates, matching the request's one-minute
                // expiry.
                handler.postDelayed(timeout, EXPIRATION_DURATION_MILLIS);
            }
        }, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Settings that cannot serve the request end the service, and with no fix nothing
                // is reported.
                stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service if its process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set first, so a settings check still pending does nothing when it answers.
        destroyed = true;
        Rtcc.instance().bus().unregister(this);

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        handler.removeCallbacks(timeout);
        reportBestAccuracyLocation();
    }

    /**
     * Any connection event, whatever its state, stops sharing.
     */
    @Event
    public void onConnectionEvent(ConnectionEvent event) {
        stopSelf();
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        if (event.status() == Call.Status.ENDED) {
            stopSelf();
        }
    }

    /**
     * getLastLocation can give null, which is skipped. Accuracy is truncated to whole metres, so
     * 12.7 becomes 12. The same values go over the data channel and, when a call exists, into its
     * last local location.
     */
    private void sendLocationToRemote(Location location) {
        if (location == null) {
            return;
        }
        String timestamp = SIMPLE_DATE_FORMAT.format(new Date(location.getTime()));
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        int accuracy = (int) location.getAccuracy();
        DataChannelAction.LOCATION.send(latitude, longitude, timestamp, accuracy);

        Call call = Rtcc.instance().call().get();
        if (call != null) {
            CallParameters.setLastLocalLocation(call, DataChannelParser.Location.format(latitude, longitude, timestamp, accuracy));
        }
    }

    private void keepBestAccuracyLocation(Location location) {
        if (location == null) {
            return;
        }
        // Replaced when nothing is kept yet, when the kept fix lacks accuracy, or when the new one
        // has an accuracy no larger. With 20 kept, a new 15 or 20 replaces it, but 25 or a fix
        // without accuracy does not.
        if (bestAccuracyLocation == null || !bestAccuracyLocation.hasAccuracy() ||
                (location.hasAccuracy() && location.getAccuracy() <= bestAccuracyLocation.getAccuracy())) {
            bestAccuracyLocation = location;
        }
    }

    /**
     * The configuration is read again if onCreate got none, and without a configuration or any fix
     * nothing is reported.
     */
    private void reportBestAccuracyLocation() {
        if (configuration == null) {
            configuration = UniversalService.getConfiguration();
        }
        if (configuration == null || bestAccuracyLocation == null) {
            return;
        }
        CaseReportClient.reportUserLocation(configuration, bestAccuracyLocation);
    }
}
