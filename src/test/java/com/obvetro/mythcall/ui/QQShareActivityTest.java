package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class QQShareActivityTest {

	private Activity host;

	@Before
	public void setUp() {
		TestServer.get();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// A package named like WeChat, so the share sheet goes ahead (there is no WeChat app here).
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

	/** The request the WeChat SDK hands on to WeChat's entry screen, read back from its intent. */
	private static SendMessageToWX.Req sentToWechat(Activity screen) {
		Intent toWechat = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", toWechat.getComponent().getClassName());
		return new SendMessageToWX.Req(toWechat.getExtras());
	}

	@Test
	public void wechatShareBuildsTheRequestTheSdkExpects() throws Exception {
		ShareContent content = new ShareContent();
		content.setTitle("神话通话");
		content.setText("用神话通话免费打电话");
		content.setTitleUrl("http://127.0.0.1/share?c=M1000");
		QQShareActivity screen = share(content, R.string.share_wechat);

		// To a chat: the text as a text message.
		SendMessageToWX.Req req = sentToWechat(screen);
		assertTrue(req.checkArgs());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("用神话通话免费打电话", ((WXTextObject) req.message.mediaObject).text);
		assertEquals("用神话通话免费打电话", req.message.description);

		// WeChat's answer, relayed by WXEntryActivity, closes the screen.
		host.sendBroadcast(new Intent(WXEntryActivity.b));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// To Moments with no text: the title goes to the timeline instead.
		content.setText("");
		req = sentToWechat(share(content, R.string.share_wechat_moment));
		assertTrue(req.checkArgs());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("神话通话", ((WXTextObject) req.message.mediaObject).text);

		// With an image: the link as a web page, the image as its thumbnail (a banner: this host's
		// PNG bytes are uncompressed, and WeChat takes thumbnails under 64 KB).
		File image = new File(host.getCacheDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		content.setImagePath(image.getPath());
		req = sentToWechat(share(content, R.string.share_wechat));
		assertTrue(req.checkArgs());
		assertEquals("http://127.0.0.1/share?c=M1000", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertTrue(req.message.thumbData.length > 0);
	}
}
