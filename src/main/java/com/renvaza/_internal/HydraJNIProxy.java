/*
 * Declares the native entry points the SDK uses and the Java proxy types that native code calls
 * back into. The proxies translate raw native values for the public API. LoggerProxy maps native
 * log levels to android.util.Log levels, while CompletionProxy and RPCCompletionProxy turn a
 * numeric status into success or a Code failure. The static state field holds the last State set
 * by HydraDelegateHolders, and Hydra.getState returns it.
 */
package com.renvaza._internal;

import android.util.Log;

import com.renvaza.Code;
import com.renvaza.Data;
import com.renvaza.DigitGroup;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.ServiceId;
import com.renvaza.Token;

import java.util.HashMap;
import java.util.List;

/**
 * jni接口类
 */
public class HydraJNIProxy {

    public static class LoggerProxy {
        Hydra.Logger logger;

        public LoggerProxy(Hydra.Logger logger) {
            this.logger = logger;
        }
        public void log(int level, String msg) {
            // Native levels 0 to 4 map to Log.VERBOSE, DEBUG, INFO, WARN and ERROR, and any other
            // value falls back to INFO. For example, native level 3 reaches the Logger as Log.WARN
            // (5).
            int androidLevel = Log.INFO;
            if (level == 0)          androidLevel = Log.VERBOSE;
            else if (level == 1)     androidLevel = Log.DEBUG;
            else if (level == 2)     androidLevel = Log.INFO;
            else if (level == 3)     androidLevel = Log.WARN;
            else if (level == 4)     androidLevel = Log.ERROR;
            logger.log(androidLevel, msg);
        }
    }

    public static class CompletionProxy {
        private Hydra.Completion completion;

        public CompletionProxy(Hydra.Completion completion) {
            this.completion = completion;
        }

        void onComplete(int errorNum, String errorInfo) {
            // 200 is the only success status. Any other number, including other 2xx codes, becomes
            // a failure carrying the native number and text.
            if(errorNum == 200) {
                completion.onSuccess();
            } else {
                completion.onFailed(new Code(errorNum, errorInfo));
            }
        }
    }

    public static class RPCCompletionProxy {
        private Hydra.RPCCompletion completion;
        private ServiceId serviceId;
        /**
         * Kept only to hand the original request back in onFailed, since onRPCComplete receives no
         * request fields.
         */
        private Message requestMessage;

        public RPCCompletionProxy(ServiceId serviceId, Message m, Hydra.RPCCompletion completion) {
            this.serviceId = serviceId;
            this.requestMessage = m;
            this.completion = completion;
        }

        public void onRPCComplete(long ts, int errorNum, String errorInfo, String tag, HashMap<String,String> meta, String key, byte[] value) {
            if(errorNum == 200) {
                Message message = null;
                // A null value means onSuccess gets a null Message. Otherwise the reply is rebuilt
                // from tag, key and value, with null as the second Message argument.
                if (value != null)
                    message = new Message(tag, null, new Data(key, value));
                completion.onSuccess(ts, serviceId, message);
            } else {
                completion.onFailed(ts, serviceId, new Code(errorNum, errorInfo), requestMessage);
            }
        }
    }


    public static void setLogger(Hydra.Logger logger) {
        // Wraps the public Logger in a LoggerProxy. The call then resolves to the native setLogger
        // overload, and native levels are translated before the Logger sees them.
        setLogger(new LoggerProxy(logger));
    }


    public interface DelegateProxy {
        void onStateChange(int oldState, int newState);
        void onConnectionChange(int state);
        void onKickoff(int reason, String info);
        void onTokenEvent(long ts, int event, String info);
    }

    public interface HydraListenerProxy {
        void onRecv(String src_id, String group, long srcTick, long dstTick, String tag, HashMap<String, String> meta, String key, byte[] value);
        void onRecv(String src_id, String group, String tag, HashMap<String, String> meta, String key, byte[] value);
        void onRecv(String src_id, String tag, HashMap<String, String> meta, String key, byte[] value);
    }


    // functions
    public static native int jniInit(long appId, String appVersion);
    public static native int jniInitWithTest(long appId, String appVersion,
                                 String ip, short port, String mru_srv_ip, short mru_srv_port, int mru_dctype, String ltime_srv_ip, short ltime_srv_port, int ltime_dctype);
    public static native int jniDeinit();

    /**
     * Typed as Object; Hydra only passes the HydraDelegateHolders singleton.
     */
    public static native void jniAddDelegate(Object delegate);
    public static native void jniRemoveDelegate(Object delegate);

    public static native void jniLogin(long uid, Token token, CompletionProxy completion);
    public static native void jniLogout();

    public static native void jniRefreshToken(Token token, CompletionProxy completion);

    /**
     * Hydra.rpc returns this result directly, and the completion arrives later through
     * onRPCComplete with the reply fields.
     */
    public static native long jniRPC(ServiceId serviceId, Message message, RPCCompletionProxy completion);
    public static native void jniSubscribe(List<String> groups);
    public static native void jniUnsubscribe(List<String> groups);
    public static native void jniSubscribeDGroups(List<DigitGroup> groups);
    public static native void jniUnsubscribeDGroups(List<DigitGroup> groups);
    public static native void addHydraListener(HydraListenerProxy listener);
    public static native void removeHydraListener(HydraListenerProxy listener);

    public static native void setLogger(LoggerProxy logger);

    public static native long  getLastServerAcceptTs();
    public static native long getSyncedTimestamp();
    public static native long getUserId();
    public static native long getInstanceId();

    // state
    public static Hydra.State state = Hydra.State.Unavailable;
}
