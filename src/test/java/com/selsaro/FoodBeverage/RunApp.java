/*
 * Runs the app like its host instead of asserting: it starts the activity and service, rings each
 * number from the calls property, and prints the screen after each call and after stopping.
 * Because it relies on the same static send-thread handler as the tests, it polls for that handler
 * before ringing, with no time limit.
 */
package com.selsaro.FoodBeverage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.service.ListenIncomingService;
import com.beldavio.service.UdpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * 示例：在 Robolectric 里像宿主一样启动应用，给 -Dcalls 里的每个号码来电，打印主界面
 * mvn -q test -Dtest=RunApp -Dcalls=13800138000,13912345678
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // 打开主界面，创建并启动它要求的服务
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedService();
        // Unlike the test's start, this also delivers onStartCommand with flags 0 and startId 1.
        ServiceController<ListenIncomingService> service = Robolectric.buildService(ListenIncomingService.class, intent).create().startCommand(0, 1);
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // 等发送线程就绪，否则来电不会发送
        while (null == UdpHelper.getSendThreadHandler()) {
            Thread.sleep(100);
        }

        // The list is split on commas, so "a,,b" yields an empty number as its second call.
        for (String number : System.getProperty("calls", "13800138000").split(",")) {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
            // 号码在 0、2、5 秒各发一次
            Thread.sleep(6000);
            // Idling runs the hints the other threads posted, so the printed text includes them.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("来电 " + number + " 之后的主界面：\n" + screen.getText());
        }

        service.destroy();
        // The 500 ms pause gives the stopping send thread time to post its stop hint before the
        // looper is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("服务停止之后的主界面：\n" + screen.getText());
    }
}
