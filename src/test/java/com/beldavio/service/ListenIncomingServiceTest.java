package com.beldavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaro.FoodBeverage.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 来电捕获：主界面启动服务，响铃时号码通过 UDP 发到 127.0.0.1:53526
 */
@RunWith(RobolectricTestRunner.class)
public class ListenIncomingServiceTest {
    /**
     * These must equal the texts MainActivity shows for its start and stop codes, because the
     * tests read state only by searching the screen.
     */
    private static final String CAPTURE_ON = "来电捕获已启动";
    private static final String CAPTURE_OFF = "来电捕获已停止";

    private DatagramSocket receiver = null;
    private MainActivity activity = null;
    private Intent startedService = null;
    private ServiceController<ListenIncomingService> service = null;

    @Before
    public void openReceiver() throws Exception {
        receiver = new DatagramSocket(53526, InetAddress.getByName("127.0.0.1"));
        // With this 4 s timeout, receive ends once no datagram arrives, so each receiveAll costs
        // at least 4 s.
        receiver.setSoTimeout(4000);
    }

    @After
    public void closeReceiver() {
        receiver.close();
    }

    @Test
    public void mainActivityStartsCaptureAndStopsIt() throws Exception {
        start();
        assertEquals(ListenIncomingService.class.getName(), startedService.getComponent().getClassName());
        waitFor(() -> screen().contains(CAPTURE_ON));

        stop();
        ring("13800138000");
        // An empty list here proves that no datagram was sent within one full timeout after the
        // service stopped.
        assertEquals(Collections.emptyList(), receiveAll());
    }

    @Test
    public void callIsSentThreeTimes() throws Exception {
        start();
        ring("13800138000");
        // Each ring is expected to yield three identical "tel:" datagrams, none more than 4 s
        // apart.
        assertEquals(Arrays.asList("tel:13800138000", "tel:13800138000", "tel:13800138000"), receiveAll());
        stop();
    }

    @Test
    public void newCallCutsRepeatsShort() throws Exception {
        start();
        ring("13800138000");
        // Only two repeats are taken, then a second ring 500 ms later must suppress the first
        // number's third copy while the new number gets all three.
        assertEquals(Arrays.asList("tel:13800138000", "tel:13800138000"), receive(2));
        Thread.sleep(500);
        ring("13912345678");
        assertEquals(Arrays.asList("tel:13912345678", "tel:13912345678", "tel:13912345678"), receiveAll());
        stop();
    }

    @Test
    public void badAddressShowsStartAndSendFailures() throws Exception {
        System.setProperty("broadcast.address", "no-such-host.invalid");
        try {
            start();
            waitFor(() -> screen().contains("启动来电捕获失败，请重启应用"));
            ring("13800138000");
            waitFor(() -> screen().contains("发送号码出错"));
            stop();
        } finally {
            System.setProperty("broadcast.address", "127.0.0.1");
        }
    }

    @Test
    public void xiaomiOpensScreenOnlyWhenAnotherAppIsInFront() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        start();
        ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);

        showInFront(activityManager, "com.selsaro.shophelper");
        ring("13800138000");
        // With this package on top, a ring must not start any activity, while any other package in
        // front must bring MainActivity up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        showInFront(activityManager, "com.example.other");
        ring("13912345678");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        stop();
    }

    @Test
    public void registrationFailureStaysOnScreen() throws Exception {
        // With no telephony service, the registration hint must appear alongside the start hint,
        // which shows that hints accumulate.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.TELEPHONY_SERVICE, null);
        start();
        String text = screen();
        assertTrue(text, text.contains("注册监听电话状态失败,请重启应用") && text.contains(CAPTURE_ON));
        stop();
    }

    // 像宿主一样：打开主界面，创建它启动的服务，等发送线程就绪
    private void start() throws Exception {
        // setup runs the create, start and resume steps, so onCreate has set the static handler
        // and recorded the service start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedService = shadowOf(activity).getNextStartedService();
        // Robolectric only records startService, so the service is built from that intent; only
        // onCreate runs here, not onStartCommand.
        service = Robolectric.buildService(ListenIncomingService.class, startedService).create();
        waitFor(() -> null != UdpHelper.getSendThreadHandler());
    }

    // 停止服务，等发送线程结束
    private void stop() throws Exception {
        service.destroy();
        waitFor(() -> screen().contains(CAPTURE_OFF));
    }

    private void ring(String number) {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    private void showInFront(ActivityManager activityManager, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }

    private String screen() {
        // Runs the messages posted to the main looper; without this, hints sent from other threads
        // never reach the TextView.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the TextView set by setContentView.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    // 收到的数据报，直到超时没有新的
    private List<String> receiveAll() throws Exception {
        // Integer.MAX_VALUE means the loop only ends at the socket timeout.
        return receive(Integer.MAX_VALUE);
    }

    private List<String> receive(int count) throws Exception {
        List<String> received = new ArrayList<>();
        try {
            while (received.size() < count) {
                // Datagrams longer than 64 bytes are truncated; "tel:13800138000" is 15 bytes.
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                receiver.receive(packet);
                received.add(new String(packet.getData(), 0, packet.getLength()));
            }
        } catch (SocketTimeoutException e) {
            // 没有更多数据报
        }
        return received;
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Gives a 10 s deadline, polling every 100 ms; the assertion fails only once the condition
        // is still false after the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("等待超时", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
