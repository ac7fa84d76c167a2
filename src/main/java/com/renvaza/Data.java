/*
 * Pairs a string key with a byte payload, returning the same array reference it was given.
 */
package com.renvaza;

/**
 * 消息数据
 */
public class Data {
    private String key;
    private byte[] value;

    public Data(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
