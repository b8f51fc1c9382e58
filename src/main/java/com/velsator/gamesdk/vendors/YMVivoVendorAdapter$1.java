package com.velsator.gamesdk.vendors;

/**
 * Runnable bound to its outer adapter; its run body is empty.
 */
class YMVivoVendorAdapter$1 implements Runnable {
    final YMVivoVendorAdapter this$0;

    YMVivoVendorAdapter$1(YMVivoVendorAdapter outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
    }
}
