/*
 * Turns a QuickSDK pay request into a YMPayInfo, hands it to the channel SDK, and reports the
 * result through QuickSDK's pay notifier. pay stores the order id and order info in this
 * singleton, and the SDK callbacks read those fields later. A second pay that starts before the
 * first callback therefore replaces the values the first one will report. charge does nothing and
 * getPayParams returns null.
 */
package com.quicksdk.apiadapter.yimoxingchen;

import android.app.Activity;
import android.util.Log;

import com.velsator.gamesdk.YMGameAPP;
import com.velsator.gamesdk.YMGameSdkCallback;
import com.velsator.gamesdk.pay.YMPayInfo;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IPayAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;

import java.util.Locale;

/**
 * 支付相关接口
 *
 */
public class PayAdapter implements IPayAdapter {
    /**
     * Set again at the start of each pay, because the tag may still have been empty when the
     * singleton was built.
     */
    private String TAG = ActivityAdapter.tag;

    /**
     * Holds the most recent order passed to pay. The notifier methods read it.
     */
    private OrderInfo orderInfo;
    private String orderID;

    private static class AdapterHolder {
        private static final PayAdapter adapter = new PayAdapter();

        private AdapterHolder() {
        }
    }

    @Override
    public void pay(Activity activity, String orderId, String channelOrderId, OrderInfo orderInfo, GameRoleInfo role) {
        TAG = ActivityAdapter.tag;
        Log.d(TAG, "pay");
        
        // Checked before anything is stored. payFailed(String) accepts a null orderInfo and
        // reports an empty CP order id.
        if (orderInfo == null) {
            Log.e(TAG, "pay orderInfo is null, return");
            payFailed("没有订单信息");
            return;
        }

        // Stored before the SDK check, so every failure reported after this point can include the
        // CP order id.
        this.orderID = orderId;
        this.orderInfo = orderInfo;

        try {
            YMGameAPP sdk = YMGameAPP.getInstance();
            if (sdk == null) {
                payFailed("SDK未初始化");
                return;
            }

            // With Locale.US the decimal separator is always a dot: an amount of 6 becomes "6.00"
            // and 0.01 stays "0.01". A null role sends empty strings for all four role fields, and
            // the rebate is always "0".
            YMPayInfo payInfo = new YMPayInfo()
                .setOrderId(getOrderId())            // 订单号
                .setItemId(orderInfo.getGoodsID())         // 购买物品ID
                .setItemName(orderInfo.getGoodsName())      // 购买物品名称
                .setPayable(String.format(Locale.US, "%.2f", orderInfo.getAmount()))  // 支付金额，格式 "0.01"
                .setRoleId(role == null ? "" : role.getGameRoleID())       // 角色ID
                .setRoleName(role == null ? "" : role.getGameRoleName())       // 玩家角色名
                .setServerId(role == null ? "" : role.getServerID())      // 游戏区服ID
                .setServerName(role == null ? "" : role.getServerName())      // 游戏区服名称
                .setRebate("0");                                // 返利
              
            
            Log.d(TAG, "pay orderID=" + getOrderId() + " amount=" + orderInfo.getAmount() +
                    " goodsID=" + orderInfo.getGoodsID() + " channelOrderID=" + channelOrderId);
            
            // Success and failure from the channel SDK map to paySuccessed and payFailed. This
            // request sets up no separate cancel path.
            sdk.pay(activity, payInfo, new YMGameSdkCallback() {
                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "pay onSuccess: " + message);
                    paySuccessed();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e(TAG, "pay onFailure code=" + errorCode + " msg=" + errorMsg);
                    payFailed(errorMsg);
                }
            });
        } catch (Exception e) {
            // orderInfo is known to be non-null here, which payFailed(Throwable) depends on.
            ExCollector.reportError(e, ExNode.PAY);
            payFailed(e);
        }
    }

    @Override
    public String getPayParams() {
        return null;
    }

    @Override
    public void charge(Activity activity, OrderInfo orderInfo, GameRoleInfo role) {
    }

    /**
     * Prefers the QuickSDK order id and falls back to the CP order id when that id is null or
     * empty. For example, orderID "" with CP id "A1" returns "A1". It needs orderInfo to be set.
     */
    public String getOrderId() {
        if (orderID == null || orderID.isEmpty()) {
            return orderInfo.getCpOrderID();
        } else {
            return orderID;
        }
    }

    public void paySuccessed() {
        Log.d(TAG, "pay success");
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            // Passes the raw orderID rather than getOrderId(), so the notifier can receive null or
            // an empty string.
            QuickSDK.getInstance().getPayNotifier().onSuccess(this.orderID, this.orderInfo.getCpOrderID(), this.orderInfo.getExtrasParams());
        }
    }

    /**
     * Unlike payFailed(String), this overload reads orderInfo without a null check. A null
     * exception gives an empty message and no stack trace in the log.
     */
    public void payFailed(Throwable exception) {
        Log.e(TAG, "pay failed");
        SdkAdapter.printThrowableInfo(exception);
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onFailed(this.orderInfo.getCpOrderID(), exception == null ? "" : exception.getMessage(), "");
        }
    }

    public void payFailed(String error) {
        Log.e(TAG, "pay failed: " + error);
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            // This overload works before any order is stored: a missing orderInfo or error becomes
            // an empty string.
            QuickSDK.getInstance().getPayNotifier().onFailed((orderInfo == null ? "" : orderInfo.getCpOrderID()), error == null ? "" : error, "");
        }
    }

    public void payCanceled() {
        Log.d(TAG, "pay canceled");
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onCancel((orderInfo == null ? "" : orderInfo.getCpOrderID()));
        }
    }

    public static PayAdapter getInstance() {
        return AdapterHolder.adapter;
    }
}
