/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth): result callbacks of a share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
