/*
 * Holds one proxy as read for display: id, ip, port and secret as strings, failure count and ping,
 * all set once by the constructor, with no setters.
 */
package com.proxy.telegram.freetelegram.System;

/**
 * One row of ProxyTable as the list shows it.
 */
public class Proxy {
    private int id;
    private String ip;
    private String port;
    private String secret;
    private int count;
    private int ping;

    public Proxy(int id, String ip, String port, String secret, int count, int ping) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.secret = secret;
        this.count = count;
        this.ping = ping;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * count is the stored number of failed checks for this proxy.
     */
    public int getCount() {
        return count;
    }
}
