/*
 * Exercises the SDK's public calls under Robolectric and checks the ordered event and log lines
 * one Recorder collects. Each test starts with the Recorder registered as logger, delegate and
 * listener and ends de-initialised and unregistered, so no test inherits state or callbacks. Tests
 * compare exact event lists, so the order in which callbacks fire is part of what is checked.
 */
package com.renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaza._internal.LoadLibraryUtils;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs as an app calls them, against the stand-in stubs/hydra.c. Each test leaves the
 * SDK de-initialised.
 */
@RunWith(RobolectricTestRunner.class)
public class HydraTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder r = new Recorder();
    private final Token token = new Token(Token.Type.Domestic, "secret".getBytes());

    @Before
    public void setUp() {
        Hydra.loadLib(context);
        Hydra.setLogger(r);
        Hydra.addDelegate(r);
        Hydra.hydra().addListener(r);
    }

    @After
    public void tearDown() {
        Hydra.deInit();
        // Both registrations would otherwise outlive this test, since each test makes a new
        // Recorder while Hydra's calls are static.
        Hydra.removeDelegate(r);
        Hydra.hydra().removeListener(r);
    }

    private void signIn(long uid) {
        Hydra.init(context, 7, "1.0");
        Hydra.login(uid, token, r);
        // Clearing drops the start-up and login events, so after signIn index 0 is the first
        // effect of the test's own call.
        r.events.clear();
    }

    private Message message() {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("m", "1");
        return new Message("hello", meta, new Data("k", "v".getBytes()));
    }

    @Test
    public void loadsTheLibraryAndReportsAMissingOne() {
        assertTrue(LoadLibraryUtils.loadLibrary(context, "hydra"));
        assertFalse(LoadLibraryUtils.loadLibrary(context, "no_such_library"));
    }

    @Test
    public void initAndDeInitReportConnectionAndState() {
        assertEquals(0, Hydra.init(context, 7, "1.0"));
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
        // The instance ID is read before deInit so the next init can be checked to have raised it
        // by exactly one.
        long instance = Hydra.getInstanceId();
        assertEquals(0, Hydra.deInit());
        assertEquals(Hydra.State.Unavailable, Hydra.getState());
        assertEquals(0, Hydra.initWithTest(context, 7, "1.0", "127.0.0.1", (short) 9000, "127.0.0.1", (short) 9001, 0, "127.0.0.1", (short) 9002, 0));
        assertEquals(instance + 1, Hydra.getInstanceId());
        assertTrue(r.logs.contains("4 instance " + (instance + 1) + " connects to 127.0.0.1:9000"));
        // Each start-up yields four events, two connection and two state; events 0-3 come from
        // init, 4-5 from deInit and 6-9 from initWithTest.
        List<String> started = List.of("connection Connecting", "state Unavailable -> Connecting",
                "connection Connected", "state Connecting -> Anonymous");
        assertEquals(started, r.events.subList(0, 4));
        assertEquals(List.of("state Anonymous -> Unavailable", "connection Disconnected"), r.events.subList(4, 6));
        assertEquals(started, r.events.subList(6, 10));
    }

    @Test
    public void removedDelegateHearsNothing() {
        Hydra.removeDelegate(r);
        Hydra.init(context, 7, "1.0");
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
        assertTrue(r.events.isEmpty());
    }

    @Test
    public void loginAndLogout() {
        Hydra.init(context, 7, "1.0");
        Hydra.login(42, token, r);
        // Indices 4 to 6 skip the four start-up events from init, leaving login's two state steps
        // and its completion.
        assertEquals(List.of("state Anonymous -> LoggingIn", "state LoggingIn -> LogedIn", "ok"), r.events.subList(4, 7));
        assertEquals(42, Hydra.getUserId());
        Hydra.logout();
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
        assertEquals(0, Hydra.getUserId());
    }

    @Test
    public void secondSignInKicksOffTheFirst() {
        signIn(1);
        // A second login while user 1 is signed in is expected to fire a kickoff naming user 1
        // before anything else.
        Hydra.login(2, token, r);
        assertEquals("kickoff 1", r.events.get(0));
        assertEquals(2, Hydra.getUserId());
    }

    @Test
    public void refreshTokenNeedsASignedInUser() {
        Hydra.init(context, 7, "1.0");
        r.events.clear();
        Hydra.refreshToken(token, r);
        // Before any login, refreshToken is expected to fail with code 401; after login it reports
        // token event 0 and then success.
        assertEquals(List.of("failed 401"), r.events);
        Hydra.login(1, token, r);
        r.events.clear();
        Hydra.refreshToken(token, r);
        assertEquals(List.of("token 0", "ok"), r.events);
    }

    @Test
    public void rpcRepliesWithTheEchoedMessage() {
        signIn(1);
        assertTrue(Hydra.hydra().rpc(new ServiceId("echo"), message(), r) > 0);
        // The reply carries the echoed tag and data, but meta prints as null, so the reply Message
        // has no meta map.
        assertEquals("reply echo hello null k=v", r.events.get(0));
    }

    @Test
    public void rpcBeforeSignInFailsWith401AndTheRequest() {
        Hydra.init(context, 7, "1.0");
        r.events.clear();
        Hydra.hydra().rpc(new ServiceId("echo"), message(), r);
        // The failure callback gets the original request back, which is why its meta {m=1} still
        // prints.
        assertEquals(List.of("rpc failed 401 echo hello {m=1} k=v"), r.events);
    }

    @Test
    public void pushedMessagesReachEachListenerForm() {
        signIn(1);
        Hydra hydra = Hydra.hydra();
        hydra.subscribeStrGroups(List.of("room"));
        hydra.subscribeDigitGroups(List.of(new DigitGroup(7)));
        hydra.rpc(new ServiceId("echo"), message(), r);
        // One echo RPC yields the reply, a user push and then one push per subscribed string and
        // digit group, in that order.
        assertEquals(List.of("reply echo hello null k=v", "user echo hello {m=1} k=v",
                "group room echo hello {m=1} k=v", "digit 7 echo hello {m=1} k=v"), r.events);

        hydra.unsubscribeStrGroups(List.of("room"));
        hydra.unsubscribeDigitGroups(List.of(new DigitGroup(7)));
        r.events.clear();
        hydra.rpc(new ServiceId("echo"), message(), r);
        // After unsubscribing, only the reply and the user push remain.
        assertEquals(List.of("reply echo hello null k=v", "user echo hello {m=1} k=v"), r.events);

        hydra.removeListener(r);
        r.events.clear();
        hydra.rpc(new ServiceId("echo"), message(), r);
        // With the listener removed, only the RPC completion arrives, because it goes to the
        // completion object rather than the listener.
        assertEquals(List.of("reply echo hello null k=v"), r.events);
    }

    @Test
    public void loggerHearsNativeLevelsAsAndroidLevels() {
        // A login before init is expected to fail with 503 at once, and its level-5 log line is
        // the first one recorded.
        Hydra.login(1, token, r);
        assertEquals(List.of("failed 503"), r.events);
        Hydra.init(context, 7, "1.0");
        assertEquals("5 refused with 503: not connected", r.logs.get(0));
        assertTrue(r.logs.contains("4 state 0 -> 1"));
    }

    @Test
    public void serverTimesFollowTheAcceptedRpc() {
        signIn(1);
        long before = System.currentTimeMillis();
        Hydra.hydra().rpc(new ServiceId("echo"), message(), r);
        long accepted = Hydra.getLastServerAcceptTs();
        // The accepted timestamp must fall between the wall-clock readings taken around the RPC.
        assertTrue(accepted >= before && accepted <= System.currentTimeMillis());
        assertTrue(Hydra.syncedCurrentTimestamp() >= accepted);
    }

    @Test
    public void initUsesTheLbsServerAddress() {
        Hydra.setLBSServerIP("lbs.localhost");
        Hydra.init(context, 7, "1.0");
        // Reset to null so later tests in the same process do not connect through this LBS
        // address.
        Hydra.setLBSServerIP(null);
        assertTrue(r.logs.get(0).endsWith("connects to LBS server lbs.localhost"));
    }
}
