/*
 * Demo game host that drives the channel plugin through the QuickSDK adapter interfaces and shows
 * each result in tv_userInfo. onCreate wires the buttons, then runs the adapter startup in a fixed
 * order: application init, notifier registration, activity create, SDK init. Button clicks call
 * the user, pay and SDK adapters. Their outcomes come back later through the QuickSDK notifiers,
 * which either write text into the same TextView or, on exit success, finish the activity. The
 * listed lifecycle callbacks are forwarded to the activity adapter after the superclass call.
 */
package com.example.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.apiadapter.yimoxingchen.AdapterFactory;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;

/**
 * 示例游戏：扮演 QuickSDK 宿主，调用渠道插件的各个适配器，并把结果显示在 tv_userInfo。
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * One factory for the whole activity. Every adapter call below goes through it, so all of them
     * reach the same channel plugin.
     */
    private final IAdapterFactory adapters = new AdapterFactory();
    private TextView tvUserInfo;
    private EditText enterGoodsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvUserInfo = findViewById(R.id.tv_userInfo);
        enterGoodsId = findViewById(R.id.enterGoodsId);
        // All six buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        for (int id : new int[]{R.id.btn_login, R.id.btn_logout, R.id.btn_uprole,
                R.id.btn_pay_1fen, R.id.btn_pay_1yuan, R.id.btn_exit}) {
            findViewById(id).setOnClickListener(this);
        }

        adapters.adtActivity().onApplicationInit(getApplicationContext());
        // Notifiers are registered before the adapter's onCreate and init, so any init result the
        // adapter reports already has a listener.
        setNotifiers();
        adapters.adtActivity().onCreate(this);
        adapters.adtSdk().init(this);
    }

    private void setNotifiers() {
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                show("初始化成功");
            }

            @Override
            public void onFailed(String message, String trace) {
                show("初始化失败：" + message);
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                show("登录成功\nUID：" + userInfo.getUID() + "\n用户名：" + userInfo.getUserName()
                        + "\nToken：" + userInfo.getToken());
            }

            @Override
            public void onCancel() {
                show("登录取消");
            }

            @Override
            public void onFailed(String message, String trace) {
                show("登录失败：" + message);
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                show("注销成功");
            }

            @Override
            public void onFailed(String message, String trace) {
                show("注销失败：" + message);
            }
        });
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams) {
                show("支付成功\nSDK订单号：" + sdkOrderId + "\nCP订单号：" + cpOrderId);
            }

            @Override
            public void onCancel(String cpOrderId) {
                show("支付取消：" + cpOrderId);
            }

            @Override
            public void onFailed(String cpOrderId, String message, String trace) {
                show("支付失败：" + message + "\nCP订单号：" + cpOrderId);
            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // Exit success closes this activity. Exit failure leaves it open and only shows
                // the message.
                finish();
            }

            @Override
            public void onFailed(String message, String trace) {
                show("退出失败：" + message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            adapters.adtUser().login(this);
        } else if (id == R.id.btn_logout) {
            adapters.adtUser().logout(this);
        } else if (id == R.id.btn_uprole) {
            // The false flag is passed to setGameRoleInfo as it stands. The same fixed sample role
            // is also sent with every payment.
            adapters.adtUser().setGameRoleInfo(this, sampleRole(), false);
        } else if (id == R.id.btn_pay_1fen) {
            pay(0.01);
        } else if (id == R.id.btn_pay_1yuan) {
            pay(1.00);
        } else if (id == R.id.btn_exit) {
            adapters.adtSdk().exit(this);
        }
    }

    /**
     * Builds an order for the given amount and the typed goods id, then hands it to the pay
     * adapter together with the sample role. Both order ids come from separate reads of the
     * millisecond clock with different prefixes: a reading of 5000 gives "cp5000" and "qk5000",
     * though the two reads may differ by a tick.
     */
    private void pay(double amount) {
        String goodsId = enterGoodsId.getText().toString().trim();
        // An empty or whitespace-only goods id stops here with a toast, so no order reaches the
        // adapter.
        if (TextUtils.isEmpty(goodsId)) {
            Toast.makeText(this, "请输入商品ID", Toast.LENGTH_SHORT).show();
            return;
        }
        OrderInfo order = new OrderInfo();
        order.setCpOrderID("cp" + System.currentTimeMillis());
        order.setGoodsID(goodsId);
        order.setGoodsName("钻石");
        order.setAmount(amount);
        order.setExtrasParams("demo");
        adapters.adtPay().pay(this, "qk" + System.currentTimeMillis(), "", order, sampleRole());
    }

    /**
     * Fixed role used both by the role upload button and by every payment. Every field is a
     * string, the levels included.
     */
    private static GameRoleInfo sampleRole() {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("1");
        role.setServerName("一区");
        role.setGameRoleID("r1001");
        role.setGameRoleName("星辰剑客");
        role.setGameRoleLevel("10");
        role.setVipLevel("1");
        return role;
    }

    /**
     * Replaces the text rather than appending, so the view only ever holds the latest result.
     */
    private void show(String text) {
        tvUserInfo.setText(text);
    }

    /**
     * Each lifecycle override calls super first and then forwards to the activity adapter, keeping
     * the adapter in step with this activity's own state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        adapters.adtActivity().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapters.adtActivity().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapters.adtActivity().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapters.adtActivity().onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        adapters.adtActivity().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapters.adtActivity().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike the other forwards, this one passes only the intent, not the activity.
        adapters.adtActivity().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapters.adtActivity().onActivityResult(this, requestCode, resultCode, data);
    }
}
