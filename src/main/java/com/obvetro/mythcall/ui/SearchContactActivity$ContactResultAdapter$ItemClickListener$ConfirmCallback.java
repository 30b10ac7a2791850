package com.obvetro.mythcall.ui;

import com.obvetro.mythcall.widget.CallNationalDialog;

/**
 * 回调确认
 */
class SearchContactActivity$ContactResultAdapter$ItemClickListener$ConfirmCallback implements CallNationalDialog.OnOkListener {

    /**
     * The row click listener whose activity and number are used to dial.
     */
    final SearchContactActivity$ContactResultAdapter$ItemClickListener clickListener;

    SearchContactActivity$ContactResultAdapter$ItemClickListener$ConfirmCallback(SearchContactActivity$ContactResultAdapter$ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onOk() {
        SearchContactActivity$ContactResultAdapter$ItemClickListener listener = clickListener;
        ActivityDialer.dialNumber(
                listener.adapter.activity,
                listener.number);
    }
}
