/*
 * Bridges a game's account, payment, role-report and lifecycle calls onto the WsdkManger channel
 * SDK through one process-wide instance. init loads the manifest config via onCreate, obtains the
 * channel manager once, wires its listeners and starts channel init. The listeners then update the
 * shared flags and pass results to the game's YMHuaYouCallback. A login requested before init
 * finishes is remembered and replayed when init succeeds, while channel login results hop through
 * the single-thread executor back to the main handler, where a generation counter drops stale
 * ones. Payment and role reporting validate on the caller's thread, work on the executor and
 * answer through an operation callback on the main thread.
 */
package com.velsator.gamesdk.huayou;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsator.gamesdk.pay.YMPayInfo;
import com.velsator.gamesdk.role.YMRoleInfo;
import com.velsator.gamesdk.util.YMSdkLogger;
import com.sum.wmly.WsdkManger;
import com.sum.wmly.domain.PayInfor;
import com.sum.wmly.domain.RoleInfo;
import com.sum.wmly.domain.UserInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class YMHuaYouSdkManager {
  public static final String EVENT_CREATE = "create";

  private static volatile YMHuaYouSdkManager instance;

  /**
   * Carries operation results, channel login results and channel calls made by executor tasks back
   * to the main thread.
   */
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so login, payment and role tasks run one at a time in submission order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private volatile boolean initialized;
  /**
   * Guards against starting a second channel init while one is in flight; every failure path
   * resets it together with initialized.
   */
  private volatile boolean initializing;
  /**
   * Set when a login is requested before init has succeeded; runPendingLogin consumes it once init
   * reports success.
   */
  private volatile boolean loginAfterInit;
  private volatile boolean lifecycleRegistered;
  /**
   * Marks a logout that belongs to changeAccount, so the logout listener follows it with a fresh
   * login.
   */
  private volatile boolean switchAfterLogout;
  /**
   * The activity last handed to the channel onCreate, so repeated onCreate or init calls for the
   * same activity forward it only once.
   */
  private volatile Activity createdActivity;
  /**
   * Allows one payment at a time: pay claims it with compareAndSet, and any pay listener result or
   * ChannelPayTask failure releases it.
   */
  final AtomicBoolean paying = new AtomicBoolean(false);

  volatile Activity activity;
  volatile WsdkManger sdkManager;
  volatile YMHuaYouConfig config = new YMHuaYouConfig();
  /**
   * No-op adapter so listener callbacks can fire before init supplies a real callback.
   */
  volatile YMHuaYouCallback callback = new YMHuaYouCallback.Adapter() {
  };

  /**
   * An empty uid means no channel login; pay and reportRole refuse to run while it is empty.
   */
  volatile String channelUid = "";
  volatile String channelToken = "";
  /**
   * Bumped by each channel login result and each clear. Example: a login takes generation 3, a
   * logout bumps it to 4 before the main thread runs the login task, and the task sees 3 != 4 and
   * drops its result.
   */
  volatile int loginGeneration;

  private YMHuaYouSdkManager() {
  }

  /**
   * Double-checked locking on a volatile field, so other threads never see a partly built
   * instance.
   */
  public static YMHuaYouSdkManager getInstance() {
    if (instance == null) {
      synchronized (YMHuaYouSdkManager.class) {
        if (instance == null) {
          instance = new YMHuaYouSdkManager();
        }
      }
    }
    return instance;
  }

  /**
   * A null config keeps the current one.
   */
  public void setConfig(YMHuaYouConfig config) {
    if (config != null) {
      this.config = config;
    }
  }

  public void init(Activity activity, YMHuaYouCallback callback) {
    if (activity == null) {
      notifyFailure(-1, "Activity 为空");
      return;
    }
    if (callback != null) {
      this.callback = callback;
    }
    // Runs before the configuration check so manifest values are loaded when isSdkConfigured is
    // evaluated.
    onCreate(activity);

    // A missing game id also clears any queued login so it is not replayed later.
    if (!config.isSdkConfigured()) {
      initialized = false;
      initializing = false;
      loginAfterInit = false;
      this.callback.onInitFailure();
      YMSdkLogger.e("华游参数未配置：Wsdk_GameId 必填");
      return;
    }
    // Already initialized: report success again and replay any login queued by login().
    if (initialized && sdkManager != null) {
      this.callback.onInitSuccess();
      runPendingLogin();
      return;
    }
    // The init already running will reach the init listener, which handles success and the queued
    // login.
    if (initializing) {
      return;
    }

    WsdkManger manger = ensureSdkManager(activity);
    if (manger == null) {
      this.callback.onInitFailure();
      notifyFailure(-1, "华游 WsdkManger 初始化失败");
      return;
    }

    configureListeners(manger);
    // Set before manger.init, so a listener result delivered during that call, which clears the
    // flag, is not overwritten afterwards.
    initializing = true;
    try {
      manger.init(activity);
    } catch (Exception e) {
      // Same reset as the init listener's failure path.
      initializing = false;
      initialized = false;
      loginAfterInit = false;
      this.callback.onInitFailure();
      notifyFailure(-1, "华游初始化异常：" + message(e));
    }
  }

  private void configureListeners(WsdkManger manger) {
    if (manger == null) {
      return;
    }
    manger.setInitLinstener(new WsdkManger.InitLinstener() {
      @Override
      public void onFailed() {
        initializing = false;
        initialized = false;
        loginAfterInit = false;
        callback.onInitFailure();
      }

      @Override
      public void onSuccess() {
        initializing = false;
        initialized = true;
        callback.onInitSuccess();
        runPendingLogin();
      }
    });

    manger.setLoginLinstener(new WsdkManger.LoginLinstener() {
      @Override
      public void onFailed(String msg) {
        callback.onLoginFailure(-1, value(msg, "华游登录失败"));
      }

      @Override
      public void onSuccess(UserInfo userInfo) {
        handleChannelLogin(userInfo, false);
      }
    });

    manger.setPayLinstener(new WsdkManger.PayLinstener() {
      @Override
      public void onCancel(String msg) {
        paying.set(false);
        callback.onRechargeFailure(-2, "用户取消支付：" + value(msg, ""));
      }

      @Override
      public void onFailed(String msg) {
        paying.set(false);
        callback.onRechargeFailure(-1, "华游支付失败：" + value(msg, ""));
      }

      @Override
      public void onSuccess(String info) {
        paying.set(false);
        callback.onRechargeSuccess(value(info, ""));
      }
    });

    manger.setLoginOutLinstener(new WsdkManger.LoginOutLinstener() {
      @Override
      public void onFailed() {
        switchAfterLogout = false;
        YMSdkLogger.w("华游登出失败");
      }

      // Clearing bumps the generation, so a login task still queued is discarded; a logout started
      // by changeAccount then reports the change and logs in again.
      @Override
      public void onSuccess() {
        clearChannelLogin();
        callback.onLogout();
        if (switchAfterLogout) {
          switchAfterLogout = false;
          callback.onChangeAccount();
          login();
        }
      }
    });

    // A channel-side account switch goes through handleChannelLogin with switchedAccount set, so
    // the game sees onChangeAccount before onLoginSuccess.
    manger.setSwitchUserLinstener(new WsdkManger.SwitchUserLinstener() {
      @Override
      public void onFailed() {
        callback.onLoginFailure(-1, "华游切换账号失败");
      }

      @Override
      public void onSuccess(UserInfo userInfo) {
        handleChannelLogin(userInfo, true);
      }
    });

    manger.setExitLinstener(new WsdkManger.ExitLinstener() {
      @Override
      public void onFailed() {
        YMSdkLogger.w("华游退出确认失败");
      }

      @Override
      public void onSuccess() {
        // The game is told to exit only after the channel confirms.
        callback.onExitApp();
      }
    });
  }

  /**
   * The flag is cleared before login is called, so each queued request is replayed once.
   */
  private void runPendingLogin() {
    if (!loginAfterInit) {
      return;
    }
    loginAfterInit = false;
    login();
  }

  public void login() {
    Activity currentActivity = activity;
    WsdkManger manger = sdkManager;
    // Without an activity there is nothing to init with, so the failure goes out through
    // onLoginFailure with -2.
    if (currentActivity == null) {
      notifyFailure(-2, "华游尚未初始化成功");
      return;
    }
    // Queue the login and start init; init's success path replays it through runPendingLogin.
    if (!initialized || manger == null) {
      loginAfterInit = true;
      init(currentActivity, callback);
      return;
    }
    try {
      manger.login(currentActivity);
    } catch (Exception e) {
      callback.onLoginFailure(-1, "华游登录异常：" + message(e));
    }
  }

  public void changeAccount() {
    WsdkManger manger = sdkManager;
    Activity currentActivity = activity;
    // With no channel manager, report the change and queue a login; init can only start when an
    // activity is known.
    if (manger == null || currentActivity == null) {
      callback.onChangeAccount();
      loginAfterInit = true;
      if (currentActivity != null) {
        init(currentActivity, callback);
      }
      return;
    }
    // The logout listener starts the new login once the channel logout succeeds.
    switchAfterLogout = true;
    try {
      manger.LoginOut(currentActivity);
    } catch (Exception e) {
      // The channel logout threw, so the listener path will not run; report the change and log in
      // directly.
      switchAfterLogout = false;
      callback.onChangeAccount();
      login();
    }
  }

  public void logout() {
    // Cleared first, so a pending changeAccount cannot turn this plain logout into a new login.
    switchAfterLogout = false;
    WsdkManger manger = sdkManager;
    Activity currentActivity = activity;
    if (manger == null || currentActivity == null) {
      clearChannelLogin();
      callback.onLogout();
      return;
    }
    try {
      manger.LoginOut(currentActivity);
    } catch (Exception e) {
      // The game still sees a completed logout when the channel call throws.
      clearChannelLogin();
      callback.onLogout();
      YMSdkLogger.w("华游登出异常：" + message(e));
    }
  }

  public void exit() {
    WsdkManger manger = sdkManager;
    Activity currentActivity = activity;
    if (manger == null || currentActivity == null) {
      callback.onExitApp();
      return;
    }
    try {
      // A return of -1 is handled as no dialog shown, so the app exits at once; any other value
      // leaves the decision to the exit listener.
      if (manger.showExitDialod(currentActivity) == -1) {
        callback.onExitApp();
      }
    } catch (Exception e) {
      callback.onExitApp();
    }
  }

  public void onBackPressed() {
    exit();
  }

  public String getChannelToken() {
    return channelToken;
  }

  public String getChannelUid() {
    return channelUid;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Records the activity as current, reloads the manifest config, creates the channel manager on
   * first use and forwards onCreate once per activity instance.
   */
  public void onCreate(Activity activity) {
    if (activity == null) {
      return;
    }
    this.activity = activity;
    config.loadFromManifest(activity.getApplicationContext());
    WsdkManger manger = ensureSdkManager(activity);
    if (manger != null && createdActivity != activity) {
      manger.onCreate(activity);
      createdActivity = activity;
    }
    logSdkParams();
  }

  public void onResume() {
    WsdkManger manger = sdkManager;
    Activity currentActivity = activity;
    // Unlike the other forwarders, resume is passed on only after init has succeeded.
    if (!initialized || manger == null || currentActivity == null) {
      return;
    }
    manger.onResume(currentActivity);
  }

  public void onRestart() {
    WsdkManger manger = sdkManager;
    Activity currentActivity = activity;
    if (manger == null || currentActivity == null) {
      return;
    }
    manger.onRestart(currentActivity);
  }

  public void onNewIntent(Intent intent) {
    WsdkManger manger = sdkManager;
    if (manger == null || intent == null) {
      return;
    }
    manger.onNewIntent(intent);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    WsdkManger manger = sdkManager;
    if (manger == null) {
      return;
    }
    manger.onActivityResult(requestCode, resultCode, data);
  }

  public void onConfigurationChanged(Configuration config) {
    WsdkManger manger = sdkManager;
    if (manger == null || config == null) {
      return;
    }
    manger.onConfigurationChanged(config);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    WsdkManger manger = sdkManager;
    if (manger == null) {
      return;
    }
    manger.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void pay(final Activity currentActivity, final YMRoleInfo roleInfo, final YMPayInfo payInfo,
      final YMHuaYouOperationCallback operationCallback) {
    // Checks run in a fixed order with distinct codes: missing inputs -3, no login -4, missing key
    // -3, bad serverId -3, payment in progress -6.
    if (currentActivity == null || roleInfo == null || payInfo == null) {
      operationFailure(operationCallback, -3, "支付参数不完整");
      return;
    }
    if (TextUtils.isEmpty(channelUid)) {
      operationFailure(operationCallback, -4, "请先完成华游登录");
      return;
    }
    if (TextUtils.isEmpty(config.getAppKey())) {
      operationFailure(operationCallback, -3, "缺少华游支付签名参数 key");
      return;
    }
    if (!isNumericId(roleInfo.getServerId())) {
      operationFailure(operationCallback, -3, "华游 serverId 只能是非零数字");
      return;
    }
    // Claimed last, so a request rejected by the earlier checks never holds the flag.
    if (!paying.compareAndSet(false, true)) {
      operationFailure(operationCallback, -6, "支付正在处理中，请勿重复提交");
      return;
    }
    executor.execute(new ChannelPayTask(this, payInfo, operationCallback, roleInfo, currentActivity));
  }

  public void reportRole(final YMRoleInfo roleInfo, final String type,
      final YMHuaYouOperationCallback operationCallback) {
    if (roleInfo == null) {
      operationFailure(operationCallback, -3, "角色参数为空");
      return;
    }
    if (TextUtils.isEmpty(channelUid)) {
      operationFailure(operationCallback, -4, "请先完成华游登录");
      return;
    }
    if (!isNumericId(roleInfo.getServerId())) {
      operationFailure(operationCallback, -3, "华游 serverId 只能是非零数字");
      return;
    }
    // Unlike pay, role reports take no busy flag and may queue behind one another on the executor.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String result = new com.ssy185.b.a(config).g(channelUid, roleInfo);
          final RoleInfo channelRole = buildChannelRole(roleInfo);
          // This post and operationSuccess go through the same main handler in that order, so the
          // channel role is set before the game's success callback runs.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              WsdkManger manger = sdkManager;
              if (manger != null) {
                manger.setRoleInfo(channelRole);
              }
            }
          });
          operationSuccess(operationCallback, result);
        } catch (com.ssy185.b.a.a_2 e) {
          operationFailure(operationCallback, e.a, e.getMessage());
        } catch (Exception e) {
          operationFailure(operationCallback, -5, message(e));
        }
      }
    });
  }

  public void registerActivityLifecycle(Application application) {
    // Checked again inside the lock, so concurrent callers register the lifecycle callbacks only
    // once.
    if (application == null || lifecycleRegistered) {
      return;
    }
    synchronized (this) {
      if (lifecycleRegistered) {
        return;
      }
      lifecycleRegistered = true;

      application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
          // Lifecycle events are forwarded only for the activity this manager currently tracks.
          WsdkManger manger = currentManager(activity);
          if (manger != null) {
            manger.onStart(activity);
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          WsdkManger manger = currentManager(activity);
          if (manger != null) {
            manger.onResume(activity);
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          WsdkManger manger = currentManager(activity);
          if (manger != null) {
            manger.onPause(activity);
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {
          WsdkManger manger = currentManager(activity);
          if (manger != null) {
            manger.onStop(activity);
          }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          WsdkManger manger = currentManager(activity);
          if (manger != null) {
            manger.onDestroy(activity);
          }
          // Forgetting the destroyed current activity lets the next onCreate forward to the
          // channel again.
          if (isCurrentActivity(activity)) {
            YMHuaYouSdkManager.this.activity = null;
            createdActivity = null;
          }
        }
      });
    }
  }

  /**
   * Returns the existing manager, or with a null activity whatever exists, possibly null; a failed
   * getInstance is logged and leaves the field null, so the next call tries again.
   */
  private WsdkManger ensureSdkManager(Activity activity) {
    if (sdkManager != null || activity == null) {
      return sdkManager;
    }
    try {
      sdkManager = WsdkManger.getInstance(activity);
      configureListeners(sdkManager);
    } catch (Exception e) {
      YMSdkLogger.e("华游 getInstance 异常：" + message(e));
    }
    return sdkManager;
  }

  private WsdkManger currentManager(Activity activity) {
    return isCurrentActivity(activity) ? sdkManager : null;
  }

  private boolean isCurrentActivity(Activity activity) {
    return activity != null && activity == this.activity;
  }

  private void clearChannelLogin() {
    // The bump invalidates any ChannelLoginTask still waiting for the main thread.
    loginGeneration++;
    channelUid = "";
    channelToken = "";
  }

  /**
   * Empty role fields take defaults; serverId is copied as is because callers have checked it with
   * isNumericId.
   */
  private RoleInfo buildChannelRole(YMRoleInfo roleInfo) {
    RoleInfo role = new RoleInfo();
    role.setRoleId(value(roleInfo.getRoleId(), "0"));
    role.setRoleName(value(roleInfo.getRoleName(), "unknown"));
    role.setRoleLevel(value(roleInfo.getRoleLevel(), "0"));
    role.setGameRoleBalance(value(roleInfo.getRoleBalance(), "0"));
    role.setGameRolePower(value(roleInfo.getRolePower(), "0"));
    role.setGameRoleGender(value(roleInfo.getRoleGender(), "0"));
    role.setVipLevel(value(roleInfo.getVipLevel(), "0"));
    role.setPartyId(value(roleInfo.getPartyRoleId(), ""));
    role.setPartyName(value(roleInfo.getPartyName(), ""));
    role.setPartyRoleId(value(roleInfo.getPartyRoleId(), ""));
    role.setPartyRoleName(value(roleInfo.getPartyName(), ""));
    role.setProfessionId(value(roleInfo.getProfessionId(), ""));
    role.setProfession(value(roleInfo.getProfession(), ""));
    role.setFriendlist(value(roleInfo.getFriendList(), ""));
    role.setServerId(roleInfo.getServerId());
    role.setServerName(value(roleInfo.getServerName(), "unknown"));
    role.setRoleCreateTime("");
    return role;
  }

  final PayInfor buildChannelPay(YMRoleInfo roleInfo, YMPayInfo payInfo, String amount, String extrasParams)
      throws UnsupportedEncodingException, NoSuchAlgorithmException {
    // Role id falls back to the pay info's role id and then to "0"; the same string is used in the
    // sign.
    String roleId = value(roleInfo.getRoleId(), value(payInfo.getRoleId(), "0"));
    String orderId = value(payInfo.getOrderId(), "");
    PayInfor out = new PayInfor();
    out.setAmount(amount);
    out.setCount(1);
    // amount arrives already normalized by normalizeAmount, so this parse gets a valid decimal.
    out.setPrice(new BigDecimal(amount).doubleValue());
    out.setCpOrderID(orderId);
    out.setExtrasParams(value(extrasParams, ""));
    out.setGameRoleBalance(value(roleInfo.getRoleBalance(), "0"));
    out.setGoodsdesc(value(payInfo.getItemName(), "商品"));
    out.setGoodsID(value(payInfo.getItemId(), payInfo.getItemName()));
    out.setGoodsName(value(payInfo.getItemName(), "商品"));
    out.setPartyName(value(roleInfo.getPartyName(), ""));
    out.setRoleId(roleId);
    out.setRoleName(value(roleInfo.getRoleName(), value(payInfo.getRoleName(), "unknown")));
    out.setServerId(roleInfo.getServerId());
    out.setServerName(value(roleInfo.getServerName(), value(payInfo.getServerName(), "unknown")));
    out.setUserLevel(value(roleInfo.getRoleLevel(), "0"));
    out.setVipLevel(value(roleInfo.getVipLevel(), "0"));
    // Example: uid "u1", role "7", order "o9", amount "6.00" and key K give md5("u1#7#o9#6.00#K");
    // the amount must match the string set above.
    out.setSign(md5(channelUid + "#" + roleId + "#" + orderId + "#" + amount + "#" + config.getAppKey()));
    return out;
  }

  /**
   * Two decimals, half up: "6" gives "6.00", "0.125" gives "0.13", "1e2" gives "100.00"; null or
   * non-numeric input throws a RuntimeException, which ChannelPayTask maps to -3.
   */
  static String normalizeAmount(String amount) {
    return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
  }

  private void handleChannelLogin(UserInfo userInfo, boolean switchedAccount) {
    // A result with no username counts as a failed login.
    if (userInfo == null || TextUtils.isEmpty(userInfo.getUsername())) {
      callback.onLoginFailure(-1, "华游登录结果为空");
      return;
    }
    final String uid = userInfo.getUsername();
    final String token = value(userInfo.getToken(), "");
    // The generation is taken now, so a logout or newer login before the main thread applies this
    // one makes it stale.
    final int generation = ++loginGeneration;
    executor.execute(new ChannelLoginTask(this, uid, generation, token, switchedAccount));
  }

  /**
   * Init and login failures both reach the game through onLoginFailure.
   */
  private void notifyFailure(int code, String message) {
    callback.onLoginFailure(code, message);
  }

  final void operationSuccess(final YMHuaYouOperationCallback operationCallback, final String data) {
    // A null operation callback makes the result silently dropped; otherwise it is delivered on
    // the main thread whatever thread called.
    if (operationCallback == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        operationCallback.onSuccess(data);
      }
    });
  }

  final void operationFailure(final YMHuaYouOperationCallback operationCallback, final int code, final String message) {
    if (operationCallback == null) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        operationCallback.onFailure(code, message);
      }
    });
  }

  private void logSdkParams() {
    YMSdkLogger.d(String.format(Locale.US,
        "华游参数 gameId=%s channel=%s debug=%s",
        config.getGameId(),
        config.getAgent(),
        config.getDebug()));
  }

  private static boolean isNumericId(String value) {
    // "0" is rejected, "00" and "12" pass, and "12a" or an empty value fail.
    if (TextUtils.isEmpty(value) || "0".equals(value)) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      if (!Character.isDigit(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null or empty values take the fallback.
   */
  private static String value(String value, String fallback) {
    return TextUtils.isEmpty(value) ? fallback : value;
  }

  public static String md5(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    byte[] bytes = digest.digest(text.getBytes("UTF-8"));
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // value & 0xFF keeps bytes above 0x7F from sign-extending, so each byte becomes two
      // lowercase hex digits and the result has 32 characters.
      builder.append(String.format(Locale.US, "%02x", value & 0xFF));
    }
    return builder.toString();
  }

  static String message(Exception e) {
    // Used so callbacks never get a null or empty message.
    return e == null || TextUtils.isEmpty(e.getMessage()) ? "业务处理异常" : e.getMessage();
  }

  /**
   * Hands a channel login to the main thread. A login whose generation is no longer current (a
   * logout or a newer login came in between) is dropped.
   */
  static final class ChannelLoginTask implements Runnable {
    final YMHuaYouSdkManager manager;
    final String uid;
    final int generation;
    final String token;
    final boolean switchedAccount;

    ChannelLoginTask(YMHuaYouSdkManager manager, String uid, int generation, String token,
        boolean switchedAccount) {
      this.manager = manager;
      this.uid = uid;
      this.generation = generation;
      this.token = token;
      this.switchedAccount = switchedAccount;
    }

    @Override
    public void run() {
      // The generation check and the field writes both happen on the main thread.
      manager.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (generation != manager.loginGeneration) {
            return;
          }
          manager.channelUid = uid;
          manager.channelToken = token;
          // A switched account reports onChangeAccount before the new login.
          if (switchedAccount) {
            manager.callback.onChangeAccount();
          }
          manager.callback.onLoginSuccess(uid, token);
        }
      });
    }
  }

  /**
   * Builds the channel payment off the main thread, then starts it on the main thread. Any failure
   * clears the paying flag: -3 for an amount that is not a number, -5 otherwise.
   */
  static final class ChannelPayTask implements Runnable {
    final YMHuaYouSdkManager manager;
    final YMPayInfo payInfo;
    final YMHuaYouOperationCallback operationCallback;
    final YMRoleInfo roleInfo;
    final Activity activity;

    ChannelPayTask(YMHuaYouSdkManager manager, YMPayInfo payInfo,
        YMHuaYouOperationCallback operationCallback, YMRoleInfo roleInfo, Activity activity) {
      this.manager = manager;
      this.payInfo = payInfo;
      this.operationCallback = operationCallback;
      this.roleInfo = roleInfo;
      this.activity = activity;
    }

    @Override
    public void run() {
      String amount;
      try {
        // A null or malformed payable lands here as a RuntimeException.
        amount = YMHuaYouSdkManager.normalizeAmount(payInfo.getPayable());
      } catch (RuntimeException e) {
        fail(-3, "华游支付金额无效：" + payInfo.getPayable());
        return;
      }
      final PayInfor payInfor;
      try {
        payInfor = manager.buildChannelPay(roleInfo, payInfo, amount, "");
      } catch (Exception e) {
        fail(-5, YMHuaYouSdkManager.message(e));
        return;
      }
      manager.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // The channel pay call runs on the main thread; success is reported with the order id
          // once the call returns, while the final payment outcome arrives through the pay
          // listener.
          try {
            WsdkManger manger = manager.sdkManager;
            if (manger == null) {
              // Throwing reuses the catch below, so the paying flag is released.
              throw new IllegalStateException("华游 SDK 未初始化");
            }
            manger.pay(activity, payInfor);
            manager.operationSuccess(operationCallback, payInfo.getOrderId());
          } catch (Exception e) {
            fail(-5, YMHuaYouSdkManager.message(e));
          }
        }
      });
    }

    /**
     * Releasing the flag lets the next pay request proceed.
     */
    private void fail(int code, String message) {
      manager.paying.set(false);
      manager.operationFailure(operationCallback, code, message);
    }
  }
}
