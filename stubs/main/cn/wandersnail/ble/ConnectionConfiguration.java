package cn.wandersnail.ble;

/**
 * Stand-in for EasyBLE's connection settings (the library is not served). With autoReconnect a dropped
 * or failed link is tried again: at once up to reconnectImmediatelyMaxTimes times, then every few
 * seconds. Callers use both the is- and the get- form of autoReconnect.
 */
public class ConnectionConfiguration {
    private boolean autoReconnect = true;
    private int reconnectImmediatelyMaxTimes = 3;

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean getAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public int getReconnectImmediatelyMaxTimes() {
        return reconnectImmediatelyMaxTimes;
    }

    public void setReconnectImmediatelyMaxTimes(int times) {
        reconnectImmediatelyMaxTimes = times;
    }
}
