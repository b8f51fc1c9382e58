/* Stand-in for the QuickSDK host: the callback type extend calls carry. */
package com.quicksdk;

public interface BaseCallBack {
}
