/* Stand-in for the QuickSDK host: where a reported error happened. */
package com.quicksdk.ex;

public enum ExNode {
    INIT, LOGIN, PAY, EXIT
}
