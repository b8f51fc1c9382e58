package com.velsator.gamesdk.vendors;

/**
 * Runnable bound to its outer adapter; run performs no work.
 */
class YMXiaomiVendorAdapter$1 implements Runnable {
    final YMXiaomiVendorAdapter this$0;

    YMXiaomiVendorAdapter$1(YMXiaomiVendorAdapter outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
    }
}
