/*
 * Runs under Robolectric. It writes a zip named caller.apk holding an empty key store at
 * assets/grs_sp.bks, loads that zip into an AssetManager, and gives GrsSslFactory a Context whose
 * getAssets returns that manager. The test passes when a socket factory with default cipher suites
 * and a hostname verifier come back.
 */
package com.huawei.hms.framework.network.grs.http.ssl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrsSslFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsSocketFactoryFromTheCallersTrustStore() throws Exception {
		// The calling app ships the GRS trust store as its asset grs_sp.bks.
		File apk = tmp.newFile("caller.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/grs_sp.bks"));
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty store, which is written into the zip entry with an
			// empty password.
			store.load(null, null);
			store.store(zip, new char[0]);
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden; every other Context call goes to the Robolectric
		// application.
		Context caller = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		SSLSocketFactory factory = GrsSslFactory.createSslSocketFactory(caller);
		assertTrue(factory.getDefaultCipherSuites().length > 0);
		assertNotNull(GrsSslFactory.getHostnameVerifier());
	}
}
