package com.quicksdk.apiadapter.yimoxingchen;

public final class R {
    private R() { /* cannot be instantiated */ }
}
