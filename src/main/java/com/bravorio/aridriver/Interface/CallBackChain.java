/*
 * Receives a request result as CallBack does, plus the Callable that was given with the request.
 */
package com.bravorio.aridriver.Interface;

import android.content.Context;

import java.util.concurrent.Callable;

public interface CallBackChain<E extends Enum<E>> {
    void executeHttpCallBack(Object httpResult, E requestType, boolean isSuccess, Context mCtx, Callable methodParam);
}
