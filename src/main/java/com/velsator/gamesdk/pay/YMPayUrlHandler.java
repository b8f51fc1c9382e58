/*
 * Sorts a payment-page URL into success, failure or cancel by a case-insensitive keyword search
 * over the whole string. It reads parameters from the query and calls exactly one callback method.
 * It returns true only when a callback fired. Tests run in the order success, failure, cancel, so
 * a URL holding keywords of several kinds counts as success.
 */
package com.velsator.gamesdk.pay;

import android.net.Uri;
import android.text.TextUtils;

import com.velsator.gamesdk.util.YMSdkLogger;

final class YMPayUrlHandler {

    interface Callback {
        void onPaymentSuccess(String data);

        void onPaymentFailed(int errorCode, String errorMsg);

        void onPaymentClose();
    }

    private YMPayUrlHandler() {
    }

    static boolean handle(String url, Callback callback) {
        if (TextUtils.isEmpty(url) || callback == null) {
            return false;
        }

        // Success data is the first non-empty value of the response, data or order_id query
        // parameter, else "".
        if (contains(url, "payment_success") || contains(url, "pay_success")) {
            YMSdkLogger.d("处理支付成功回调 URL：" + url);
            Uri uri = Uri.parse(url);
            String data = firstNonEmpty(uri.getQueryParameter("response"),
                    uri.getQueryParameter("data"),
                    uri.getQueryParameter("order_id"),
                    "");
            callback.onPaymentSuccess(data);
            return true;
        }

        if (contains(url, "payment_failure") || contains(url, "pay_failure")) {
            Uri uri = Uri.parse(url);
            String errorCodeValue = uri.getQueryParameter("error_code");
            String errorMsgValue = uri.getQueryParameter("error_msg");
            // A missing or non-numeric error_code becomes -1, e.g. "abc" gives -1. Only a missing
            // error_msg gets the default text; an empty one stays empty.
            int errorCode = parseErrorCode(errorCodeValue);
            String errorMsg = errorMsgValue == null ? "支付失败" : errorMsgValue;
            callback.onPaymentFailed(errorCode, errorMsg);
            return true;
        }

        if (contains(url, "payment_cancel") || contains(url, "pay_cancel")) {
            callback.onPaymentClose();
            return true;
        }

        return false;
    }

    private static boolean contains(String url, String keyword) {
        return url.toLowerCase().contains(keyword.toLowerCase());
    }

    private static int parseErrorCode(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }
}
