/*
 * Caches a server-provided JSON resource set and its version, persisted as UTF-8 JSON text in
 * resource.dat under the app's files directory. init must run first to load the file; when the
 * file is missing or can't be parsed, the data stays null and the version stays 0.
 * updateResourceData replaces the cache, stamps the version into the JSON and rewrites the file.
 */
package kr.co.dalrino.starg.global;

import android.content.Context;

import app.util.FileUtil;
import app.util.JSONUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceInfo {

	static ResourceInfo instance = null;
	
	JSONObject resourceData;
	int resVersion;
	
	public static ResourceInfo getInstance() {
		if (instance == null) {
			instance = new ResourceInfo();
		}
		return instance;
	}
	
	public void init(Context context) {
		byte[] resourceBuffer = FileUtil.readFromFile(getFilename(context));
		
		if (resourceBuffer != null) {
			try {
				String resourceString = new String(resourceBuffer, "utf-8");
				resourceData = new JSONObject(resourceString);
				resVersion = JSONUtil.getJsonInt(resourceData, "version", 0);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public JSONObject getResourceData() {
		return resourceData;
	}
	
	public int getResVersion() {
		return resVersion;
	}
	
	public void updateResourceData(Context context, int version, JSONObject data) {
		resourceData = data;
		try {
			// The version is stored inside the JSON so that init can read it back from the file.
			resourceData.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 문자열로 변환해서 저장하고, 읽어올 때 다시 JSON으로 변환
		String s = resourceData.toString(); 
		try {
			byte[] resBuffer = s.getBytes("utf-8");
			FileUtil.writeToFile(getFilename(context), resBuffer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	String getFilename(Context context) {
		return context.getFilesDir() + "/resource.dat";
	}
	
}
