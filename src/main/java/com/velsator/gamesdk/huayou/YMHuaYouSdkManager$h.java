package com.velsator.gamesdk.huayou;

import android.app.Activity;

import com.sum.wmly.WsdkManger;
import com.sum.wmly.domain.PayInfor;
import com.velsator.gamesdk.pay.YMPayInfo;
import com.velsator.gamesdk.role.YMRoleInfo;

/**
 * Builds the channel payment off the main thread, then starts it on the main thread. Any failure
 * clears the paying flag: -3 for an amount that is not a number, -5 otherwise.
 */
final class YMHuaYouSdkManager$h implements Runnable {
  final YMHuaYouSdkManager manager;
  final YMPayInfo payInfo;
  final YMHuaYouOperationCallback operationCallback;
  final YMRoleInfo roleInfo;
  final Activity activity;

  YMHuaYouSdkManager$h(YMHuaYouSdkManager manager, YMPayInfo payInfo,
      YMHuaYouOperationCallback operationCallback, YMRoleInfo roleInfo, Activity activity) {
    this.manager = manager;
    this.payInfo = payInfo;
    this.operationCallback = operationCallback;
    this.roleInfo = roleInfo;
    this.activity = activity;
  }

  @Override
  public void run() {
    String amount;
    try {
      amount = YMHuaYouSdkManager.normalizeAmount(payInfo.getPayable());
    } catch (RuntimeException e) {
      fail(-3, "华游支付金额无效：" + payInfo.getPayable());
      return;
    }
    final PayInfor payInfor;
    try {
      payInfor = manager.buildChannelPay(roleInfo, payInfo, amount, "");
    } catch (Exception e) {
      fail(-5, YMHuaYouSdkManager.message(e));
      return;
    }
    manager.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          WsdkManger manger = manager.sdkManager;
          if (manger == null) {
            throw new IllegalStateException("华游 SDK 未初始化");
          }
          manger.pay(activity, payInfor);
          manager.operationSuccess(operationCallback, payInfo.getOrderId());
        } catch (Exception e) {
          fail(-5, YMHuaYouSdkManager.message(e));
        }
      }
    });
  }

  private void fail(int code, String message) {
    manager.paying.set(false);
    manager.operationFailure(operationCallback, code, message);
  }
}
