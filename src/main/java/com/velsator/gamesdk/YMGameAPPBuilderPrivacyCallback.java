/*
 * Connects the privacy prompt to the builder. Continuing starts the builder's experience modules
 * with its app context and the stored convert config. Exiting does nothing here.
 */
package com.velsator.gamesdk;

import com.velsator.gamesdk.privacy.YMPrivacyManager;
import com.bytedance.ads.convert.config.BDConvertConfig;

class YMGameAPPBuilderPrivacyCallback implements YMPrivacyManager.Callback {

    final YMGameAPP.Builder builder;
    final BDConvertConfig bdConvertConfig;

    YMGameAPPBuilderPrivacyCallback(YMGameAPP.Builder builder, BDConvertConfig bdConvertConfig) {
        this.builder = builder;
        this.bdConvertConfig = bdConvertConfig;
    }

    @Override
    public void onContinue() {
        builder.setupExperienceModules(builder.appContext, bdConvertConfig);
    }

    @Override
    public void onExit() {
    }
}
