/*
 * Shows a data-clearing screen with three rows, for call logs, recordings and collections, each
 * asking for confirmation before deleting. A row click builds a new WarningDialog, keeps it in a
 * field so its OK and cancel listeners can dismiss it, and shows it; OK runs the deletion, shows a
 * toast with the outcome and dismisses. Recordings and collections are deleted through the
 * CallDatabase made in onCreate, and the collections row appears only when the stored country code
 * is "86".
 */
package com.obvetro.mythcall.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

/** 清除数据页 */
public class ClearDataActivity extends BaseActivity implements View.OnClickListener {

	private int themeColor;
	private RelativeLayout titleBar;
	private TextView titleText;
	private LinearLayout backLayout;
	private LinearLayout clearCallLogsLayout;
	private TextView clearCallLogsLabel;
	private LinearLayout clearRecordLayout;
	private TextView clearRecordLabel;
	private LinearLayout clearCollectionLayout;
	private TextView clearCollectionLabel;
	/**
	 * Each dialog field is replaced on every click of its row; the listeners read the field when
	 * pressed, so they dismiss the latest dialog.
	 */
	private WarningDialog callLogsDialog;
	private WarningDialog recordDialog;
	private WarningDialog collectionDialog;
	/**
	 * Created in onCreate and shared by the recording and collection deletions.
	 */
	private CallDatabase recordDatabase;
	private boolean useSmallText = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;

		case R.id.ll_clear_calllogs:// 清空通话记录
			String title = getString(R.string.confirm);
			String okText = getString(R.string.ok);
			String cancelText = getString(R.string.cancel);
			String msg = getString(R.string.confirm_to_clear_all_callogs);
			callLogsDialog = new WarningDialog(this, title, msg, okText, cancelText, true, true, true, 260, themeColor, true, true);
			callLogsDialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
				
				@Override
				public void onClickOkBtn() {
					// On any exception the toast shows the exception's simple class name and
					// message, as in SecurityException(message), instead of the success text; the
					// dialog is dismissed either way.
					try {
						CallLogHelper.clearCallLogs(ClearDataActivity.this);
						WarningDialog.showToastWithAnim(ClearDataActivity.this, getString(R.string.all_calllogs_cleared), R.style.ToastAnim, Toast.LENGTH_LONG);
					} catch (Exception e) {
						e.printStackTrace();
						WarningDialog.showToastFromApp(e.getClass().getSimpleName() + "(" + e.getMessage() + ")");
					}
					callLogsDialog.dismissDialog();
				}
			});
			callLogsDialog.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {
				
				@Override
				public void onClickCancelBtn() {
					callLogsDialog.dismissDialog();
				}
			});
			callLogsDialog.showDialog();
			break;

		case R.id.ll_clear_my_record:// 清空录音
			// title, okText, cancelText and msg were declared in the first case; all cases share
			// one switch block scope, so they are reassigned here rather than redeclared.
			title = getString(R.string.confirm);
			okText = getString(R.string.ok);
			cancelText = getString(R.string.cancel);
			msg = getString(R.string.confirm_to_clear_all_records);
			recordDialog = new WarningDialog(this, title, msg, okText, cancelText, true, true, true, 260, themeColor,
					true, true);
			recordDialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {

				@Override
				public void onClickOkBtn() {
					// The boolean from deleteAllRecords picks between the cleared and
					// not-all-cleared toast.
					boolean isSuccess = recordDatabase.deleteAllRecords(ClearDataActivity.this);
					WarningDialog.showToastWithAnim(ClearDataActivity.this,
							getString(isSuccess ? R.string.all_records_cleared : R.string.not_all_records_cleared),
							R.style.ToastAnim, Toast.LENGTH_LONG);
					recordDialog.dismissDialog();
				}
			});
			recordDialog.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {

				@Override
				public void onClickCancelBtn() {
					recordDialog.dismissDialog();
				}
			});
			recordDialog.showDialog();
			break;
		case R.id.ll_clear_my_collection:// 清空我的收藏
			title = getString(R.string.confirm);
			okText = getString(R.string.ok);
			cancelText = getString(R.string.cancel);
			msg = getString(R.string.confirm_to_clear_all_collections);
			collectionDialog = new WarningDialog(this, title, msg, okText, cancelText, true, true, true, 260, themeColor, true, true);
			collectionDialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
				
				@Override
				public void onClickOkBtn() {
					// Collections reuse the recording toast strings for both outcomes.
					boolean isSuccess = recordDatabase.deleteAllCollections(ClearDataActivity.this);
					WarningDialog.showToastWithAnim(ClearDataActivity.this, getString(isSuccess ? R.string.all_records_cleared : R.string.not_all_records_cleared), R.style.ToastAnim, Toast.LENGTH_LONG);
					collectionDialog.dismissDialog();
				}
			});
			collectionDialog.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {
				
				@Override
				public void onClickCancelBtn() {
					collectionDialog.dismissDialog();
				}
			});
			collectionDialog.showDialog();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear_data);

		themeColor = UiStyleUtils.getThemeColor(this);
		useSmallText = UiStyleUtils.isSmallScreen(this);

		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// Same rule as the call setup screen: 35dp title bar when setStatusBarColor succeeds, 50dp
		// otherwise.
		if (UiStyleUtils.setStatusBarColor(this, getResources()
				.getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dip2px(this, 35f);
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dip2px(this, 50f);
		}
		titleText = (TextView) findViewById(R.id.tv_title);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		final  ImageView image = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.styleTitleBar(this,titleBar,titleText,null,image);

		clearCallLogsLayout = (LinearLayout) findViewById(R.id.ll_clear_calllogs);
		clearCallLogsLayout.setOnClickListener(this);
		clearCallLogsLabel = (TextView) findViewById(R.id.tv_clear_calllogs);
		clearRecordLayout = (LinearLayout) findViewById(R.id.ll_clear_my_record);
		clearRecordLayout.setOnClickListener(this);
		clearRecordLabel = (TextView) findViewById(R.id.tv_clear_my_record);
		clearCollectionLayout = (LinearLayout) findViewById(R.id.ll_clear_my_collection);
		clearCollectionLayout.setOnClickListener(this);
		clearCollectionLabel = (TextView) findViewById(R.id.tv_clear_my_collection);
		// The collections row is shown only for country code "86".
		if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
			clearCollectionLayout.setVisibility(View.VISIBLE);
		}else{
			clearCollectionLayout.setVisibility(View.GONE);
		}
		recordDatabase = new CallDatabase(this);

		// Labels are 15sp on small screens and 18sp otherwise.
		clearCallLogsLabel.setTextSize(useSmallText ? 15f : 18f);
		clearRecordLabel.setTextSize(useSmallText ? 15f : 18f);
		clearCollectionLabel.setTextSize(useSmallText ? 15f : 18f);
	}
}
