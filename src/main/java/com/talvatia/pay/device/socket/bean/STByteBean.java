/*
 * Wraps a byte array with a message type that defaults to the client request byte type and has no
 * setter. copy makes an independent duplicate, while the getter and setter pass the array
 * reference itself.
 */
package com.talvatia.pay.device.socket.bean;

import com.talvatia.pay.device.constants.SocketType;

/**
 * Socket 下发的字节数据
 */
public class STByteBean {

    private byte[] t;
    private int type = SocketType.CLIENT_REQ_BYTE;

    public STByteBean(byte[] t) {
        this.t = t;
    }

    public static STByteBean copy(STByteBean bean) {
        if (bean == null) {
            return null;
        }
        // Cloning the array means changes to the copy's bytes never reach the original.
        STByteBean copy = new STByteBean(bean.t == null ? null : bean.t.clone());
        copy.type = bean.type;
        return copy;
    }

    public byte[] getT() {
        return t;
    }

    public void setT(byte[] t) {
        this.t = t;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Only the length is shown, so logging never prints the payload, and a null array shows
        // length 0.
        return "STByteBean{type=" + type + ", length=" + (t == null ? 0 : t.length) + "}";
    }
}
