package com.velsator.gamesdk.vendors;

/**
 * Runnable bound to its outer adapter; running it has no effect.
 */
class YMHuaweiVendorAdapter$1 implements Runnable {
    final YMHuaweiVendorAdapter this$0;

    YMHuaweiVendorAdapter$1(YMHuaweiVendorAdapter outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
    }
}
