package com.obvetro.mythcall.ui.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	static void collect(View v, List<TextView> out) {
		if (v instanceof TextView) out.add((TextView) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void debug() {
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create().start().postCreate(null).resume();
		final List<TextView> tvs = new ArrayList<>();
		collect(c.get().getWindow().getDecorView(), tvs);
		for (TextView t : tvs) System.out.println("TV " + t.getClass().getName() + " id=" + (t.getId() > 0 ? t.getResources().getResourceEntryName(t.getId()) : "-") + " text=" + t.getText() + " shown=" + t.isShown() + " mov=" + t.getMovementMethod());
		new Thread(() -> {
			try { Thread.sleep(40000); } catch (InterruptedException e) { }
			for (TextView t : tvs) System.out.println("TV2 " + (t.getId() > 0 ? t.getResources().getResourceEntryName(t.getId()) : "-") + " w=" + t.getWidth() + " h=" + t.getHeight() + " sx=" + t.getScrollX() + " sy=" + t.getScrollY() + " pad=" + t.getPaddingLeft() + "," + t.getPaddingRight() + " lay=" + (t.getLayout() == null ? null : t.getLayout().getWidth()));
			System.out.flush();
			Runtime.getRuntime().halt(1);
		}).start();
		c.visible(); c.topActivityResumed(true); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("VISIBLE OK");
	}
}
