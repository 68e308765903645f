/*
 * Fields left unset stay null and get defaults in EasyBLE's constructor; each build() replaces the
 * shared instance.
 */
package cn.wandersnail.ble;

import cn.wandersnail.ble.util.DefaultLogger;
import cn.wandersnail.commons.observer.Observable;

/** Stand-in for EasyBLE's builder (the library is not served): build() makes the instance getInstance() returns. */
public class EasyBLEBuilder {
    DeviceCreator deviceCreator;
    DefaultLogger logger;
    ScanConfiguration scanConfiguration;
    Observable observable;

    EasyBLEBuilder() {
    }

    public EasyBLEBuilder setDeviceCreator(DeviceCreator creator) {
        deviceCreator = creator;
        return this;
    }

    public EasyBLEBuilder setLogger(DefaultLogger logger) {
        this.logger = logger;
        return this;
    }

    public EasyBLEBuilder setScanConfiguration(ScanConfiguration configuration) {
        scanConfiguration = configuration;
        return this;
    }

    public EasyBLEBuilder setObservable(Observable observable) {
        this.observable = observable;
        return this;
    }

    public EasyBLE build() {
        EasyBLE easyBLE = new EasyBLE(this);
        EasyBLE.setInstance(easyBLE);
        return easyBLE;
    }
}
