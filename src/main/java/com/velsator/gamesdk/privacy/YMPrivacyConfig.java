/*
 * Reads the user agreement and privacy policy addresses from manifest meta-data once, at
 * construction, through YMSdkSession.readMeta. The privacy step counts as configured when either
 * address is non-empty.
 */
package com.velsator.gamesdk.privacy;

import android.content.Context;
import android.text.TextUtils;

import com.velsator.gamesdk.internal.YMSdkSession;

/**
 * 隐私协议配置：清单 meta-data 中的《用户协议》与《隐私政策》地址，任一配置即视为已配置。
 */
final class YMPrivacyConfig {

    private final String userAgreementUrl;
    private final String privacyPolicyUrl;

    YMPrivacyConfig(Context context) {
        userAgreementUrl = YMSdkSession.readMeta(context, "ym_user_agreement_url");
        privacyPolicyUrl = YMSdkSession.readMeta(context, "ym_privacy_policy_url");
    }

    /**
     * TextUtils.isEmpty treats null as empty, so the result is false only when both addresses are
     * null or empty.
     */
    boolean isConfigured() {
        return !TextUtils.isEmpty(userAgreementUrl) || !TextUtils.isEmpty(privacyPolicyUrl);
    }

    String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
