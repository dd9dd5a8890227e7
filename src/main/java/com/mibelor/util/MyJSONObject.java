package com.mibelor.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject made from text whose keys iterate in the text's order (Android's JSONObject keeps
 * its names in insertion order).
 */
public class MyJSONObject extends JSONObject {

	public MyJSONObject(String json) throws JSONException {
		super(json);
	}
}
