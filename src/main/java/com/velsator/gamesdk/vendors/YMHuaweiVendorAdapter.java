package com.velsator.gamesdk.vendors;

/** Holds only its no-op task; nothing else uses it. */
final class YMHuaweiVendorAdapter {

    /**
     * Runnable bound to its outer adapter; running it has no effect.
     */
    static class NoOpTask implements Runnable {
        final YMHuaweiVendorAdapter adapter;

        NoOpTask(YMHuaweiVendorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
        }
    }
}
