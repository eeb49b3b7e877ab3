package com.talvatia.pay.device.socket.data;

/**
 * 新北洋网口小票机（LAN-XBY-CD-ZDJ），按通用 ESC/POS 下发，不等待回执
 */
public class XinBeiYangDataWork extends TicketDataWork {
}
