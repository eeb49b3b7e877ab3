/*
 * Generic contract for a device driver: it takes a config of type C and a callback of type CB,
 * opens and closes the device, and reports its connection type and whether it can take a task now.
 */
package com.talvatia.pay.device.action;

import com.talvatia.pay.device.constants.DeviceConnectType;

/**
 * 设备动作的基础接口
 *
 * @param <C>  配置类型
 * @param <CB> 回调类型
 */
public interface BaseAction<C, CB> {

    void setConfig(C config);

    C getConfig();

    void setActionCallback(CB callback);

    /**
     * 当前是否可以执行任务
     */
    boolean isCanTask();

    void open();

    void close();

    DeviceConnectType getDeviceConnectType();
}
