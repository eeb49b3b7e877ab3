/*
 * Joins a list of byte arrays, repeated count times, into one array; count of zero or less counts
 * as one.
 */
package com.talvatia.pay.device.utils;

import java.nio.ByteBuffer;
import java.util.List;

public class WriteUtils {
    public static byte[] getBytes(List<byte[]> mLines, int bytesLen,int count) {
        if(count<=0){
            count=1;
        }
        // bytesLen must be the total length of one pass; if it is smaller, put throws, and if
        // larger, zero bytes pad the end.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesLen*count);
        int lineCount = mLines.size();
        for(int j=0;j<count;j++){
            for (int i = 0; i < lineCount; i++) {
                byteBuffer.put(mLines.get(i));
            }
        }
        return byteBuffer.array();
    }
}
