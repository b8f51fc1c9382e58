package com.velsator.gamesdk.callback;

import com.velsator.gamesdk.YMMCallback;

/**
 * 游戏直接接入时使用的登录回调，事件与 {@link YMMCallback} 相同。
 */
public interface MCallback extends YMMCallback {
}
