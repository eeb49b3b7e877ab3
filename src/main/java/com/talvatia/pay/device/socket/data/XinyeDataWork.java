package com.talvatia.pay.device.socket.data;

/**
 * 芯烨网口小票机（LAN-XY-CD-ZDJ），按通用 ESC/POS 下发，不等待回执
 */
public class XinyeDataWork extends TicketDataWork {
}
