/*
 * Implements every SDK callback interface at once and turns each call into one text line. State,
 * connection, kickoff, token, message and completion calls go to events and log calls go to logs,
 * so tests can assert exact sequences.
 */
package com.renvaza;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays an app's callbacks and records, one line each, what the SDK hands them.
 */
public class Recorder implements Hydra.Delegate, Hydra.Listener, Hydra.Logger, Hydra.Completion, Hydra.RPCCompletion {
    public final List<String> events = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();

    public void onStateChanged(Hydra.State oldState, Hydra.State newState) { events.add("state " + oldState + " -> " + newState); }
    public void onConnectionChanged(Hydra.ConnectionState state) { events.add("connection " + state); }
    /**
     * Only the numeric reason and event are kept and the info text is dropped, so assertions
     * cannot see it.
     */
    public void onKickoff(int reason, String info) { events.add("kickoff " + reason); }
    public void onTokenEvent(long ts, int event, String info) { events.add("token " + event); }
    public void onRecv(ServiceId srcId, Message message) { events.add("user " + text(srcId, message)); }
    public void onRecv(ServiceId srcId, DigitGroup gid, Message message) { events.add("digit " + gid.getId() + " " + text(srcId, message)); }
    public void onRecv(ServiceId srcId, String tag, Message message) { events.add("group " + tag + " " + text(srcId, message)); }
    public void log(int level, String msg) { logs.add(level + " " + msg); }
    public void onSuccess() { events.add("ok"); }
    public void onFailed(Code code) { events.add("failed " + code.getCode()); }
    public void onSuccess(long ts, ServiceId serviceId, Message message) { events.add("reply " + text(serviceId, message)); }
    public void onFailed(long ts, ServiceId serviceId, Code code, Message requestMessage) {
        events.add("rpc failed " + code.getCode() + " " + text(serviceId, requestMessage));
    }

    /**
     * Formats a message as service ID, tag, meta map and key=value. Meta uses HashMap.toString,
     * e.g. {m=1}, or prints null when absent, and the value bytes are decoded with the platform
     * default charset; a null message becomes "no message".
     */
    static String text(ServiceId serviceId, Message message) {
        if (message == null)
            return serviceId.getId() + " no message";
        Data data = message.getData();
        return serviceId.getId() + " " + message.getTag() + " " + message.getMeta() + " " + data.getKey() + "=" + new String(data.getValue());
    }
}
