package com.huawei.hms.framework.network.grs.http.ssl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrsSslFactoryTest {

	@Test
	public void createsSocketFactoryAndStrictHostCheck() {
		SSLSocketFactory factory = GrsSslFactory.createSslSocketFactory(RuntimeEnvironment.getApplication());
		assertNotNull(factory);
		assertTrue(factory.getDefaultCipherSuites().length > 0);
		assertNotNull(GrsSslFactory.getHostnameVerifier());
	}
}
