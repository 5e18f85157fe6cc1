/*
 * Android service that holds one SerialBleManager and hands this instance to bound clients through
 * LocalBinder. onCreate and onStartCommand both put it in the foreground with a notification,
 * guarded by m_startForeground so that this happens only once. A Timer made in the constructor
 * runs keepAliveTask every 20 minutes, which resets cycleCount once it reaches 2. destroyService
 * disconnects the manager and cancels the timer. On Android O and later it also leaves the
 * foreground, stops the service and ends the process.
 */
package com.renvono.bluetoothbleterminal.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.renvono.bluetoothbleterminal.MainActivity;
import app.ble.serial.SerialBleManager;
import com.renvono.bluetoothbleterminal.free.R;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothBLEService extends Service{

    /**
     * Clients cast the IBinder from onBind to LocalBinder and call getService to reach this
     * instance and its public fields, such as bleManager.
     */
    private final IBinder binder = new LocalBinder();
    boolean m_startForeground = false;
    private static final String logTag = BluetoothBLEService.class.getSimpleName();
    public SerialBleManager bleManager;
    public int cycleCount;
    public boolean running = false;

    Timer aliveTimer = null;
    int Interval = 1000;
    public class LocalBinder extends Binder {
        public BluetoothBLEService getService() {
            return BluetoothBLEService.this;
        }
    }

    /**
     * Field initializers run before this body, so keepAliveTask already exists here. It first runs
     * immediately, then every 1200000 ms, which is 20 minutes.
     */
    public BluetoothBLEService(){
        try {
            if (aliveTimer == null) {
                aliveTimer = new Timer();
                aliveTimer.scheduleAtFixedRate(keepAliveTask, 0, 1200000);
            }
        }catch(Exception e){
             Log.d(logTag, "BluetoothBLEService");
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        if (m_startForeground == false) {
            m_startForeground = true;
            startForegroundNotification();
            cycleCount = 0;
        }
        // Created after the foreground step, so bleManager is set only once onCreate has run.
        // destroyService needs it to be set.
        bleManager = new SerialBleManager();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_startForeground == false) {
            m_startForeground = true;
            startForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        destroyService();
        super.onDestroy();

    }



    /**
     * Public, so a bound client can call it directly. onDestroy calls it too.
     */
    public void destroyService() {
        Log.d(logTag, "destroyService");
        bleManager.disconnect();
        try {
            if (aliveTimer != null) {
                aliveTimer.cancel();
            }
        } catch (Exception e) {
                Log.d("Here", "I am here");
        }

        // Below Android O, only the disconnect and the timer cancel take place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
            m_startForeground = false;
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }


        /**
         * Runs on the Timer's own thread, not the main thread.
         */
        TimerTask keepAliveTask = new TimerTask() {
            public void run()
            {

                try {
                    if (cycleCount >= 2) {
                        cycleCount = 0;
                    }
                }catch(Exception e){
                }
            }

        };


    /**
     * Only runs on API 26 and later, since NotificationChannel and the channel-based builder exist
     * only from Android O. Creating a channel again with the same id is allowed on repeat calls.
     */
    private void startForegroundNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("NotificationMessage", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings MainActivity to the front with the
            // "NotificationMessage" extra set. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel("com.renvono.bluetoothbleterminal.Service",
                            "Service", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification =
                    new Notification.Builder(this, notificationChannel.getId())
                            .setContentText("App running in background")
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_stat_logo1_notifyxcf)
                            .build();
            // The instance's hashCode serves as the notification id, so it stays the same for the
            // life of this service object.
            startForeground(hashCode(), notification);
        }
    }

}
