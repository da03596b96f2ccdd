/*
 * Callbacks through which the Firebase callable wrappers deliver either a result or an error
 * value.
 */
package com.dalrenor.requestListener;

public interface OnHttpCallableListener {
    void onSuccess(Object data);

    void onFailure(Object errorMsg);
}
