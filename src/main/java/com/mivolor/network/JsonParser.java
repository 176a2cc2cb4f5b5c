package com.mivolor.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the ad server's answers. The ad list is {"ads":[{"ad_img", "ad_package", "is_resource"}]};
 * the app list is {"total_records": n, "apps":[{"app_name", "app_description", "app_icon",
 * "app_package"}]}. Empty or malformed json gives an empty list, or 0 records.
 */
public class JsonParser {

	public static ArrayList<JSONObjectADData> getAdDetail(String json) {
		ArrayList<JSONObjectADData> list = new ArrayList<JSONObjectADData>();
		try {
			JSONArray ads = new JSONObject(json).getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				list.add(new JSONObjectADData(ad.getString("ad_img"), ad.getString("ad_package"),
						ad.getString("is_resource")));
			}
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	public static ArrayList<JSONObjectApp> getAppDetail(String json) {
		ArrayList<JSONObjectApp> list = new ArrayList<JSONObjectApp>();
		try {
			JSONArray apps = new JSONObject(json).getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				list.add(new JSONObjectApp(app.getString("app_name"),
						app.getString("app_description"), app.getString("app_icon"),
						app.getString("app_package")));
			}
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	public static int getTotalRecords(String json) {
		try {
			return new JSONObject(json).getInt("total_records");
		} catch (JSONException e) {
			return 0;
		}
	}
}
