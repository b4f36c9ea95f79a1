/*
 * Runs one background thread, kept as a static singleton, that owns a UDP socket and broadcasts
 * incoming caller numbers as "tel:" strings. Callers start it, fetch its Handler once its Looper
 * is ready, post message code 200331 with the number, and finally quit it. The static isIncoming
 * flag lets a new call cut short the retry loop of the previous one. The thread announces its
 * start (200342) and its end (200341), and reports errors (200334), to MainActivity's handler.
 */
package com.beldavio.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selsaro.FoodBeverage.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpHelper extends Thread {
    // 发送线程的单例
    private static UdpHelper sendThread = null;
    /**
     * Set by the phone listener before posting a number and cleared by the handler when it takes
     * it; volatile because both threads read and write it.
     */
    public static volatile boolean isIncoming = false;
    private Handler handler = null;
    /**
     * Written on the sender thread and read by quitThread on another thread.
     */
    private volatile Looper looper = null;
    // 退出可能早于线程建好消息循环
    private volatile boolean quitRequested = false;


    private DatagramSocket sendSocket = null;

    private InetAddress broadcastAddress = null;

    /**
     * Destination port for every broadcast packet.
     */
    private int broadcastPort = 53526;

    private UdpHelper() {
    }

    /**
     * 启动发送线程
     */
    public static void startSendThread() {
        // Repeated calls while a thread exists do nothing; after quitSendThread a new thread can
        // be started.
        if (null == sendThread) {
            sendThread = new UdpHelper();
            sendThread.start();
        }
    }

    public static Handler getSendThreadHandler() {
        Handler res = null;

        if (null != sendThread) {
            // May still be null if the thread has not yet reached handler creation.
            res = sendThread.getHandler();
        }

        return res;
    }

    public static void quitSendThread() {
        if (null != sendThread) {
            // Clearing the static reference at once lets a later start create a fresh thread even
            // while the old one is still winding down.
            sendThread.quitThread();
            sendThread = null;
        }
    }

    private void send(String message) {
        if (null != message) {
            int msg_length = message.length();
            byte[] messageByte = message.getBytes();
            long startTime = System.currentTimeMillis();
            long sleepInterval = 1000;
            boolean sendFail;

            // Each pass sends once and then waits. The interval grows 2000, 3000, then 4000 ms,
            // and sleepThread refuses anything over 3000, so one number is sent three times, at
            // about 0, 2 and 5 seconds, unless isIncoming ends a wait earlier.
            do {
                startTime = System.currentTimeMillis();
                sleepInterval += 1000;

                DatagramPacket p = new DatagramPacket(messageByte, msg_length, broadcastAddress, broadcastPort);

                sendFail = true;

                try {
                    sendSocket.send(p);
                    sendFail = false;

                } catch (Exception e) {

                }
                //重复发送，间隔逐次递增，有新来电或间隔超过3秒时停止
            } while (sleepThread(startTime, sleepInterval));

            // Only the last attempt's outcome decides whether the error hint is posted.
            if(sendFail){
                String hintInfo = "发送号码出错，请重启三餐店长";
                sendErrorMessage(hintInfo);
            }
        }
    }

    @Override
    public void run() {
        init();

        // 初始化Looper
        Looper.prepare();
        looper = Looper.myLooper();
        // quitThread may run before this thread had a looper to stop; the flag is checked here so
        // the loop that follows returns at once.
        if (quitRequested) {
            looper.quit();
        }

        // 创建消息处理函数
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200331:
                        // Clearing the flag first lets a later call set it again and end this
                        // number's retries.
                        isIncoming = false;
                        // A null number yields "tel:null" through string concatenation.
                        String phoneNumber = "tel:" + msg.obj;
                        send(phoneNumber);
                        break;
                }
            }
        };

        Looper.loop();

        // Reached only after the looper quits; the socket is closed and the UI is told the thread
        // has ended.
        if (null != sendSocket)
            sendSocket.close();

        Handler uiHandler = MainActivity.getHandler();
        if (null != uiHandler) {
            uiHandler.sendEmptyMessage(200341);
        }
    }

    private void init() {
        // 调用主界面的函数，启动提示
        Handler uiHandler = MainActivity.getHandler();
        if (null != uiHandler) {
            uiHandler.sendEmptyMessage(200342);
        }

        try {
            sendSocket = new DatagramSocket();

            // The target address comes from the broadcast.address system property, defaulting to
            // the limited broadcast address 255.255.255.255.
            broadcastAddress = InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));

        } catch (Exception e) {
            // On failure the UI gets an error hint and the thread still enters its loop, so later
            // sends end in the send-error hint.
            String hintInfo = "启动来电捕获失败，请重启应用";
            sendErrorMessage(hintInfo);

            try {
                Thread.sleep(0);
            } catch (Exception e1) {

            }
        }

    }

    private Handler getHandler() {
        return handler;
    }

    // 退出这个线程
    private void quitThread() {
        quitRequested = true;

        if (null != handler) {
            // Pending number messages are dropped so none is handled after quitting.
            handler.removeCallbacksAndMessages(null);
        }

        if (null != looper) {
            looper.quit();
        }
    }

    private static void sendErrorMessage(String str) {
        Message msg = Message.obtain();
        msg.what = 200334;
        msg.obj = str;

        Handler uiHandler = MainActivity.getHandler();
        if (null != uiHandler) {
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Spins until interval ms have passed since startTime (returns true, meaning send again) or
     * isIncoming becomes true (returns false); an interval above 3000 returns false without
     * waiting.
     */
    private boolean sleepThread(long startTime, long interval) {
        boolean result = false;

        if (interval <= 3 * 1000) {
            do {
                long nowTime = System.currentTimeMillis();
                if (nowTime - startTime >= interval) {
                    result = true;
                    break;
                }
                if (isIncoming) {
                    break;
                }
            } while (true);
        }

        return result;
    }
}
