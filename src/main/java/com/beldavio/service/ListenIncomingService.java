/*
 * Runs as a started, unbindable Android service that watches the phone's call state and, on each
 * ringing call, hands the caller number to the UDP sender thread in UdpHelper. onCreate starts
 * that thread before registering the listener, and onDestroy quits it and then unregisters. When a
 * call rings, the screen is woken and, on Xiaomi devices, the main activity is brought forward if
 * this app is not on top. Failures are reported to MainActivity's handler as coded messages when
 * that handler exists.
 */
package com.beldavio.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selsaro.FoodBeverage.MainActivity;

/**
 * 监听来电
 */
public class ListenIncomingService extends Service {
    /**
     * Kept together with the listener so onDestroy can detach the same listener instance.
     */
    private TelephonyManager manager = null;

    private MyPhoneStateListener listenPhoneState = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 启动发送广播的线程
        UdpHelper.startSendThread();

        // 注册状态监听
        registerPhoneStateListener();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_NOT_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        UdpHelper.quitSendThread();

        unregisterPhoneStateListener();

        super.onDestroy();
    }

    /**
     * 注册电话状态监听
     */
    private void registerPhoneStateListener() {
        try {
            // 注册监听
            manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            listenPhoneState = new MyPhoneStateListener();
            // LISTEN_CALL_STATE limits callbacks to onCallStateChanged.
            manager.listen(listenPhoneState, PhoneStateListener.LISTEN_CALL_STATE);

        } catch (Exception e) {
            // Any failure while registering is posted to the UI as message code 200336 with a
            // restart hint; nothing is shown if MainActivity has no handler.
            Message msg = Message.obtain();
            msg.what = 200336;
            msg.obj = "注册监听电话状态失败,请重启应用";

            Handler uiHandler = MainActivity.getHandler();

            if (null != uiHandler) {
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 取消电话状态监听
     */
    private void unregisterPhoneStateListener() {
        // Skipped when registration never got as far as storing both fields.
        if (null != manager && null != listenPhoneState) {
            // LISTEN_NONE removes every event subscription for this listener.
            manager.listen(listenPhoneState, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * 用于监听电话状态
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                // Only the ringing state is acted on; off-hook and idle fall to the default
                // branch.
                case TelephonyManager.CALL_STATE_RINGING:

                    String manufacturer = Build.MANUFACTURER;

                    // 发送处理消息到子线程
                    Handler sendBroadcastThreadHandler = UdpHelper.getSendThreadHandler();
                    Message msg = Message.obtain();
                    msg.what = 200331;
                    msg.obj = incomingNumber;

                    // The handler is null until the sender thread has built it, and again after
                    // quit; in that case the call is ignored entirely, without waking the screen.
                    if (null != sendBroadcastThreadHandler) {
                        wakeupScreen();

                        // On Xiaomi devices the app's activity is started when another app is on
                        // top.
                        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                            if (!isRunningForeground()) {
                                startMainActivity();
                            }
                        }
                        // 传消息给udp发送线程
                        UdpHelper.isIncoming = true;
                        // isIncoming is set before posting so that a retry loop still running for
                        // an earlier call stops waiting and this message gets handled; the sender
                        // thread clears the flag when it takes the message.
                        sendBroadcastThreadHandler.sendMessage(msg);
                    }

                    break;
                default:
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private void startMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start into.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void wakeupScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; releasing straight away
            // leaves the later screen timeout to the system.
            PowerManager.WakeLock wakeUpLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "threefoodhelper");

            wakeUpLock.acquire();

            wakeUpLock.release();
        }
    }

    private boolean isRunningForeground() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the top activity of the single most recent task; the result is true only when its
        // package matches this app's package.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        //包名
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(this.getPackageName())) {
            return true;
        }
        return false;
    }
}
