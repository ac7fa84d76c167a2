/*
 * Static front end of the SDK: each call is forwarded to the native methods in HydraJNIProxy, and
 * callbacks come back through two process-wide hubs. HydraDelegateHolders carries state,
 * connection, kickoff and token events, and HydraListenerHolders carries received messages. init
 * or initWithTest registers both hubs with native code on the first call only, guarded by the
 * shared firstInit flag. login, refreshToken and rpc wrap the caller's callback in a proxy that
 * native code invokes later. rpc, subscription and listener methods are instance methods, reached
 * through the hydra() singleton.
 */
package com.renvaza;

import android.content.Context;
import android.util.Log;

import com.renvaza._internal.HydraDelegateHolders;
import com.renvaza._internal.HydraJNIProxy;
import com.renvaza._internal.HydraListenerHolders;
import com.renvaza._internal.LoadLibraryUtils;

import java.util.List;

/**
 * Hydra sdk 接口类
 */
public class Hydra {
    private static final String TAG = "Hydra";

    /**
     * 连接状态
     * Enum order is part of the contract with native code: HydraDelegateHolders turns native ints
     * into these constants by ordinal, so do not reorder or insert values.
     */
    public enum ConnectionState {
        Disconnected, /* 远程服务未连接：连接断开 */
        Connecting,   /* 远程服务未连接：连接中 */
        Connected     /* 远程服务已连接 */
    }

    /**
     * sdk 状态
     */
    public enum State {
        /**
         * These constants are also looked up by ordinal in HydraDelegateHolders.onStateChange, so
         * native 0 is Unavailable and native 4 is LogedIn; reordering them changes what every
         * native state means.
         */
        Unavailable, /* 未登录：服务未连接 */
        Connecting,  /* 未登录：服务连接中 */
        Anonymous,   /* 未登录：服务已连接 */
        LoggingIn,   /* 未登录：正在登录 */
        LogedIn,     /* 已登录 */
    };

    /**
     * sdk delegate
     */
    public interface Delegate {
        void onStateChanged(State oldState, State newState);
        void onConnectionChanged(ConnectionState state);
        void onKickoff(int reason, String info);
        void onTokenEvent(long ts, int event, String info);
    };


    /**
     * onFailed receives a Code built from the native error number and text, and any number other
     * than 200 counts as failure. login and refreshToken also report 400 locally when the token is
     * empty.
     */
    public interface Completion {
        void onSuccess();
        void onFailed(Code code);
    }

    public interface RPCCompletion {
        void onSuccess(long ts, ServiceId serviceId, Message message);
        void onFailed(long ts, ServiceId serviceId, Code code, Message requestMessage);
    }

    public interface Listener {
        void onRecv(ServiceId srcId, Message message);
        void onRecv(ServiceId srcId, DigitGroup gid, Message message);
        void onRecv(ServiceId srcId, String tag, Message message);
    }

    public interface Logger {
        void log(int level, String msg);
    }

    /**
     * Failure is only logged, not thrown; if the library is not loaded, calls to the native
     * methods throw UnsatisfiedLinkError.
     */
    public static synchronized void loadLib(Context context) {
        if(!LoadLibraryUtils.loadLibrary(context, "hydra"))
            Log.e(TAG, "load hydra failed");
    }

    /**
     * Hydra初始化
     * @param context 内部传递
     * @param appId 应用ID
     * @param appVersion app版本号
     * @return 错误代码
     */
    public static int init(Context context, long appId, String appVersion) {
        // Both hubs are registered only on the first init or initWithTest, because firstInit is
        // shared by both and is cleared after the first call whatever jniInit returns. The
        // delegate hub is registered before jniInit and the listener hub after it.
        if(firstInit)
            HydraJNIProxy.jniAddDelegate(HydraDelegateHolders.getInstance());
        int r = HydraJNIProxy.jniInit(appId, appVersion);
        if(firstInit)
            HydraJNIProxy.addHydraListener(HydraListenerHolders.getInstance());
        firstInit = false;
        return r;
    }

    /**
     * 测试专用
     */
    public static int initWithTest(Context context, long appId, String appVersion,
                                    String ip, short port, String mru_srv_ip, short mru_srv_port, int mru_dctype, String ltime_srv_ip, short ltime_srv_port, int ltime_dctype) {
        // Same one-time hub registration as init, but the server addresses, ports and types are
        // passed explicitly to native init.
        if(firstInit)
            HydraJNIProxy.jniAddDelegate(HydraDelegateHolders.getInstance());
        int r = HydraJNIProxy.jniInitWithTest(appId, appVersion, ip, port, mru_srv_ip, mru_srv_port, mru_dctype, ltime_srv_ip, ltime_srv_port, ltime_dctype);
        if(firstInit)
            HydraJNIProxy.addHydraListener(HydraListenerHolders.getInstance());
        firstInit = false;
        return r;
    }

    /**
     * Hydra清除
     * @return 错误码
     */
    public static int deInit() {
        return HydraJNIProxy.jniDeinit();
    }

    /**
     * 添加Delegate
     */
    public static void addDelegate(Delegate delegate) {
        HydraDelegateHolders.getInstance().addDelegate(delegate);
    }

    /**
     * 移除Delegate
     */
    public static void removeDelegate(Delegate delegate) {
        HydraDelegateHolders.getInstance().removeDelegate(delegate);
    }

    /**
     * 登录，向服务器发起远程登录调用
     * @param uid 用户ID
     * @param token token信息，不能为空
     */
    public static void login(long uid, Token token, Completion completion) {
        // A null token, a null byte array or a zero-length array never reaches native code;
        // completion.onFailed gets Code 400 at once on the caller's thread.
        if(token == null || token.getToken() == null || token.getToken().length == 0)
            completion.onFailed(new Code(400, "Token could not be empty"));
        else
            HydraJNIProxy.jniLogin(uid, token, new HydraJNIProxy.CompletionProxy(completion));
    }

    /**
     * 登出接口， 开始向服务器发起登出调用
     */
    public static void logout() {
        HydraJNIProxy.jniLogout();
    }

    /**
     * 刷新token接口，向服务器发送刷新token调用
     * @param token Token信息，不能为空
     */
    public static void refreshToken(Token token, Completion completion) {
        // Same local check as login: an empty token fails with 400 before any native call.
        if (token == null || token.getToken() == null || token.getToken().length == 0)
            completion.onFailed(new Code(400, "Token could not be empty"));
        else
            HydraJNIProxy.jniRefreshToken(token, new HydraJNIProxy.CompletionProxy(completion));
    }

    /**
     * 获得当前sdk状态
     */
    public static State getState() {
        // Reads the static field that the delegate hub sets at each state change.
        return HydraJNIProxy.state;
    }

    /**
     * 获得当前用户ID
     */
    public static long getUserId() {
        return HydraJNIProxy.getUserId();
    }

    /**
     * 获得当前实例标识
     */
    public static long getInstanceId() { return HydraJNIProxy.getInstanceId();}

    public static void setLogger(Logger l) {
        HydraJNIProxy.setLogger(l);
    }


    /**
     * 发送RPC接口，开始向服务器发起RPC调用
     * @param serviceId 服务标识
     * @param message 消息体
     * @param completion RPC调用回调
     */
    public long rpc(ServiceId serviceId, Message message, RPCCompletion completion) {
        // Returns the native result directly. The proxy keeps serviceId and the request message so
        // that a failure can hand the request back to onFailed.
        return HydraJNIProxy.jniRPC(serviceId, message, new HydraJNIProxy.RPCCompletionProxy(serviceId, message, completion));
    }


    /**
     * 当前服务器时间戳
     */
    public static long syncedCurrentTimestamp() {
        return HydraJNIProxy.getSyncedTimestamp();
    }

    /**
     * 获得最近一次上传消息接受ts
     * @return 最近一次上传消息接受ts
     */
    public static long getLastServerAcceptTs() {
        return HydraJNIProxy.getLastServerAcceptTs();
    }

    public static void setLBSServerIP(String argLbsServerIP) {
        // Only stores the address in the public static lbsServerIP; no native call happens here.
        lbsServerIP = argLbsServerIP;
    }

    public static String lbsServerIP = null;

    /**
     * 订阅字符串分组数据
     */
    public void subscribeStrGroups(List<String> groups) {
        HydraJNIProxy.jniSubscribe(groups);
    }

    /**
     * 订阅数字分组数据
     */
    public void subscribeDigitGroups(List<DigitGroup> groups) {
        HydraJNIProxy.jniSubscribeDGroups(groups);
    }

    /**
     * 取消订阅字符串分组数据
     */
    public void unsubscribeStrGroups(List<String> groups) {
        HydraJNIProxy.jniUnsubscribe(groups);
    }

    /**
     * 取消订阅数字分组数据
     */
    public void unsubscribeDigitGroups(List<DigitGroup> groups) {
        HydraJNIProxy.jniUnsubscribeDGroups(groups);
    }


    /**
     * 添加Listener
     */
    public void addListener(Listener listener) {
        // Listeners go into the HydraListenerHolders singleton, the same object that init hands to
        // native code on the first call.
        HydraListenerHolders.getInstance().addListener(listener);
    }

    /**
     * 移除Listener
     */
    public void removeListener(Listener listener) {
        HydraListenerHolders.getInstance().removeListener(listener);
    }

    private Hydra() {

    }

    /**
     * Created eagerly; the private constructor makes hydra() the only way to reach the instance
     * methods.
     */
    private static Hydra hydra = new Hydra();
    public static Hydra hydra() {
        return hydra;
    }

    /**
     * Shared by init and initWithTest, and true until one of them has run once.
     */
    private static boolean firstInit = true;
}
