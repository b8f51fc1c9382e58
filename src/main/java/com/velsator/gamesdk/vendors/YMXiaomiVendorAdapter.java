package com.velsator.gamesdk.vendors;

/** Holds only its no-op task; nothing else uses it. */
final class YMXiaomiVendorAdapter {

    /**
     * Runnable bound to its outer adapter; run performs no work.
     */
    static class NoOpTask implements Runnable {
        final YMXiaomiVendorAdapter adapter;

        NoOpTask(YMXiaomiVendorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
        }
    }
}
