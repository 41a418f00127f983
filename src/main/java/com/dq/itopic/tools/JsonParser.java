/*
 * Wraps fastjson parsing of the music and baby list replies, and each method returns null instead
 * of throwing on malformed input.
 */
package com.dq.itopic.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dq.itopic.bean.BabyListResponse;
import com.dq.itopic.bean.MusicListResponse;

public class JsonParser {

	public static MusicListResponse getMusicListResponse(String json) {
		try {
			return JSON.parseObject(json, MusicListResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static BabyListResponse getBabyListResponse(String json) {
		try {
			return JSON.parseObject(json, BabyListResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static BabyListResponse.BabyListData getBabyListData(String json) {
		try {
			// BabyListData is a non-static inner class: fastjson fills it only inside its response.
			JSONObject response = new JSONObject();
			// Wraps the given object as the data field, so {"a":1} becomes {"data":{"a":1}}, then
			// parses the whole response and takes data back out.
			response.put("data", JSON.parseObject(json));
			return JSON.parseObject(response.toJSONString(), BabyListResponse.class).getData();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
