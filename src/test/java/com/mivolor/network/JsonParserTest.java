/*
 * Feeds literal JSON to JsonParser. It checks that entries keep their order and fields, and that
 * empty, non-JSON or incomplete input gives empty lists and 0 records.
 */
package com.mivolor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

public class JsonParserTest {

	@Test
	public void readsTheAdList() {
		ArrayList<JSONObjectADData> ads = JsonParser.getAdDetail("{\"ads\":[{\"ad_img\":\"a.png\","
				+ "\"ad_package\":\"com.example.a\",\"is_resource\":\"1\"},{\"ad_img\":\"b.png\","
				+ "\"ad_package\":\"com.example.b\",\"is_resource\":\"0\"}]}");
		assertEquals(2, ads.size());
		// Reads the second entry, so both the order and each field's mapping are checked.
		assertEquals("b.png com.example.b 0", ads.get(1).getAdImg() + " "
				+ ads.get(1).getAdPackage() + " " + ads.get(1).getIsResource());
	}

	@Test
	public void readsTheAppListAndItsTotal() {
		String json = "{\"total_records\":1,\"apps\":[{\"app_name\":\"A\",\"app_description\":\"D\","
				+ "\"app_icon\":\"i\",\"app_package\":\"com.example.a\"}]}";
		assertEquals(1, JsonParser.getTotalRecords(json));
		JSONObjectApp app = JsonParser.getAppDetail(json).get(0);
		assertEquals("A D i com.example.a", app.getAppName() + " " + app.getAppDescription() + " "
				+ app.getAppIcon() + " " + app.getAppPackage());
	}

	@Test
	public void emptyOrMalformedJsonGivesNothing() {
		// The third string has an ad without ad_package and has no apps or total_records, so every
		// call falls back to its empty result.
		for (String json : new String[] { "", "<html>", "{\"ads\":[{\"ad_img\":\"a.png\"}]}" }) {
			assertTrue(JsonParser.getAdDetail(json).isEmpty());
			assertTrue(JsonParser.getAppDetail(json).isEmpty());
			assertEquals(0, JsonParser.getTotalRecords(json));
		}
	}
}
