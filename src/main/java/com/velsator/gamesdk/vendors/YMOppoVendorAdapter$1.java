package com.velsator.gamesdk.vendors;

/**
 * Runnable bound to its outer adapter; running it does nothing.
 */
class YMOppoVendorAdapter$1 implements Runnable {
    final YMOppoVendorAdapter this$0;

    YMOppoVendorAdapter$1(YMOppoVendorAdapter outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
    }
}
