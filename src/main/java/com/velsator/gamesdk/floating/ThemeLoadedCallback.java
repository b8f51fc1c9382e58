/*
 * Applies a loaded floating-ball theme to the manager: it sets the icon only when the bitmap is
 * present and not recycled, and it updates the badge whenever a config arrives. It then clears
 * mThemeLoading so that loadThemeIcon can start another load.
 */
package com.velsator.gamesdk.floating;

import com.velsator.gamesdk.util.YMSdkLogger;

class ThemeLoadedCallback implements YMFloatBallThemeManager.Callback {
   final YMFloatingWindowManager mgr;

   ThemeLoadedCallback(YMFloatingWindowManager mgr) {
      this.mgr = mgr;
   }

   public void onThemeLoaded(final YMFloatBallThemeManager.ThemeConfig cfg) {
      if (cfg != null && mgr.mFloatingIconView != null && cfg.icon != null && !cfg.icon.isRecycled()) {
         mgr.mFloatingIconView.setImageBitmap(cfg.icon);
         YMSdkLogger.d("悬浮球图片已更新");
      }
      if (cfg != null) {
         mgr.updateBadge(new ThemeBadgeConfig(cfg.badgeEnabled, cfg.badgeText, cfg.badgeTextColor, cfg.badgeBackgroundColor));
      }

      mgr.mThemeLoading = false;
   }
}
