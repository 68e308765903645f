package com.telnevia.lib.gimbal.request;

/**
 * 通讯器提供的、不经指令队列的请求器
 */
public interface ExternalRequester {
}
