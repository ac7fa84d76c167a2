/*
 * Wraps a service's string identifier, fixed at construction.
 */
package com.renvaza;

/**
 * 服务标识
 */
public class ServiceId {
    private String id;

    public ServiceId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
