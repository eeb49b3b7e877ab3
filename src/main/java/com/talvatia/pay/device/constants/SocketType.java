package com.talvatia.pay.device.constants;

/**
 * Des ：Socket类型
 */
public interface SocketType {
    /**
     * 客户端下发的请求数据
     */
    int CLIENT_REQ_BYTE = 0xC8;
}
