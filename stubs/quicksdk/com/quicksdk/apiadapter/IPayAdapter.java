/* Stand-in for the QuickSDK host: the channel's payment. */
package com.quicksdk.apiadapter;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/**
 * Declares the three payment calls that a channel adapter implements.
 */
public interface IPayAdapter {
    void pay(Activity activity, String orderId, String channelOrderId, OrderInfo orderInfo, GameRoleInfo role);

    String getPayParams();

    void charge(Activity activity, OrderInfo orderInfo, GameRoleInfo role);
}
