package com.evlelia.port.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Runs one job at a time on a thread of its own. WorkService only keeps the process in the foreground with a
 * progress notification; a job never depends on the service being created.
 */
final class Work {
    private static final String TAG = "Work";

    /** The last started job; it stays here after it finishes until the launcher has handled it. */
    static volatile Job current;

    static boolean busy() {
        Job job = current;
        return job != null && !job.finished;
    }

    /** Refuses the job while another one runs; otherwise it is current before this returns. */
    static synchronized boolean start(Context context, Job job) {
        if (busy()) {
            return false;
        }
        current = job;
        new Thread(() -> {
            try {
                job.work();
            } catch (Throwable thrown) {
                job.failure = Failure.of(thrown);
            }
            // Written last, so whoever sees the job finished also sees its failure.
            job.finished = true;
        }, "work").start();
        try {
            context.startForegroundService(new Intent(context, WorkService.class));
        } catch (RuntimeException refused) {
            // Without the service the job still runs; only the notification is missing.
            Log.w(TAG, "work service: " + refused);
        }
        return true;
    }

    /** A unit of work with progress that the launcher and the notification read from other threads. */
    abstract static class Job {
        final int section;
        final String title;
        /** The folder the job changes, named in the notification. */
        final File folder;
        volatile long total;
        volatile long done;
        volatile long itemsTotal;
        volatile long itemsDone;
        /** The item being worked on, shown after the progress text; never null. */
        volatile String file = "";
        volatile boolean cancelled;
        volatile boolean finished;
        /** Null on success. */
        volatile Failure failure;

        Job(int section, String title, File folder) {
            this.section = section;
            this.title = title;
            this.folder = folder;
        }

        /** File jobs belong to the files section. */
        Job(String title, File folder) {
            this(5, title, folder);
        }

        abstract void work() throws Exception;

        /** Ends the job as stopped by the user once the stop was asked for. */
        void check() throws Failure {
            if (cancelled) {
                throw new Failure(11, null);
            }
        }

        int permille() {
            long all = total;
            return all <= 0 ? 0 : (int) Math.max(0, Math.min(1000, done * 1000 / all));
        }

        String progressText(Context context) {
            long all = total;
            long bytes = done;
            long items = itemsTotal;
            String text = all > 0 ? Texts.fmt(context, 20, Texts.size(context, bytes), Texts.size(context, all))
                : bytes > 0 ? Texts.size(context, bytes) : Texts.t(context, 43);
            return items > 0 ? text + " \u00b7 " + Texts.fmt(context, 28, itemsDone, items) : text;
        }
    }

    /** Keeps the process in the foreground while the current job runs, and shows its progress. */
    public static final class WorkService extends Service {
        private static final String CHANNEL = "work";
        private static final int NOTIFICATION = 1;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int lastStart;
        private final Runnable update = new Runnable() {
            @Override
            public void run() {
                Job job = current;
                if (job == null || job.finished) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    // A start that arrived meanwhile keeps the service.
                    stopSelf(lastStart);
                    return;
                }
                getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(job));
                handler.postDelayed(this, 1000);
            }
        };

        /** Idempotent; the channel must exist before any notification or the permission request. */
        static void channel(Context context) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, Texts.t(context, 15), NotificationManager.IMPORTANCE_LOW));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            lastStart = startId;
            channel(this);
            // A service started for the foreground must enter it, even when the job has already ended.
            startForeground(NOTIFICATION, notification(current), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            handler.removeCallbacks(update);
            handler.post(update);
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(update);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private Notification notification(Job job) {
            Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE));
            if (job != null) {
                builder.setContentTitle(job.title)
                    .setContentText(job.progressText(this))
                    .setSubText(job.folder != null ? job.folder.getName() : null)
                    .setProgress(1000, job.permille(), job.total <= 0);
            }
            return builder.build();
        }
    }
}
