/*
 * Drives the SDK once as an app would: load the library, use one Recorder as logger, delegate,
 * listener and completion, connect, sign in, subscribe, make an echo RPC, then sign out and print
 * everything recorded.
 */
package com.renvaza;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, outside the default test run: plays an app that uses the SDK against the stand-in
 * stubs/hydra.c and prints what comes back. Run it with: mvn -B test -Dtest=HydraExample
 */
@RunWith(RobolectricTestRunner.class)
public class HydraExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Recorder app = new Recorder();
        Hydra.loadLib(context);
        // Logger and delegate are set before init so the start-up connection and state events are
        // recorded too.
        Hydra.setLogger(app);
        Hydra.addDelegate(app);
        Hydra.setLBSServerIP("localhost");
        Hydra.init(context, 1, "1.0");
        Hydra.login(1001, new Token(Token.Type.Domestic, "token".getBytes()), app);
        Hydra hydra = Hydra.hydra();
        // Listener and subscriptions are in place before the RPC, so pushed echoes of it reach the
        // Recorder.
        hydra.addListener(app);
        hydra.subscribeStrGroups(List.of("news"));
        hydra.subscribeDigitGroups(List.of(new DigitGroup(7)));
        HashMap<String, String> meta = new HashMap<>();
        meta.put("lang", "en");
        hydra.rpc(new ServiceId("echo"), new Message("hello", meta, new Data("greeting", "hi".getBytes())), app);
        System.out.println("user " + Hydra.getUserId() + ", state " + Hydra.getState() + ", server time " + Hydra.syncedCurrentTimestamp()
                + ", last accepted " + Hydra.getLastServerAcceptTs());
        Hydra.logout();
        Hydra.deInit();
        // Recorded lines are printed only after deInit, so they include the sign-out and shutdown
        // events.
        app.logs.forEach(line -> System.out.println("log " + line));
        app.events.forEach(System.out::println);
    }
}
