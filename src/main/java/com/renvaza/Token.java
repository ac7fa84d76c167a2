/*
 * Holds a login credential: a type and the raw token bytes, both stored as given.
 */
package com.renvaza;

/**
 * 登录所需Token
 */
public class Token {
    private Type type;
    private byte[] token;

    public enum Type {
        Overseas, Suncloud, Domestic
    }

    public Token(Type type, byte[] token) {
        this.type = type;
        this.token = token;
    }

    public Type getType() {
        return type;
    }

    /**
     * Ordinal: Overseas 0, Suncloud 1, Domestic 2.
     */
    public int getTypeIntValue() {
        return type.ordinal();
    }

    public byte[] getToken() {
        return token;
    }
}
