package com.obvetro.mythcall.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.obvetro.mythcall.utils.FileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MyFileProviderTest {

	@Test
	public void appsFileGetsAContentUriThatReadsBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String authority = app.getPackageName() + ".fileProvider";
		Robolectric.setupContentProvider(MyFileProvider.class, authority);
		File apk = new File(FileStore.getExternalFilesSubDir(app, "apps"), "a.apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		Uri uri = FileProvider.getUriForFile(app, authority, apk);
		assertEquals("content://com.obvetro.mythcall.fileProvider/apps/a.apk", uri.toString());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertEquals(4, in.readAllBytes().length);
		}
		assertEquals("a.apk", new File(uri.getPath()).getName());
	}
}
