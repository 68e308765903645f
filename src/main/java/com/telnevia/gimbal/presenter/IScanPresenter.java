package com.telnevia.gimbal.presenter;

/**
 * Extends the gimbal presenter contract with an auto-connect switch and a page-stopped query. A
 * Java interface, so that presenters read the queries both as properties and as calls.
 */
public interface IScanPresenter extends IGimbalPresenter {
    boolean isAutoConnect();

    void setAutoConnect(boolean auto);

    boolean isPageStopped();
}
