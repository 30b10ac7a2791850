/*
 * Handles WeChat's callback intent through the OpenSDK's IWXAPI: handleIntent passes a parsed
 * request to onReq or a response to onResp, and every path closes the activity. No layout is set;
 * the activity only relays the pay result as a broadcast.
 */
package com.obvetro.mythcall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back after a WeChat Pay started by FinalActivity. It broadcasts
 * ACTION_PAY_RESULT with WeChat's result code in "payresult" (0 paid, -1 error, -2 cancelled),
 * then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final String ACTION_PAY_RESULT = "com.obvetro.mythcall.wxapi.WXPayEntryActivity.PAY_RESULT";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// handleIntent returns false when it cannot handle the intent, and the activity then
		// closes at once.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest callback when the activity is reused.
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
		// Responses of any other type close the activity without a broadcast.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent result = new Intent(ACTION_PAY_RESULT);
			result.putExtra("payresult", resp.errCode);
			sendBroadcast(result);
		}
		finish();
	}
}
