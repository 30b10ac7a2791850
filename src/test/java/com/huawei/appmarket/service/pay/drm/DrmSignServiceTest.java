/*
 * Checks that DrmSignStub.asInterface wraps a plain Binder in a service whose sign call sends one
 * transaction carrying the interface descriptor and the request map. It also checks that asBinder
 * hands back that same binder.
 */
package com.huawei.appmarket.service.pay.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmSignServiceTest {

	private static final String DESCRIPTOR = "com.huawei.appmarket.service.pay.drm.IDrmSignService";

	@Test
	public void asInterfaceSendsSignToTheBoundService() throws Exception {
		Map<Object, Object> received = new HashMap<>();
		Binder appMarket = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				// enforceInterface throws unless the caller wrote this descriptor first, so a
				// wrong descriptor fails the test.
				data.enforceInterface(DESCRIPTOR);
				received.put("code", code);
				received.putAll(data.readHashMap(getClass().getClassLoader()));
				reply.writeNoException();
				return true;
			}
		};
		DrmSignService service = DrmSignService.DrmSignStub.asInterface(appMarket);
		Map<String, String> request = new HashMap<>();
		request.put("packageName", "com.obvetro.mythcall");
		service.sign(request);
		// These checks pin sign to transaction code 2 and require the request's entries in the map
		// read back.
		assertEquals(2, received.get("code"));
		assertEquals("com.obvetro.mythcall", received.get("packageName"));
		assertSame(appMarket, service.asBinder());
	}
}
