package com.velsator.gamesdk.vendors;

/** Holds only its no-op task; nothing else uses it. */
final class YMVivoVendorAdapter {

    /**
     * Runnable bound to its outer adapter; its run body is empty.
     */
    static class NoOpTask implements Runnable {
        final YMVivoVendorAdapter adapter;

        NoOpTask(YMVivoVendorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
        }
    }
}
