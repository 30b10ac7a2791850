/*
 * Dismisses the update prompt when the user declines it; nothing is downloaded.
 */
package com.obvetro.mythcall.ui;

import com.obvetro.mythcall.widget.WarningDialog;

class UpdateCancelListener implements WarningDialog.OnClickCancelBtnListener
{
    final UpdateHandler handler;

    UpdateCancelListener(UpdateHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onClickCancelBtn()
    {
        handler.aboutActivity.updateDialog.dismiss();
    }
}
