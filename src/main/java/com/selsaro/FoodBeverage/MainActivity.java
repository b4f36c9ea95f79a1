/*
 * Shows a single TextView as the whole screen, starts ListenIncomingService, and publishes a
 * static main-looper Handler that other threads fetch to post status hints onto that view. The
 * handler is created in onCreate, so callers of getHandler get null before then, and a recreated
 * activity replaces it with one bound to its own new view.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.beldavio.service.ListenIncomingService;

/**
 * 主界面：启动来电监听服务，显示提示信息
 */
public class MainActivity extends Activity {
    // 主界面的消息处理，界面创建之前为空
    private static Handler handler = null;

    private TextView hintView = null;

    /**
     * Static, so the service side can reach the UI without holding the activity.
     */
    public static Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hintView = new TextView(this);
        setContentView(hintView);

        // 显示其他线程发来的提示
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Two codes map to fixed start and stop texts, and two carry their own text in
                // obj, which must be a String or the cast throws; any other code is dropped
                // silently.
                switch (msg.what) {
                    case 200342:
                        showHint("来电捕获已启动");
                        break;
                    case 200341:
                        showHint("来电捕获已停止");
                        break;
                    case 200334:
                    case 200336:
                        showHint((String) msg.obj);
                        break;
                }
            }
        };

        // 启动来电监听服务
        startService(new Intent(this, ListenIncomingService.class));
    }

    /**
     * 提示逐行追加，不覆盖之前的提示
     */
    private void showHint(String hint) {
        // Appending keeps earlier hints, so a start hint followed by a failure hint shows as two
        // lines.
        hintView.append(hint + "\n");
    }
}
