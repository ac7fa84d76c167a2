/*
 * Turns the raw arguments of native receive callbacks into ServiceId, Message, Data and DigitGroup
 * objects and hands them to every registered Hydra.Listener, choosing the listener overload for
 * user, string-group or digit-group messages. One shared instance, created when the class loads,
 * owns the listener set. Adding, removing and delivering all synchronize on that set, so another
 * thread cannot change it mid-delivery.
 */
package com.renvaza._internal;

import com.renvaza.Data;
import com.renvaza.DigitGroup;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.ServiceId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 将native收到的消息分发给所有已注册的Listener
 */
public class HydraListenerHolders implements HydraJNIProxy.HydraListenerProxy {

    /**
     * 数字分组消息：group 为分组ID的十进制文本
     */
    @Override
    public void onRecv(String src_id, String group, long srcTick, long dstTick, String tag, HashMap<String, String> meta, String key, byte[] value) {
        ServiceId srcId = new ServiceId(src_id);
        // The group text must parse as a long, e.g. "7" becomes DigitGroup 7; otherwise
        // Long.parseLong throws NumberFormatException before any listener is called.
        DigitGroup gid = new DigitGroup(Long.parseLong(group));
        Message message = new Message(tag, meta, new Data(key, value));
        // The same ServiceId, Message and meta map objects go to every listener, so a change one
        // listener makes is seen by later ones; delivery follows HashSet iteration, not
        // registration order.
        synchronized (listeners) {
            Iterator<Hydra.Listener> it = listeners.iterator();
            while(it.hasNext()) {
                Hydra.Listener listener = it.next();
                listener.onRecv(srcId, gid, message);
            }
        }
    }

    /**
     * 字符串分组消息
     */
    @Override
    public void onRecv(String src_id, String group, String tag, HashMap<String, String> meta, String key, byte[] value) {
        ServiceId srcId = new ServiceId(src_id);
        Message message = new Message(tag, meta, new Data(key, value));
        synchronized (listeners) {
            Iterator<Hydra.Listener> it = listeners.iterator();
            while(it.hasNext()) {
                Hydra.Listener listener = it.next();
                listener.onRecv(srcId, group, message);
            }
        }
    }

    /**
     * 发给用户的消息
     */
    @Override
    public void onRecv(String src_id, String tag, HashMap<String, String> meta, String key, byte[] value) {
        ServiceId srcId = new ServiceId(src_id);
        Message message = new Message(tag, meta, new Data(key, value));
        synchronized (listeners) {
            Iterator<Hydra.Listener> it = listeners.iterator();
            while(it.hasNext()) {
                Hydra.Listener listener = it.next();
                listener.onRecv(srcId, message);
            }
        }
    }


    public static HydraListenerHolders getInstance() {
        return instance;
    }

    public void addListener(Hydra.Listener listener) {
        synchronized (listeners) {
            // Being a HashSet, adding a listener that is already present registers it only once.
            listeners.add(listener);
        }
    }

    public void removeListener(Hydra.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private HydraListenerHolders() {}
    private HashSet<Hydra.Listener> listeners = new HashSet<>();
    private static HydraListenerHolders instance = new HydraListenerHolders();
}
