/*
 * Runs on the main thread and turns VersionCheckThread's Message into UI. A failure shows a toast
 * with the error text, and a new version opens a confirm dialog. Confirming goes through
 * UpdateConfirmListener, which starts the download; its progress comes back through
 * ApkDownloadCallback's runnables. Every branch first dismisses the activity's loading dialog,
 * which was shown when the version row was tapped. State lives in fields of the AboutActivity
 * passed in: the update and download dialogs are created here once and then reused.
 */
package com.obvetro.mythcall.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.widget.SpinningDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.HashMap;
import java.util.Map;

class UpdateHandler extends Handler
{
    final AboutActivity aboutActivity;

    @Override
    public void handleMessage(Message message)
    {
        // The case values are the literals behind AboutActivity's MSG_FAILED, MSG_NEW_VERSION and
        // MSG_ERROR_WITH_TEXT; keep them in step with those constants.
        switch (message.what)
        {
        case 0: // version check failed
            aboutActivity.loadingDialog2.dismiss();
            String failMsg = (String) message.obj;
            WarningDialog.showToastWithAnim(aboutActivity,failMsg, R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        case 1: // new version info received
            aboutActivity.loadingDialog2.dismiss();
            Map<String, String> map = new HashMap<>();
            map = (Map<String, String>) message.obj;
            String pop = map.get("notes");
            final String apkUrl = map.get("clientUrl");
            // The dialogs and listeners are built only on the first new-version message. Later
            // checks reopen the same dialog, which keeps the first notes text and the first
            // apkUrl.
            if (aboutActivity.updateDialog == null)
            {
                String title = aboutActivity.getString(R.string.new_version_exist);
                // Line breaks in the notes become br tags, e.g. Fix A\nFix B becomes Fix A<br/>Fix
                // B.
                String description = pop.replace("\n", "<br/>");
                String okText = aboutActivity.getString(R.string.update_imediately);
                String cancelText = aboutActivity.getString(R.string.cancel);
                int width = 300;
                boolean twiceBtn = true;
                boolean canCancelable = true;
                boolean imageButton = false;
                aboutActivity.updateDialog =
                        new WarningDialog(aboutActivity, title, description, okText, cancelText, twiceBtn, canCancelable,
                                imageButton, width, aboutActivity.themeStyle, true, true);
                // The download dialog is created here so that it exists before any download
                // callback can try to show or update it.
                aboutActivity.downloadDialog =
                        new SpinningDialog(aboutActivity, aboutActivity.themeStyle, false, true);
                aboutActivity.updateDialog.setOkListener(new UpdateConfirmListener(this, apkUrl, message));
                aboutActivity.updateDialog.setCancelListener(new UpdateCancelListener(this));
            }
            aboutActivity.updateDialog.show();
            break;
        case 2: // error with message text
            aboutActivity.loadingDialog2.dismiss();
            String errorMsg = (String) message.obj;
            WarningDialog.showToastWithAnim(aboutActivity,errorMsg, R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        }
    }

    UpdateHandler(AboutActivity aboutActivity)
    {
        // The no-argument Handler constructor binds to the current thread's looper, which is the
        // main thread because AboutActivity builds this in onCreate.
        super();
        this.aboutActivity = aboutActivity;


    }
}
