package cn.wandersnail.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Stand-in for EasyBLE's write options (the library is not served): a value longer than packageSize is
 * written in packages, packageWriteDelayMillis apart; the next request waits requestWriteDelayMillis.
 */
public class WriteOptions {
    private final int packageWriteDelayMillis;
    private final int requestWriteDelayMillis;
    private final int writeType;
    private final int packageSize;
    private final boolean waitWriteResult;

    private WriteOptions(Builder b) {
        packageWriteDelayMillis = b.packageWriteDelayMillis;
        requestWriteDelayMillis = b.requestWriteDelayMillis;
        writeType = b.writeType;
        packageSize = b.packageSize;
        waitWriteResult = b.waitWriteResult;
    }

    public int getPackageWriteDelayMillis() {
        return packageWriteDelayMillis;
    }

    public int getRequestWriteDelayMillis() {
        return requestWriteDelayMillis;
    }

    public int getWriteType() {
        return writeType;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public boolean isWaitWriteResult() {
        return waitWriteResult;
    }

    public static class Builder {
        private int packageWriteDelayMillis;
        private int requestWriteDelayMillis;
        private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        private int packageSize = 20;
        private boolean waitWriteResult = true;

        public Builder setPackageWriteDelayMillis(int millis) {
            packageWriteDelayMillis = millis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int millis) {
            requestWriteDelayMillis = millis;
            return this;
        }

        public Builder setWriteType(int writeType) {
            this.writeType = writeType;
            return this;
        }

        public Builder setPackageSize(int packageSize) {
            this.packageSize = packageSize;
            return this;
        }

        public Builder setWaitWriteResult(boolean waitWriteResult) {
            this.waitWriteResult = waitWriteResult;
            return this;
        }

        public WriteOptions build() {
            return new WriteOptions(this);
        }
    }
}
