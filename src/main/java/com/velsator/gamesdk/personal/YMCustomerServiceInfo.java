/*
 * Holds the text fields and QR images for one popup, filled in by the helper from the backend
 * response. The text fields start as empty strings, and normalizeText maps blank or "null" values
 * to empty. A QR code counts only while its bitmap is non-null and not recycled, so after
 * recycleBitmaps, getQrCount returns zero and hasDisplayContent depends on the text alone.
 */
package com.velsator.gamesdk.personal;

import android.graphics.Bitmap;
import android.text.TextUtils;

/** 客服弹窗数据 */
final class YMCustomerServiceInfo {

    String servicePhone = "";
    String wechatAccount = "";
    String qqAccount = "";
    String wechatQrUrl = "";
    String qqQrUrl = "";
    /**
     * Null when there is no URL or when the download or decode failed.
     */
    Bitmap wechatQrBitmap;
    Bitmap qqQrBitmap;

    int getQrCount() {
        int count = 0;
        if (wechatQrBitmap != null && !wechatQrBitmap.isRecycled()) {
            count++;
        }
        if (qqQrBitmap != null && !qqQrBitmap.isRecycled()) {
            count++;
        }
        return count;
    }

    /**
     * Re-normalizes each field, so a value assigned directly, e.g. " NULL ", still counts as
     * empty.
     */
    int getTextCount() {
        int count = 0;
        if (hasText(wechatAccount)) {
            count++;
        }
        if (hasText(qqAccount)) {
            count++;
        }
        if (hasText(servicePhone)) {
            count++;
        }
        return count;
    }

    static String normalizeText(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String text = value.trim();
        // The comparison ignores case, so "Null" and " null " both become "".
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    private static boolean hasText(String value) {
        return !TextUtils.isEmpty(normalizeText(value));
    }

    boolean hasDisplayContent() {
        return getQrCount() > 0 || getTextCount() > 0;
    }

    /**
     * Nulling the fields after recycling makes a second call harmless.
     */
    void recycleBitmaps() {
        recycle(wechatQrBitmap);
        recycle(qqQrBitmap);
        wechatQrBitmap = null;
        qqQrBitmap = null;
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
