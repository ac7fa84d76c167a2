/*
 * Bundles a tag, a string metadata map and a Data payload; the map and payload are held and
 * returned as the very references passed in, never copied.
 */
package com.renvaza;

import java.util.HashMap;

/**
 * 消息体
 */
public class Message {
    private String tag;
    private HashMap<String, String> meta;
    private Data data;

    public Message(String tag, HashMap<String, String> meta, Data data) {
        this.tag = tag;
        this.meta = meta;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public HashMap<String, String> getMeta() {
        return meta;
    }

    public Data getData() {
        return data;
    }
}
