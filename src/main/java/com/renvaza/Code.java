/*
 * Pairs a numeric result code with its text, both fixed at construction and then only read.
 */
package com.renvaza;

/**
 * 结果码及其说明
 */
public class Code {
    private int code;
    private String info;

    public Code(int code, String info) {
        this.code = code;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }
}
