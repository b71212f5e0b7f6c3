package com.bravorio.aridriver.Interface;

import android.content.Context;

/**
 * Receives the result of a request; isSuccess is true on success with the response in
 * httpResult, false on failure with the error object instead.
 */
public interface CallBack<E extends Enum<E>>{
    void executeHttpCallBack(Object httpResult, E requestType, boolean isSuccess, Context mCtx);
}
