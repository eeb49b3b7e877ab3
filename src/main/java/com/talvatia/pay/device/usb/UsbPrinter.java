/*
 * Opens a USB bulk connection to a printer and sends raw bytes to it. The constructor finds an OUT
 * and an IN endpoint, opens the device through UsbManager and claims the interface, so it must
 * succeed before any read or write. Every write ends in write(byte[], int, int, int), which
 * repeats bulkTransfer until all bytes are sent. The ByteBuffer path first cuts the data into
 * 64-byte chunks and, when width equals TicketPrintBean.WIDTH_76, waits 50 ms between chunks.
 * close releases the interface and closes the connection, while release only resets the width.
 */
package com.talvatia.pay.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class UsbPrinter {

    private static final String TAG = "UsbPrinter";
    /**
     * Timeout in milliseconds given to bulkTransfer by the write overloads without a timeout
     * argument and by readData.
     */
    private static final int TRANSFER_TIMEOUT = 3000;
    private static final boolean USE_BUFFER = false;
    /**
     * Chunk size used by write(ByteBuffer); only the last chunk may be shorter.
     */
    private static final int USB_WRITE_BUFFER = 64;
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    /**
     * Stays 0 until setWidth is called; it is only compared with WIDTH_76 to decide whether to
     * pause between chunks.
     */
    private int width = 0;
    private Context context;

    public UsbPrinter(Context context, UsbDevice usbDevice) throws IOException {
        this.mDevice = usbDevice;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;
        UsbInterface usbInterface = null;
        // The scan stops at the first interface that has both directions. Otherwise the endpoints
        // found last across all interfaces are kept, and mInterface is the last interface visited.
        for (int i = 0; i < this.mDevice.getInterfaceCount(); i++) {
            usbInterface = this.mDevice.getInterface(i);
            if (usbInterface == null) {
                throw new IOException("failed to get interface " + i);
            }
            int epCount = usbInterface.getEndpointCount();
            for (int epIndex = 0; epIndex < epCount; epIndex++) {
                UsbEndpoint ep = usbInterface.getEndpoint(epIndex);
                // 0 and 128 are the values of UsbConstants.USB_DIR_OUT and USB_DIR_IN; a later
                // endpoint of the same direction replaces an earlier one.
                if (ep.getDirection() == 0) {
                    outEndpoint = ep;
                }
                if (ep.getDirection() == 128) {
                    inEndpoint = ep;
                }
            }
            if (outEndpoint != null && inEndpoint != null) {
                break;
            }
        }
        // Only the OUT endpoint is required; without an IN endpoint, readData returns -1.
        if (outEndpoint == null) {
            throw new IOException(I18nUtils.getString(R.string.dang_qian_usbshe_bei_bu_ke_yong));
        }
        this.mInterface = usbInterface;
        this.mWriteEndpoint = outEndpoint;
        this.mReadEndpoint = inEndpoint;
        // "usb" is the value of Context.USB_SERVICE.
        UsbManager manager = (UsbManager) context.getSystemService("usb");

        this.mConnection = manager.openDevice(this.mDevice);
        if (mConnection == null) {
            throw new IOException(I18nUtils.getString(R.string.dang_qian_usbshe_bei_bu_ke_yong));
        }


        // Passing true forces the claim by detaching any kernel driver. The result is only logged,
        // so construction still succeeds if the claim fails.
        XLog.d("USB claimInterface " + mConnection.claimInterface(this.mInterface, true));
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, TRANSFER_TIMEOUT);
    }

    public void write(byte[] src, int timeout) throws IOException {
        write(src, 0, src.length, timeout);
    }

    public void write(byte[] src, int offset, int bytesLength) throws IOException {
        write(src, offset, bytesLength, TRANSFER_TIMEOUT);
    }

    public void write(byte[] src, int offset, int bytesLength, int timeout) throws IOException {
        int transferredLength;
        int len = bytesLength;
        int start = offset;

        // Partial transfers move the window forward: for 100 bytes sent as 64 and then 36, start
        // becomes 64 and len 36, and then the loop ends. A return of 0 or less (error or timeout)
        // throws. A length of 0 sends nothing.
        while (len > 0) {
            transferredLength = this.mConnection.bulkTransfer(this.mWriteEndpoint, src, start, len, timeout);
            if (transferredLength > 0) {
                start += transferredLength;
                len -= transferredLength;
            } else {
                throw new IOException(I18nUtils.getString(R.string.usbxie_ru_tong_dao_yi_chang));
            }
        }
    }

    public void write(List<byte[]> bytes, int printSize) throws Exception {
        // If the arrays together hold more than printSize bytes, put throws
        // BufferOverflowException; only the bytes actually put are sent.
        ByteBuffer buffer = ByteBuffer.allocate(printSize);
        if (bytes != null && bytes.size() > 0) {
            for (int i = 0; i < bytes.size(); i++) {
                buffer.put(bytes.get(i));
            }
        }
        write(buffer);
    }

    public void writeBytes(byte[] bytes) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        write(buffer);
    }

    public void write(ByteBuffer buffer) throws Exception {
        // The data length is read from position, not limit, so the buffer must come straight from
        // its puts, not flipped. For example, 150 bytes give 2 full chunks plus 22 remaining, so 3
        // chunks of 64, 64 and 22 are sent.
        int position = buffer.position();
        int count = position / USB_WRITE_BUFFER;
        int remain = position % USB_WRITE_BUFFER;
        if (remain != 0) {
            count++;
        }

        XLog.d("UsbPrinter position " + position + " chunks " + count);
        // Rewinding resets the position to 0, so the chunks are read from the start of the data.
        buffer.rewind();
        // send in chunks of USB_WRITE_BUFFER bytes, the last chunk carries the remainder
        for (byte[] buf = new byte[USB_WRITE_BUFFER]; count > 0; --count) {
            int bufSize = USB_WRITE_BUFFER;
            if (count == 1 && remain != 0) {
                bufSize = remain;
            }

            // A new array of the exact chunk size is needed, because write(buf) sends the whole
            // array.
            buf = new byte[bufSize];
            buffer.get(buf, 0, bufSize);
            write(buf);
            if (width == TicketPrintBean.WIDTH_76) {
                Thread.sleep(50);
            }
        }
    }

    public int readData(byte[] readData) throws IOException {
        UsbDeviceConnection usbDeviceConnection = mConnection;
        if (usbDeviceConnection != null) {
            // Returns the bulkTransfer count, negative on failure, timeout or no read endpoint; 0
            // without a connection.
            if (mReadEndpoint == null) {
                return -1;
            }
            return usbDeviceConnection.bulkTransfer(mReadEndpoint, readData, readData.length, TRANSFER_TIMEOUT);
        }
        return 0;
    }

    public void close() {
        if (mConnection != null) {
            // The interface is released before the connection closes. Setting the field to null
            // makes a second close do nothing.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }

    public void release() {
        // Only the width is reset; the connection stays open until close is called.
        width = 0;
    }


}
