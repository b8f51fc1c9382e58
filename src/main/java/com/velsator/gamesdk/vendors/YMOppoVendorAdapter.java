package com.velsator.gamesdk.vendors;

/** Holds only its no-op task; nothing else uses it. */
final class YMOppoVendorAdapter {

    /**
     * Runnable bound to its outer adapter; running it does nothing.
     */
    static class NoOpTask implements Runnable {
        final YMOppoVendorAdapter adapter;

        NoOpTask(YMOppoVendorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
        }
    }
}
