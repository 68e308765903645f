/*
 * Single-method interface answering whether something is supported.
 */
package com.telnevia.lib.gimbal.property;

/**
 * 可判断是否支持的属性
 */
public interface Supportable {
    boolean isSupported();
}
