/*
 * Holds the signed-in user's profile as one process-wide instance: the login type and credentials
 * kept in preferences, the member, lounge and candidate JSON from the server, and a heart timer.
 * The login setters write the type and credentials to preferences so that init can restore the
 * type on the next start, while the member and login JSON are carried through the saved-instance
 * Bundle. Setting lounge or candidate data refreshes the heart timer and the member status, then
 * reschedules the heart-full local notification. Other helpers keep one-time flags, review-prompt
 * counters and per-URL daily popup blocks in preferences, and logout clears all of it and rebuilds
 * the instance.
 */
package kr.co.dalrino.starg.global;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.AppUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TimeUtils;

import java.util.List;
import java.util.Locale;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.gcm.PushNotiManager;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile {

	/**
	 * The ordinals are what get persisted under "loginType" and in the Bundle, so reordering or
	 * inserting constants changes how stored values are read back.
	 */
	public enum LoginType { Logout, Email, Kakao, Facebook, Naver };

	static MyProfile instance = null;
	
	JSONObject loginData;
	LoginType loginType;
	JSONObject memberInfo;
	
	JSONObject loungeInfo;
	
	JSONObject candidateInfo;
	
	/**
	 * Lazily creates the shared instance; logout nulls it, so the next call builds a fresh one.
	 */
	public static MyProfile getInstance() {
		if (instance == null) {
			instance = new MyProfile();
		}
		return instance;
	}
	

	public void init(Context context) {
		// Reads the persisted ordinal and falls back to Logout when none has been stored.
		loginType = LoginType.values()[PrefUtil.getIntValue(context, "loginType", LoginType.Logout.ordinal())];
		
		// Starting heart deadline in seconds since the epoch, replaced once lounge or candidate
		// data supplies member.life.
		lifeTime = 1461854040;
	}
	
	/**
	 * The login type is always saved, but the member and login JSON and the message manager state
	 * are saved only while a member is loaded.
	 */
	public void saveInstanceState(Bundle out) {
		out.putInt("MP_loginType", loginType.ordinal());
		
		if (memberInfo != null) {
			out.putString("MP_loginData", loginData.toString());
			out.putString("MP_memberInfo", memberInfo.toString());
			
			MessageMngr.getInstance().saveInstanceState(out);
		}
	}
	
	public void restoreInstanceState(Bundle savedInstanceState) {
		// A missing key yields 0, which is Logout.
		loginType = LoginType.values()[savedInstanceState.getInt("MP_loginType")];
		
		memberInfo = JSONUtil.parseJSONString(savedInstanceState.getString("MP_memberInfo"));
		loginData = JSONUtil.parseJSONString(savedInstanceState.getString("MP_loginData"));
		
		MessageMngr.getInstance().restoreInstanceState(savedInstanceState);
	}
	
	public boolean isAutoLoginEnabled() {
		return loginType != LoginType.Logout;
	}
	
	public boolean hasLoginData() {
		return loginData != null;
	}
	
	public JSONObject getLoginData() {
		return loginData;
	}
	
	public void setLoginData(JSONObject loginData) {
		this.loginData = loginData;
	}
	
	public LoginType getLoginType() {
		return loginType;
	}

	
	public String getEmail() {
		return PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "email", null);
	}
	
	public String getPassword() {
		return PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "password", null);
	}
	
	public String getToken() {
		return PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "token", null);
	}
	
	/**
	 * Maps the login type to the account-type string; Logout matches no case and yields an empty
	 * string.
	 */
	public String getAccountType() {
		String accountType = "";
		
		switch (loginType) {
			case Email:
				accountType = "email";
				break;
			case Facebook:
				accountType = "facebook";
				break;
			case Naver:
				accountType = "naver";
				break;
			case Kakao:
				accountType = "kakao";
				break;
		}
		return accountType;
	}
	
	
	/**
	 * Email login stores the address and password and makes Email the persisted type; any earlier
	 * token is left in place.
	 */
	public void setLoginInfo(String email, String password) {
		loginType = LoginType.Email;
		
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.setStrValue(context, "email", email);
		PrefUtil.setStrValue(context, "password", password);
		PrefUtil.setIntValue(context, "loginType", loginType.ordinal());
	}
	
	/**
	 * Social login stores the token and the type; the stored email and password are left as they
	 * were.
	 */
	public void setLoginInfo(LoginType loginType, String token) {
		this.loginType = loginType;
		
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.setStrValue(context, "token", token);
		PrefUtil.setIntValue(context, "loginType", loginType.ordinal());
	}
	
	
	/**
	 * The previous place and country are kept unless the location changed, and a missing
	 * coordinate defaults to -1000, which counts as no location. For example, if the new and old
	 * info are both at (37.5, 127.0), no geocoding happens and the old place is reused, or the
	 * UNKNOWN_LOCATION text if it was empty. A new point such as (35.1, 129.0) is looked up with
	 * getPlace, and if that returns null the old values stay.
	 */
	public void setMemberInfo(JSONObject memberInfo) {
		JSONObject info = JSONUtil.getJsonObject(memberInfo, "info");

		// The old values must be read here, before memberInfo is overwritten below.
		JSONObject oldInfo = JSONUtil.getJsonObject(this.memberInfo, "info");
		
		String place = JSONUtil.getJsonString(oldInfo, "place", "");
		String country = JSONUtil.getJsonString(oldInfo, "country", "");
		
		JSONObject location = JSONUtil.getJsonObject(info, "location");
		double latitude = JSONUtil.getJsonDouble(location, "latitude", -1000);
		double longitude = JSONUtil.getJsonDouble(location, "longitude", -1000);
		
		JSONObject oldLocation = JSONUtil.getJsonObject(oldInfo, "location");
		double oldLatitude = JSONUtil.getJsonDouble(oldLocation, "latitude", -1000);
		double oldLongitude = JSONUtil.getJsonDouble(oldLocation, "longitude", -1000);
		
		this.memberInfo = memberInfo;
		
		if (latitude == -1000 || longitude == -1000 || (latitude == oldLatitude && longitude == oldLongitude)) {
			if (place == null || place.equals("")) {
				place = AppInfo.getInstance().getContext().getString(R.string.UNKNOWN_LOCATION);
			}
		} else {
			String[] placeInfo = getPlace(latitude, longitude);
			
			if (placeInfo != null) {
				country = placeInfo[0];
				place = placeInfo[1];
			}
		}
		
		// The results go into the new info object, which is already the stored memberInfo, before
		// listeners receive the change event.
		JSONUtil.putString(info, "place", place);
		JSONUtil.putString(info, "country", country);
		
		Logger.writeLog(this.memberInfo.toString());
		
		EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_MEMBER_CHANGED, this.memberInfo);
	}
	
	public JSONObject getMemberInfo() {
		return memberInfo;
	}
	
	/**
	 * Listeners hear EVTID_LOG_OUT before the preferences are wiped. Clearing every preference
	 * before init makes the new instance start as Logout, and callers must fetch the profile again
	 * through getInstance() because the old object keeps its fields.
	 */
	public void logout() {
		EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_LOG_OUT, null);
		
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.clearAll(context);
		
		MyProfile.instance = null;
		MyProfile.getInstance().init(context);
		
		MessageMngr.getInstance().logout();
	}

	
	/**
	 * Deadline in seconds since the epoch at which the hearts are full; it is compared with the
	 * current time in whole seconds.
	 */
	double lifeTime;
	
	String memberStatus;
	
	public boolean isHeartFull() {
		DateTime now = new DateTime();
		// getMillis() / 1000 is long division, so nt holds whole seconds.
		double nt = now.getMillis() / 1000;
		
		return nt >= lifeTime;
	}
	
	/**
	 * The heart count grows as the deadline nears: remain of 0 or less gives 3, up to 6 hours
	 * gives 2, up to 12 hours gives 1, and anything more gives 0. For example, 5 hours left (18000
	 * s, not over 21600) gives 2, and 10 hours left (36000 s, not over 43200) gives 1.
	 */
	public int heartCount() {
		DateTime now = new DateTime();
		double nt = now.getMillis() / 1000;
		
		double remain = lifeTime - nt;
		
		if (remain <= 0) {
			return 3;
		} else if (remain <= 3600 * 6) {
			return 2;
		} else if (remain <= 3600 * 12) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Seconds until the deadline, clamped at 0 once it has passed.
	 */
	public double remainLifeTime() {
		DateTime now = new DateTime();
		double nt = now.getMillis() / 1000;
		
		double remain = lifeTime - nt;
		if (remain < 0) {
			remain = 0;
		}
		
		return remain;
	}
	
	/**
	 * member.life and member.status are read only when a member object exists; otherwise the
	 * previous timer and status stay. The notification is rescheduled after the timer is updated,
	 * so it uses the new deadline.
	 */
	public void setLoungeInfo(JSONObject loungeInfo) {
		this.loungeInfo = loungeInfo;
		
		JSONObject member = JSONUtil.getJsonObject(this.loungeInfo, "member");
		if (member != null) {
			lifeTime = JSONUtil.getJsonDouble(member, "life", 0);
			memberStatus = JSONUtil.getJsonString(member, "status", "");
		}
		
		checkHeartNotification();
		checkCardNotification();
	}
	
	public JSONObject loungeInfo() {
		return loungeInfo;
	}
	
	
	/**
	 * Works the same way as setLoungeInfo, so whichever of the two was called last sets lifeTime
	 * and memberStatus.
	 */
	public void setCandidateInfo(JSONObject candidateInfo) {
		this.candidateInfo = candidateInfo;
		
		JSONObject member = JSONUtil.getJsonObject(this.candidateInfo, "member");
		if (member != null) {
			lifeTime = JSONUtil.getJsonDouble(member, "life", 0);
			memberStatus = JSONUtil.getJsonString(member, "status", "");
		}
		
		checkHeartNotification();
		checkCardNotification();
	}
	
	public JSONObject candidateInfo() {
		return candidateInfo;
	}
	
	/**
	 * Sets score and expiry_time on the candidate's rating object in place and puts it back under
	 * "rating".
	 */
	public void setCandidateScore(int score, double expiry_time) {
		JSONObject rating = JSONUtil.getJsonObject(candidateInfo, "rating");
		
		try {
			rating = rating.put("score", score).put("expiry_time", expiry_time);
			candidateInfo.put("rating", rating);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any pending HEART notification is cancelled first, so repeated calls leave at most one
	 * scheduled. Nothing is scheduled when notifications are blocked or the hearts are already
	 * full.
	 */
	void checkHeartNotification() {
		AppInfo.getInstance().cancelNotificationsWithCategoryPrefix("HEART");
		
		if (isNotificationBlocked()) {
			return;
		}
		
		final double remainTime = remainLifeTime();
		
		if (remainTime == 0) {
			return;
		}
		
		// Fire time in milliseconds; for example, 3600 s remaining fires one hour from now.
		long notiTime = (long)(System.currentTimeMillis() + remainTime * 1000);
		
		Bundle data = new Bundle();
		
		data.putString("category", "HEART");
		
		data.putString("cmd", PushNotiManager.CMD_HEART);
		data.putString("message", Constants.getString(R.string.ALARM_HEART_FULL));
		
		AppInfo.getInstance().notificationWithCategory("HEART", notiTime, data);
	}
	
	/**
	 * Only cancels pending notifications whose category starts with "PROFILE_"; nothing is
	 * scheduled here.
	 */
	void checkCardNotification() {
		AppInfo.getInstance().cancelNotificationsWithCategoryPrefix("PROFILE_");
	}
	
	/**
	 * Null is ignored, so the last known status stays.
	 */
	public void setMemberStatus(String memberStatus) {
		if (memberStatus != null) {
			this.memberStatus = memberStatus;
		}
	}
	
	public String getMemberStatus() {
		return memberStatus;
	}
	
	/**
	 * A missing lounge member or credit counts as 0, and spending exactly the whole credit is
	 * allowed; for example, credit 5 with amount 5 returns true.
	 */
	public boolean canUseCredit(int amount) {
		int credit = JSONUtil.getJsonInt(JSONUtil.getJsonObject(loungeInfo, "member"), "credit", 0);
		
		return credit - amount >= 0;
	}
	
	/**
	 * Each first* method returns true until its matching confirm* call stores the flag, and
	 * logout's clearAll resets the flags.
	 */
	public boolean firstLike() {
		return !PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "confirmLike", false);
	}
	
	public void confirmLike() {
		PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "confirmLike", true);
	}
	
	public boolean firstLikeChat() {
		return !PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "confirmLikeChat", false);
	}
	
	public void confirmLikeChat() {
		PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "confirmLikeChat", true);
	}
	
	public boolean firstChat() {
		return !PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "confirmChat", false);
	}
	
	public void confirmChat() {
		PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "confirmChat", true);
	}
	
	/**
	 * The flag must be stored before rescheduling, because checkHeartNotification reads it.
	 */
	public void updateNotificationBlocked(boolean block) {
		PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "blockNotification", block);
		
		checkHeartNotification();
		checkCardNotification();
	}
	
	public boolean isNotificationBlocked() {
		return PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "blockNotification", false);
	}
	
	/**
	 * Records the current version name when check is true, then resets all three counters in
	 * either case so counting starts over.
	 */
	public void updateReviewAlertResult(boolean check) {
		Context context = AppInfo.getInstance().getContext();
		
		if (check) {
			PrefUtil.setStrValue(context, "lastReviewVersion", AppInfo.getInstance().getVersionName());
		}
		
		PrefUtil.removeValue(context, "reviewCheckDayCount");
		PrefUtil.removeValue(context, "lastReviewCheckDate");
		PrefUtil.removeValue(context, "reviewCheckCount");
	}
	
	/**
	 * Returns false and leaves the counters alone unless needNewVersionReview allows a prompt. The
	 * day count rises once for each new date string, and the first 10 calls only raise
	 * reviewCheckCount. For example, starting from 0, calls 1 to 10 raise the count to 10 and
	 * return false. From call 11 on, it returns true if at least 3 distinct days were counted or
	 * the beta flag is set.
	 */
	public boolean checkReviewAlert() {
		int reviewCheckDayCount;
		int checkCount;
		String nowDate = TimeUtils.getDevDateString(System.currentTimeMillis());
		boolean show = false;
		boolean needReviewVersion = needNewVersionReview();
		
		if (needReviewVersion) {
			Context context = AppInfo.getInstance().applicationContext;
			
			// Kept as AppReviewDialog keeps them: the day count as an int, the day as yyyyMMdd.
			reviewCheckDayCount = PrefUtil.getIntValue(context, "reviewCheckDayCount", 0);
			
			if (!nowDate.equals(PrefUtil.getStrValue(context, "lastReviewCheckDate", null))) {
				reviewCheckDayCount++;
				
				PrefUtil.setIntValue(context, "reviewCheckDayCount", reviewCheckDayCount);
				PrefUtil.setStrValue(context, "lastReviewCheckDate", nowDate);
			}

			checkCount = PrefUtil.getIntValue(context, "reviewCheckCount", 0);
			Logger.writeLog("checkCount : " + checkCount);
			
			if (checkCount < 10) {
				checkCount++;
				
				PrefUtil.setIntValue(context, "reviewCheckCount", checkCount);
			} else {
				if (reviewCheckDayCount >= 3 || isBeta()) {		// 3일 이상 또는 beta 버전인 경우 검토 요청
					show = true;
				}
			}
		}
		
		return show;
	}
	
	/**
	 * Stores the current version when reviewInMarket is true and also stores reviewDate only if
	 * show is true; the counters are reset in every case.
	 */
	public void updateReviewAlertResult(boolean reviewInMarket, boolean show) {
		Context context = AppInfo.getInstance().applicationContext;
		
		if (reviewInMarket) {
			PrefUtil.setStrValue(context, "lastReviewVersion",AppUtil.getAppVersion(context));
			
			if(show) {
				PrefUtil.setLongValue(context, "reviewDate", System.currentTimeMillis());
			}
		}
		
		PrefUtil.removeValue(context, "lastReviewCheckDate");
		PrefUtil.removeValue(context, "reviewCheckDayCount");
		PrefUtil.removeValue(context, "reviewCheckCount");
	}
	
	/**
	 * Returns true only when the stored review version differs from the current one and no
	 * reviewDate has been stored; once reviewDate is stored, it returns false.
	 */
	public boolean needNewVersionReview() {
		Context context = AppInfo.getInstance().applicationContext;
		String lastVersion = PrefUtil.getStrValue(context, "lastReviewVersion", null);
		String curVersion = AppUtil.getAppVersion(context);
		long reviewDate;
		boolean show = false;
		
		if (!curVersion.equals(lastVersion)) {
			reviewDate = PrefUtil.getLongValue(context, "reviewDate", 0);
			
			if (reviewDate == 0) {
				show = true;
			}
		}
		
		return show;
	}
	
	/**
	 * Returns {country, place} from the first geocoder match, with place formatted as "Locality,
	 * AdminArea" or whichever of the two exists. It returns null when the lookup throws or yields
	 * null, while an empty result list yields two empty strings.
	 */
	public String[] getPlace(double latitude, double longitude) {
		String place = "";
		String country = "";
		
		Geocoder geocoder = new Geocoder(AppInfo.getInstance().getContext(), Locale.getDefault());
		List<Address>  addresses = null;
		
		try {
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    if (addresses == null) {
	    	return null;
	    	
	    } else if (addresses.size() > 0) {
            Address address = addresses.get(0);
            
            Logger.writeLog("Address : " + address.toString());
            
            if (address.getAdminArea() != null && !address.getAdminArea().equals("")) {
            	place = address.getAdminArea();
            }
            
            if (address.getLocality() != null && !address.getLocality().equals("")) {
            	if (place.length() > 0) {
            		place = address.getLocality() + ", " + place;
            	} else {
            		place = address.getLocality();
            	}
            }
            
            if (address.getCountryName() != null && !address.getCountryName().equals("")) {
            	country = address.getCountryName();
            }
        }
	    
	    return new String[] { country, place };
	}
	
	public double inboxReadTime() {
		return PrefUtil.getDoubleValue(AppInfo.getInstance().getContext(), "inboxReadTime", 0);
	}
	
	public void setInboxReadTime(double inboxTime) {
		PrefUtil.setDoubleValue(AppInfo.getInstance().getContext(), "inboxReadTime", inboxTime);
	}
	
	/**
	 * blockPopupItems holds a JSON array of {blockUrl, blockTime} entries, with blockTime as a
	 * local yyyyMMdd string. Only the first entry for the URL is checked, and it blocks only when
	 * its date equals today's, so a block stops applying once the date string changes.
	 */
	public boolean canLoadToday(String url) {
		long now = System.currentTimeMillis();
		Time tNow = new Time();
		tNow.set(now);
		
		String nowString = tNow.format("%Y%m%d");
		String blockUrl;
		String blockTime;
		boolean canLoad = true;
		JSONArray items = null;
		
		try {
			items = new JSONArray(PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "blockPopupItems", "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = JSONUtil.getJsonObject(items, i);
			
			blockTime = JSONUtil.getJsonString(item, "blockTime");
			blockUrl = JSONUtil.getJsonString(item, "blockUrl");
			
			if (!blockUrl.equals(url)) {
				continue;
			}
			
			if (nowString.equals(blockTime)) {
				canLoad = false;
			}
			break;
		}
		
		return canLoad;
	}
	
	/**
	 * Sets the first entry for the URL to today's date or appends a new entry, so this method
	 * never creates a second entry for the same URL.
	 */
	public void blockLoadToday(String url) {
		long now = System.currentTimeMillis();
		Time tNow = new Time();
		tNow.set(now);
		
		String nowString = tNow.format("%Y%m%d");
		String blockUrl;
		boolean isChange = false;
		JSONArray items = null;
		
		try {
			items = new JSONArray(PrefUtil.getStrValue(AppInfo.getInstance().getContext(), "blockPopupItems", "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = JSONUtil.getJsonObject(items, i);
			
			blockUrl = JSONUtil.getJsonString(item, "blockUrl");
			
			if (!blockUrl.equals(url)) {
				continue;
			}
			
			JSONUtil.putString(item, "blockTime", nowString);
			isChange = true;
			break;
		}
		
		if (!isChange) {
			JSONObject item = new JSONObject();
			
			JSONUtil.putString(item, "blockUrl", url);
			JSONUtil.putString(item, "blockTime", nowString);
			
			items = items.put(item);
		}
		
		PrefUtil.setStrValue(AppInfo.getInstance().getContext(), "blockPopupItems", items.toString());
	}
	
	/**
	 * The beta flag also lets checkReviewAlert show the prompt without waiting for 3 counted days.
	 */
	public void setBeta(boolean beta) {
		PrefUtil.setBoolValue(AppInfo.getInstance().getContext(), "serverBeta", beta);
	}
	
	public boolean isBeta() {
		return PrefUtil.getBoolValue(AppInfo.getInstance().getContext(), "serverBeta", false);
	}
}
