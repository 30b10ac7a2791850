package com.obvetro.mythcall.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.obvetro.mythcall.utils.FileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFileProviderTest {

	private Application app;
	private String authority;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		authority = app.getPackageName() + ".fileProvider";
		clearPathCache();
		// Registered as the manifest declares it (paths from @xml/file_paths).
		Robolectric.buildContentProvider(MyFileProvider.class)
				.create(app.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA));
	}

	/**
	 * FileProvider keeps each authority's folders in a static cache; every test here has its own
	 * data folder, so the cache is dropped first.
	 */
	public static void clearPathCache() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	@Test
	public void appsFileGetsAContentUriThatResolves() throws Exception {
		// An APK where the app keeps downloads (internal storage: none external is mounted here).
		File apk = new File(FileStore.getExternalFilesSubDir(app, "apps"), "a.apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		Uri uri = FileProvider.getUriForFile(app, authority, apk);
		assertEquals("content://com.obvetro.mythcall.fileProvider/apps_internal/a.apk", uri.toString());
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			c.moveToFirst();
			assertEquals("a.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}
}
