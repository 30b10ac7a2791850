package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QQShareActivityTest.ShadowWXApi.class, instrumentedPackages = "com.tencent.mm.opensdk")
public class QQShareActivityTest {

	/** Records each request the app hands the WeChat SDK, then lets the SDK handle it. */
	@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
	public static class ShadowWXApi {
		static final List<BaseReq> sent = new ArrayList<BaseReq>();
		static boolean accepted;
		@RealObject
		Object real;

		@Implementation
		protected boolean sendReq(BaseReq req) {
			sent.add(req);
			accepted = Shadow.directlyOn(real, "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", "sendReq",
					ClassParameter.from(BaseReq.class, req));
			return accepted;
		}
	}

	private Activity host;

	@Before
	public void setUp() {
		TestServer.get();
		ShadowWXApi.sent.clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// A package named like WeChat, so the share sheet offers it; it is no signed WeChat, so the
		// SDK sends nothing.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(host.getPackageManager()).installPackage(wechat);
	}

	/** Shares through the popup the way its WeChat rows do and runs the screen it starts. */
	private QQShareActivity share(ShareContent content, int platform) {
		new SharePopup(host, SharePopup.MODE_INDEX_0, content).shareTo(host.getString(platform));
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(QQShareActivity.class, intent).setup().get();
	}

	@Test
	public void wechatShareBuildsTheRequestTheSdkExpects() throws Exception {
		File image = new File(host.getFilesDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShareContent page = new ShareContent();
		page.setTitle("神话通话");
		page.setText("用神话通话免费打电话");
		page.setTitleUrl("http://127.0.0.1/share?c=M1000");
		page.setImagePath(image.getPath());
		QQShareActivity screen = share(page, R.string.share_wechat);

		SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXApi.sent.get(0);
		assertFalse(ShadowWXApi.accepted);
		assertTrue(req.checkArgs());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("神话通话", req.message.title);
		assertEquals("用神话通话免费打电话", req.message.description);
		assertEquals("http://127.0.0.1/share?c=M1000", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertTrue(thumb.getWidth() <= 150 && thumb.getHeight() <= 150);

		// WeChat's answer, relayed by WXEntryActivity, closes the screen.
		host.sendBroadcast(new Intent(WXEntryActivity.b));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// Moments without an image: the text goes to the timeline as a text message.
		ShareContent text = new ShareContent();
		text.setTitle("神话通话");
		text.setText("");
		share(text, R.string.share_wechat_moment);
		req = (SendMessageToWX.Req) ShadowWXApi.sent.get(1);
		assertTrue(req.checkArgs());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("神话通话", ((WXTextObject) req.message.mediaObject).text);
	}
}
