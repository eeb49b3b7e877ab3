/*
 * Callback contract that hands a caller a result wrapped in HttpStatus<T>.
 */
package com.talvatia.pay.saas.data;

import com.talvatia.pay.http.HttpStatus;

public interface OnDataListener<T> {
    void  callBack(HttpStatus<T> tHttpStatus);
}
