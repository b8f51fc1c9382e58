package com.velsator.gamesdk.huayou;

/**
 * Hands a channel login to the main thread. A login whose generation is no longer current (a
 * logout or a newer login came in between) is dropped.
 */
final class YMHuaYouSdkManager$b implements Runnable {
  final YMHuaYouSdkManager manager;
  final String uid;
  final int generation;
  final String token;
  final boolean switchedAccount;

  YMHuaYouSdkManager$b(YMHuaYouSdkManager manager, String uid, int generation, String token,
      boolean switchedAccount) {
    this.manager = manager;
    this.uid = uid;
    this.generation = generation;
    this.token = token;
    this.switchedAccount = switchedAccount;
  }

  @Override
  public void run() {
    manager.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (generation != manager.loginGeneration) {
          return;
        }
        manager.channelUid = uid;
        manager.channelToken = token;
        if (switchedAccount) {
          manager.callback.onChangeAccount();
        }
        manager.callback.onLoginSuccess(uid, token);
      }
    });
  }
}
