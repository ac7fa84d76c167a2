/*
 * Tests the JNI proxies directly, without Robolectric or loading the library: Java-side token
 * checks, log level mapping, and how completion codes and RPC results become Recorder callbacks.
 */
package com.renvaza._internal;

import static org.junit.Assert.assertEquals;

import com.renvaza.Data;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.Recorder;
import com.renvaza.ServiceId;
import com.renvaza.Token;

import java.util.List;

import org.junit.Test;

/**
 * The rules that hold before anything reaches native code, and those of the proxies that native
 * code calls back.
 */
public class HydraProxiesTest {

    @Test
    public void emptyTokenFailsWith400AtOnce() {
        Recorder r = new Recorder();
        // A null token, an empty byte array and a null byte array each fail with 400
        // synchronously, without init.
        Hydra.login(1, null, r);
        Hydra.login(1, new Token(Token.Type.Domestic, new byte[0]), r);
        Hydra.refreshToken(new Token(Token.Type.Overseas, null), r);
        assertEquals(List.of("failed 400", "failed 400", "failed 400"), r.events);
    }

    @Test
    public void loggerMapsNativeLevelsToAndroidLevels() {
        Recorder r = new Recorder();
        HydraJNIProxy.LoggerProxy proxy = new HydraJNIProxy.LoggerProxy(r);
        for (int level = 0; level <= 5; level++)
            proxy.log(level, "m");
        // Native levels 0 to 4 map to 2 to 6, each two higher, while level 5 maps to 4.
        assertEquals(List.of("2 m", "3 m", "4 m", "5 m", "6 m", "4 m"), r.logs);
    }

    @Test
    public void onlyCode200Succeeds() {
        Recorder r = new Recorder();
        HydraJNIProxy.CompletionProxy proxy = new HydraJNIProxy.CompletionProxy(r);
        proxy.onComplete(200, "OK");
        proxy.onComplete(201, "Created");
        // Any code other than 200, even 201, is reported as a failure.
        assertEquals(List.of("ok", "failed 201"), r.events);
    }

    @Test
    public void rpcFailureHandsBackTheRequestAndAValuelessReplyGivesNoMessage() {
        Recorder r = new Recorder();
        Message request = new Message("ask", null, new Data("k", "v".getBytes()));
        HydraJNIProxy.RPCCompletionProxy proxy = new HydraJNIProxy.RPCCompletionProxy(new ServiceId("svc"), request, r);
        proxy.onRPCComplete(1, 500, "error", null, null, null, null);
        proxy.onRPCComplete(2, 200, "OK", "answer", null, "k", null);
        // A failed RPC hands back the stored request, so tag "ask" prints; a 200 reply with a null
        // value arrives as a null Message.
        assertEquals(List.of("rpc failed 500 svc ask null k=v", "reply svc no message"), r.events);
    }
}
