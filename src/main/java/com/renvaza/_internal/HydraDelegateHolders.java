/*
 * Receives native callbacks as plain ints and strings, and converts state ints to Hydra enums by
 * ordinal. Each event is fanned out to every Delegate registered in a HashSet guarded by its own
 * monitor. One instance exists, and Hydra.init registers it with native code.
 */
package com.renvaza._internal;

import com.renvaza.Hydra;

import java.util.HashSet;
import java.util.Iterator;

/**
 * 将native回调分发给所有已注册的Delegate
 */
public class HydraDelegateHolders implements HydraJNIProxy.DelegateProxy {

    @Override
    public void onStateChange(int oldState, int newState) {
        // Set before any delegate runs, so Hydra.getState called inside a callback already returns
        // newState. An int outside the enum range throws ArrayIndexOutOfBoundsException here.
        HydraJNIProxy.state = Hydra.State.values()[newState];
        // Delegates run while the set's lock is held. A delegate that adds or removes delegates
        // from its own callback would modify the HashSet mid-iteration and trigger
        // ConcurrentModificationException.
        synchronized (delegates) {
            Iterator<Hydra.Delegate> it = delegates.iterator();
            while(it.hasNext()) {
                Hydra.Delegate del = it.next();
                del.onStateChanged(Hydra.State.values()[oldState], Hydra.State.values()[newState]);
            }
        }
    }

    @Override
    public void onConnectionChange(int state) {
        synchronized (delegates) {
            Iterator<Hydra.Delegate> it = delegates.iterator();
            while(it.hasNext()) {
                Hydra.Delegate del = it.next();
                del.onConnectionChanged(Hydra.ConnectionState.values()[state]);
            }
        }
    }

    @Override
    public void onKickoff(int reason, String info) {
        synchronized (delegates) {
            Iterator<Hydra.Delegate> it = delegates.iterator();
            while(it.hasNext()) {
                Hydra.Delegate del = it.next();
                del.onKickoff(reason, info);
            }
        }
    }

    @Override
    public void onTokenEvent(long ts, int event, String info) {
        synchronized (delegates) {
            Iterator<Hydra.Delegate> it = delegates.iterator();
            while(it.hasNext()) {
                Hydra.Delegate del = it.next();
                del.onTokenEvent(ts, event, info);
            }
        }
    }


    public static HydraDelegateHolders getInstance() {
        return instance;
    }

    public void addDelegate(Hydra.Delegate delegate) {
        synchronized (delegates) {
            // HashSet ignores a delegate that is already present, so adding it twice still yields
            // one call per event; iteration order is unspecified.
            delegates.add(delegate);
        }
    }

    public void removeDelegate(Hydra.Delegate delegate) {
        synchronized (delegates) {
            delegates.remove(delegate);
        }
    }

    private HydraDelegateHolders() {}
    private HashSet<Hydra.Delegate> delegates = new HashSet<>();
    private static HydraDelegateHolders instance = new HydraDelegateHolders();
}
