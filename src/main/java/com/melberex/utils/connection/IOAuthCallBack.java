/*
 * Receives a request's outcome: response text on success, a message on failure.
 */
package com.melberex.utils.connection;

public interface IOAuthCallBack {

    void getIOAuthCallBack(String response);

    void getFaileCallBack(String message);
}
