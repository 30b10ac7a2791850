package com.huawei.appmarket.service.pay.drm;

import android.os.IInterface;

/**
 * The callback binder handed to DrmSignService.signWithCallback; the service side holds the
 * other end.
 */
public interface DrmSignCallback extends IInterface {
}
