/*
 * Fragment base giving ResultCallback empty onSuccess/onFailure bodies for subclasses to override
 * as needed.
 */
package com.obvetro.mythcall.ui;

import android.support.v4.app.Fragment;

import com.obvetro.mythcall.utils.ResultCallback;

public class BaseFragment extends Fragment implements ResultCallback {
    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {

    }
}
