/*
 * The scene mode is fixed by the constructor. The dead area and speed start at 0, and custom-mode
 * support starts as false, until their setters change them. The setters let these values be filled
 * in one at a time after the mode is known.
 */
package com.telnevia.lib.gimbal.data;

/**
 * 拍摄场景，mode为场景模式，-1表示未知
 */
public class ShootingScene {
    private final int mode;
    private int deadArea;
    private int speed;
    private boolean supportCustomMode;

    public ShootingScene(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getDeadArea() {
        return deadArea;
    }

    public void setDeadArea(int deadArea) {
        this.deadArea = deadArea;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public boolean isSupportCustomMode() {
        return supportCustomMode;
    }

    public void setSupportCustomMode(boolean supportCustomMode) {
        this.supportCustomMode = supportCustomMode;
    }
}
