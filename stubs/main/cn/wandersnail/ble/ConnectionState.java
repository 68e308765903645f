package cn.wandersnail.ble;

/**
 * Stand-in for EasyBLE's connection states (the library is not served): only the states the app names.
 * CONNECTING lasts until the services are discovered.
 */
public enum ConnectionState {
    DISCONNECTED, CONNECTING, SERVICE_DISCOVERED, RELEASED
}
