// Stand-in for the networktools library's PingResult: one try's time in milliseconds, 0 when unanswered.
package com.stealthcopter.networktools.ping;

public class PingResult {
    private final float timeTaken;

    public PingResult(float timeTaken) {
        this.timeTaken = timeTaken;
    }

    public float getTimeTaken() {
        return timeTaken;
    }
}
