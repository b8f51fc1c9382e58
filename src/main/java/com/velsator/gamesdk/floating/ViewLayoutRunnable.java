/*
 * Pushes the manager's shared mLayoutParams to the window for one view; bindDrag runs it through
 * YMSdkCompat.runSafely on each drag move.
 */
package com.velsator.gamesdk.floating;

import android.view.View;

class ViewLayoutRunnable implements Runnable {
   final YMFloatingWindowManager mgr;
   final View view;

   ViewLayoutRunnable(final YMFloatingWindowManager mgr, final View view) {
      this.mgr = mgr;
      this.view = view;
   }

   public void run() {
      mgr.mWindowManager.updateViewLayout(view, mgr.mLayoutParams);
   }
}
