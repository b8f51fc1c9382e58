package com.velsator.gamesdk.role;

import android.content.Context;

import com.velsator.gamesdk.personal.YMCustomerServiceHelper;

/** 上报角色信息，上报完成后按条件展示联系客服入口。 */
class YMRoleReporter$1 implements Runnable {
    final YMRoleReporter reporter;
    final Context appContext;
    final YMRoleInfo roleInfo;

    YMRoleReporter$1(YMRoleReporter reporter, Context appContext, YMRoleInfo roleInfo) {
        this.reporter = reporter;
        this.appContext = appContext;
        this.roleInfo = roleInfo;
    }

    /**
     * doReport runs first and must return normally; if it throws, the customer service entry is
     * not shown.
     */
    @Override
    public void run() {
        reporter.doReport(appContext, roleInfo);
        // 上报完成后按条件展示联系客服入口
        YMCustomerServiceHelper.maybeShowOnRoleReport(appContext);
    }
}
