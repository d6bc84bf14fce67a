// Stand-in for the networktools library's Ping, which no registry here serves: on a background
// thread it checks the given number of times whether the address answers within the timeout and
// reports each try's time in milliseconds (0 when there was no answer).
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onFinished(PingStats pingStats);

        void onError(Exception e);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    public Ping doPing(final PingListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress inetAddress;
                try {
                    inetAddress = InetAddress.getByName(address);
                } catch (UnknownHostException e) {
                    listener.onError(e);
                    return;
                }
                for (int i = 0; i < times; i++) {
                    long start = System.nanoTime();
                    boolean reachable;
                    try {
                        // The library runs the system ping first; here only isReachable, which
                        // without ICMP rights tries TCP port 7.
                        reachable = inetAddress.isReachable(timeOutMillis);
                    } catch (IOException e) {
                        reachable = false;
                    }
                    float millis = (System.nanoTime() - start) / 1e6f;
                    listener.onResult(new PingResult(reachable ? millis : 0f));
                }
                listener.onFinished(new PingStats());
            }
        }).start();
        return this;
    }
}
