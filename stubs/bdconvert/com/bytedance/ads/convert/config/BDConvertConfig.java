/* Stand-in for the ByteDance conversion SDK: what it is started with. */
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    private final String appId;
    private final String channel;

    public BDConvertConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }
}
