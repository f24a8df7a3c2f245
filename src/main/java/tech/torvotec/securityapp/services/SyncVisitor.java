/*
 * Runs as a started Android service that uploads visitor records still marked unsynced in
 * VisitorStore. Each start command spawns a thread that runs syncVisitors, which merges pending
 * rows into the shared mQueue without duplicates. When the network is connected, that pass creates
 * a five-thread pool, starts an UploadVisitorThread that hands each queued visitor to an
 * AsyncVisitorUpThread, and shows a foreground notification. Each upload thread runs a
 * VisitorUploader and then removes its visitor from mQueue. The uploader's callbacks lead to
 * stopServiceIfDone, which stops the service once the store has no unsynced rows or the network is
 * down, and a delayed runnable also stops it 120 seconds after a pass starts uploading.
 */
package tech.torvotec.securityapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class SyncVisitor extends Service {
    private Context context;
    // Shared by the sync passes and the upload threads; iteration works on a snapshot.
    private CopyOnWriteArrayList<VisitorListItem> mQueue = new CopyOnWriteArrayList<>();
    private UploadVisitorThread mUploadVisitorThread;
    private Notification.Builder notificationBuilder;
    /**
     * One id is used for every startForeground call, so each uploading pass replaces the same
     * notification instead of adding another.
     */
    private int notificationId = 10001;
    private NotificationChannel notificationChannel;
    private AudioAttributes audioAttributes;
    private String tag = getClass().getSimpleName();
    /**
     * A new pool is assigned here on each uploading pass, and UploadVisitorThread reads this field
     * when it is constructed, so the pool must be set before the thread is created.
     */
    private ExecutorService executorService = null;
    private Handler handler = new Handler();
    /**
     * Posted with a 120-second delay whenever a pass starts uploading; stopServiceIfDone cancels
     * it when it stops the service itself.
     */
    private Runnable stopRunnable = new Runnable() {
        public void run() {
            SyncVisitor.this.stopSelf();
        }
    };

    /**
     * Adds new pending rows to mQueue. If anything is queued and the network is up, it starts the
     * uploader and goes foreground. Otherwise it only checks whether to stop. Synchronized, so
     * passes of concurrent start commands do not queue the same visitor twice.
     */
    private synchronized void syncVisitors() {

        VisitorListItem task;
        // Rows already sitting in mQueue are still unsynced in the store and come back in this
        // list too, which is why each one is checked against the queue below.
        ArrayList<VisitorListItem> taskList = VisitorStore.getInstance(SyncVisitor.this).getUnsyncedVisitors();
        for (VisitorListItem v : taskList) {

            // Queue each pending visitor only once, matched by row id
            if (mQueue.size() > 0) {
                int i = 0;
                for (i = 0; i < mQueue.size(); i++) {
                    task = mQueue.get(i);
                    if (v.getRowId() != task.getRowId()) continue;
                    break;
                }

                // The loop leaves i equal to the queue size only when no queued item has the same
                // row id; for example, with queued row ids 4 and 7, row 7 breaks at i = 1 and is
                // skipped, while row 9 runs on to i = 2 and is added.
                if (i == mQueue.size()) {
                    mQueue.add(v);
                }

            } else {
                mQueue.add(v);
            }
        }
        Log.d(tag, "mQueue size .. " + mQueue.size());
        // Uploading starts only when something is queued and the device is online; otherwise the
        // pass goes straight to the stop check.
        if (mQueue.size() > 0 && DeviceUtility.isNetworkConnected(SyncVisitor.this)) {
            // UploadVisitorThread shuts the pool it was created with down after queuing, so every
            // pass needs a fresh one. Up to five uploads run at once.
            executorService = Executors.newFixedThreadPool(5);
            handler.postDelayed(stopRunnable, 120000L);

            // Only one dispatcher thread runs at a time; while the previous one is still alive, no
            // new one is started for this pass.
            if (mUploadVisitorThread == null) {
                Log.d(tag, "mUploadVisitorThread is null .. ");
                mUploadVisitorThread = new UploadVisitorThread();
                mUploadVisitorThread.start();
            } else {
                Log.d(tag, "mUploadVisitorThread is not null .. ");

                if (!mUploadVisitorThread.isAlive()) {
                    Log.d(tag, "mUploadVisitorThread is not alive so starting again .. ");

                    // A finished thread cannot be started again
                    mUploadVisitorThread = new UploadVisitorThread();
                    mUploadVisitorThread.start();
                }
            }
            // Called on every uploading pass, so the notification and its channel are built again
            // each time.
            startForegroundNotification();
        } else {
            stopServiceIfDone();
        }
    }

    /**
     * Builds a high-priority notification that opens MainActivity as a launcher entry when tapped,
     * and puts the service in the foreground with it.
     */
    private void startForegroundNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every pass reuse one pending intent,
        // updating it in place.
        PendingIntent activity =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.uploading_visitor))
                .setSmallIcon(R.drawable.ic_stmall_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setWhen(System.currentTimeMillis()).setContentIntent(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            this.notificationBuilder.setVibrate(new long[0]);
            this.notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
        }

        // From Android O a notification must name a registered channel, so channel 10002 is
        // created before the builder is tied to it; creating an existing channel id again does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationChannel = new NotificationChannel("10002", "Neighborhood", NotificationManager.IMPORTANCE_HIGH);
            this.notificationChannel.enableLights(true);
            this.notificationChannel.setLightColor(Color.RED);
            this.notificationChannel.enableVibration(true);
            this.notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            this.notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    audioAttributes);
            this.notificationBuilder.setChannelId("10002");
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(this.notificationChannel);
        }
        startForeground(notificationId, notificationBuilder.build());

    }

    /**
     * Online, the service stops only if the store reports no unsynced rows; offline, it stops at
     * once. In both stopping cases the pending 120-second stop is cancelled.
     */
    private void stopServiceIfDone() {
        if (DeviceUtility.isNetworkConnected(SyncVisitor.this)) {
            ArrayList<VisitorListItem> localTaskList = VisitorStore.getInstance(SyncVisitor.this).getUnsyncedVisitors();
            if (localTaskList.isEmpty()) {
                Log.d(tag, "stopService .. ");
                SyncVisitor.this.stopForeground(true);
                SyncVisitor.this.stopSelf();
                handler.removeCallbacks(stopRunnable);
            }
        } else {
            Log.d(tag, "stopService .. ");
            SyncVisitor.this.stopForeground(true);
            SyncVisitor.this.stopSelf();
            handler.removeCallbacks(stopRunnable);
        }
    }

    /**
     * Called by VisitorUploader after it has processed a server response; it leads to the same
     * stop check as a failure, so the service keeps running while other rows remain unsynced.
     */
    public void onUploadSuccess() {
        Log.d(tag, "onSuccess .. ");
        stopServiceIfDone();
    }

    /**
     * Called by VisitorUploader after a JSON or IO error, a timeout or an empty response.
     */
    public void onUploadFailed() {
        Log.d(tag, "onFailed .. ");
        stopServiceIfDone();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = SyncVisitor.this;
        // syncVisitors reads the database, so it runs off the main thread; each start command gets
        // its own thread, and the method's lock makes those passes run one after another.
        new Thread() {
            public void run() {
                syncVisitors();
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Submits each queued visitor to the pool taken at construction, then shuts that pool down and
     * waits for its uploads, so isAlive stays true until the whole batch has finished.
     */
    class UploadVisitorThread extends Thread {
        // Kept from creation, since a later pass replaces the field while this thread runs.
        private final ExecutorService pool = executorService;

        public void run() {
            // Iterating a CopyOnWriteArrayList walks a snapshot taken when the loop starts, so
            // removals by finished uploads do not disturb it.
            for (VisitorListItem queued : mQueue) {
                AsyncVisitorUpThread uploadThread = new AsyncVisitorUpThread(queued);
                pool.execute(uploadThread);
            }
            // After shutdown the pool still finishes the uploads already submitted but accepts no
            // new ones.
            pool.shutdown();
            while (!pool.isTerminated()) {
            }
        }
    }

    /**
     * Run as a task on the pool. It uploads one visitor and then drops it from mQueue whatever the
     * outcome; a row that failed stays unsynced in the store, so a later pass queues it again.
     */
    class AsyncVisitorUpThread extends Thread {
        VisitorListItem visitor;

        public AsyncVisitorUpThread(VisitorListItem visitor) {
            this.visitor = visitor;
        }

        public void run() {
            Log.d(tag, "Visitor detail .. " + visitor);
            VisitorUploader visitorUpload = new VisitorUploader(SyncVisitor.this, visitor);
            Log.d(tag, "AsyncVisitorUpThread run .. " + visitor);
            // upload blocks on the network request; processResponse then updates the store and
            // calls back into the service.
            visitorUpload.processResponse(visitorUpload.upload());
            mQueue.remove(visitor);
        }
    }
}
