// Stand-in for the networktools library's PingStats: handed to onFinished; the app reads none of it.
package com.stealthcopter.networktools.ping;

public class PingStats {
}
