/*
 * Checks that JsonParseUtils fills UserInfo and EasyVideo from JSON: the first present key of
 * several gives the id, other fields are read by their own names, an int field accepts a number or
 * a numeric string under either of its keys, and parseArrays builds one object for each element of
 * the named array.
 */
package com.garbenor.utils;

import static org.junit.Assert.assertEquals;

import com.garbenor.core.XApplication;
import com.garbenor.videolive.video.EasyVideo;
import com.garbenor.waiqing.vediolive.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The parse rules the runners rest on, on the app's model classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class JsonParseUtilsTest {

	@Test
	public void idKeysAlternativeKeysAndFieldsByName() throws Exception {
		// @JsonImplementation(idJsonKey="uid,id"): the first key present gives the id
		UserInfo both = JsonParseUtils.buildObject(UserInfo.class,
				new JSONObject("{\"uid\":\"7\",\"id\":\"99\",\"phone\":\"123\",\"name\":\"Li\"}"));
		// Both uid and id are present; uid is listed first, so its 7 wins over 99.
		assertEquals("7", both.getId());
		assertEquals("123", both.phone);
		assertEquals("Li", both.name);
		// Without uid, the id comes from the next key, id.
		UserInfo idOnly = JsonParseUtils.buildObject(UserInfo.class, new JSONObject("{\"id\":\"99\"}"));
		assertEquals("99", idOnly.getId());

		// @JsonAnnotation(jsonKey="watchNum,NumOutputs") on an int field, read from either key
		List<EasyVideo> videos = JsonParseUtils.parseArrays(new JSONObject(
				"{\"Sessions\":[{\"name\":\"room1.sdp\",\"NumOutputs\":3},{\"id\":\"r2\",\"watchNum\":\"5\"}]}"),
				"Sessions", EasyVideo.class);
		assertEquals(2, videos.size());
		// The first session has no id key, yet getId gives its name.
		assertEquals("room1.sdp", videos.get(0).getId());
		// NumOutputs is a JSON number, so the int field reads 3.
		assertEquals(3, videos.get(0).getOutNum());
		assertEquals("r2", videos.get(1).getId());
		// watchNum is the string "5", parsed into the int 5.
		assertEquals(5, videos.get(1).getOutNum());
	}
}
