/*
 * Holds one part of a multipart upload: the form field name and the local file path, with the
 * upload file name taken from that path.
 */
package com.talvatia.pay.http;

import java.io.File;

/**
 * multipart 上传的一个文件：表单字段名与文件路径。
 */
public class HttpFile {

    private String key;
    private String filePath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** 上传时使用的文件名：路径中的文件名。 */
    public String getFileName() {
        // The last path segment is used, so "/sdcard/a/b.jpg" gives "b.jpg". A null path gives
        // null, and the file is not checked for existence.
        return filePath == null ? null : new File(filePath).getName();
    }
}
