/*
 * Wraps a numeric group ID, fixed at construction.
 */
package com.renvaza;

/**
 * 数字分组
 */
public class DigitGroup {
    private long id;

    public DigitGroup(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
