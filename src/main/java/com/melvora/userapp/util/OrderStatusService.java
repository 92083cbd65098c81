/*
 * Foreground service that runs OrderStatusNotifier while SessionManager reports a login. start
 * launches it, and onCreate creates the channel, then promotes it with an ongoing notification.
 * When promotion fails, onStartCommand retries it on later starts. A main-thread loop checks the
 * session every 10 s; once logged out, stopMonitoring stops the notifier and leaves the foreground
 * state, and the service stops itself. onDestroy and onTimeout run the same teardown. START_STICKY
 * lets the system recreate the service.
 */
package com.melvora.userapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melvora.userapp.R;
import com.melvora.userapp.ui.MainActivity;

/**
 * Foreground service that keeps the order-status monitor running while the user is
 * logged in. The actual checks remain in OrderStatusNotifier; this class only owns
 * the execution lifecycle.
 */
public class OrderStatusService extends Service {
    private static final int SERVICE_NOTIFICATION_ID = 41999;
    private static final String CHANNEL_ID = "order_status_monitor";
    private static final long SESSION_CHECK_MS = 10_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only after startForeground succeeded, so onStartCommand retries promotion and
     * stopMonitoring calls stopForeground only when needed.
     */
    private boolean startedForeground = false;

    /**
     * Reschedules itself every 10 s until logged() is false, then tears down and stops the
     * service.
     */
    private final Runnable sessionCheck = new Runnable() {
        @Override public void run() {
            if (!SessionManager.get().logged()) {
                stopMonitoring();
                stopSelf();
                return;
            }
            handler.postDelayed(this, SESSION_CHECK_MS);
        }
    };

    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, OrderStatusService.class);
            // From API 26, startForegroundService requires the service to call startForeground
            // soon after, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification is posted on API 26+.
        createChannel();
        startForegroundNow();
    }

    private void startForegroundNow() {
        try {
            Notification notification = buildServiceNotification();
            // From API 29 the overload declaring the data-sync type is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
            startedForeground = true;
        } catch (Exception ignored) {
            startedForeground = false;
        }

        // Runs even if promotion failed; a logged-out session stops the service instead of
        // starting the notifier.
        if (SessionManager.get().logged()) {
            OrderStatusNotifier.start(this);
            // Removing first keeps repeated calls from onStartCommand from stacking several
            // session loops.
            handler.removeCallbacks(sessionCheck);
            handler.postDelayed(sessionCheck, SESSION_CHECK_MS);
        } else {
            stopSelf();
        }
    }

    private Notification buildServiceNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code reuses the notification id; FLAG_IMMUTABLE satisfies the mutability
        // flag newer API levels require.
        PendingIntent pi = PendingIntent.getActivity(this, SERVICE_NOTIFICATION_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = "QUICK BITES • Order Updates";
        String body = "Background monitoring is active.\n"
                + "Order status checks run automatically while this service is active.\n"
                + "You will be notified when your order changes status.";
        Notification.Builder builder;
        // On API 26+ the builder needs the channel id, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = new Notification.Builder(this, CHANNEL_ID);
        else builder = new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_orders)
                .setContentTitle(title)
                .setContentText("Monitoring your orders in background")
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // IMPORTANCE_LOW shows the notification without sound; creating an existing channel id
        // again does not duplicate it.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Background Order Monitoring",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps order-status monitoring active in the background.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Called from the session loop, onDestroy and onTimeout; the flag keeps stopForeground to one
     * call.
     */
    private void stopMonitoring() {
        handler.removeCallbacks(sessionCheck);
        OrderStatusNotifier.stop();
        if (startedForeground) {
            // true also removes the ongoing notification.
            try { stopForeground(true); } catch (Exception ignored) {}
            startedForeground = false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!startedForeground) startForegroundNow();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopMonitoring();
        super.onDestroy();
    }

    /**
     * The system calls this when the foreground-service time limit for the service type runs out,
     * and expects the service to stop.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        stopMonitoring();
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
