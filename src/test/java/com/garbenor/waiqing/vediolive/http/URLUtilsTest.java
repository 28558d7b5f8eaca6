/*
 * Checks how URLUtils chooses the server host and which common parameters go on each request. The
 * reset runs both before and after each test, because the host and the ChinaRegion flag are static
 * and would otherwise carry over between tests.
 */
package com.garbenor.waiqing.vediolive.http;

import static org.junit.Assert.assertEquals;

import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLUtilsTest {

	@Before
	@After
	public void reset() {
		URLUtils.setServerHost(null);
		VedioLiveApplication.ChinaRegion = true;
	}

	@Test
	public void serverHostIsTheTypedOneElseTheReleaseServer() {
		String release = RuntimeEnvironment.getApplication().getString(R.string.http_server_release);
		assertEquals(release, URLUtils.getServerHost());
		URLUtils.setServerHost("http://localhost:9000");
		assertEquals("http://localhost:9000" + RuntimeEnvironment.getApplication().getString(R.string.http_get_server),
				URLUtils.GetServer());
		// An empty typed host falls back to the release server, as null does; with ChinaRegion
		// false the host becomes the overseas one.
		URLUtils.setServerHost("");
		assertEquals(release, URLUtils.getServerHost());
		VedioLiveApplication.ChinaRegion = false;
		assertEquals("http://overseas.example/xz", URLUtils.getServerHost());
	}

	@Test
	public void commonParamsCarryCompanyUserAndDevice() throws Exception {
		VedioLiveApplication.setCompanyID("7");
		VedioLiveApplication.setUser("1001");
		RequestParams params = new RequestParams();
		HttpCommonParams common = new HttpCommonParams();
		// A null first argument is passed; the values come from the static company and user set
		// above.
		common.onInterceptAddCommonParams(null, "http://localhost/x", params);
		common.onInterceptHttpSign(params);
		// The pairs are split and sorted so the check does not depend on the order in which
		// RequestParams prints them.
		String[] pairs = params.toString().split("&");
		Arrays.sort(pairs);
		assertEquals("[com_id=7, device=recorder, is_x=0, user=1001]", Arrays.toString(pairs));
	}
}
