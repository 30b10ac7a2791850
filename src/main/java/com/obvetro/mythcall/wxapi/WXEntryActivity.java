package com.obvetro.mythcall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back after a share started by QQShareActivity. It broadcasts action b
 * (QQShareActivity listens for it): without a "reason" extra on success, with the error text in
 * "reason" otherwise; then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/** The share-result broadcast action. */
	public static final String b = "com.obvetro.mythcall.wxapi.WXEntryActivity.SHARE_RESULT";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent result = new Intent(b);
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			result.putExtra("reason", TextUtils.isEmpty(resp.errStr) ? "errCode " + resp.errCode : resp.errStr);
		}
		sendBroadcast(result);
		finish();
	}
}
