package cn.wandersnail.http;

/**
 * Stand-in for EasyHttp's request settings (the library is not served here): the call timeout, in
 * seconds, is the one setting that the app gives.
 */
public class Configuration {
    public int callTimeout = 10;
}
