/*
 * Registers the device with Google Cloud Messaging and turns incoming push data into alerts the
 * user can see. Push extras enter through newProcessPushNotiMessage, notificationWithNotiInfo or
 * notificationWithChatMessage. getNotiMessage turns a key into text by looking up a string
 * resource of the same name. notification then rounds the photo, hands the text to
 * PushNotiActivity or the PushNotiService overlay, and posts a status-bar notification. Per-key
 * counts are kept as JSON in preferences under "NotificationCountData", and the last tag is kept
 * under key + "_TAG". removeNotification and the count helpers must be given the same key that
 * notification used, or they find nothing.
 */
package kr.co.dalrino.starg.gcm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotiManager
{
	public static final String KEY_MESSAGE = "LOC_MESSAGE";
	public static final String KEY_LIKE = "LOC_LIKE";
	public static final String KEY_MATCH = "LOC_MATCH";
	public static final String KEY_HEART_FULL = "ALARM_HEART_FULL";
	public static final String KEY_HURRY_UP = "ALARM_HURRY_UP";
	
	public static final String KEY_CHAT = "LOC_CHAT";
	
	public static final String CMD_CHAT = "chat";
	public static final String CMD_CHAT_READ = "chat-read";
	public static final String CMD_LOUNGE = "lounge";
	public static final String CMD_QUIT = "quit";
	public static final String CMD_HEART = "heart";
	
	public static void registerPushNotiService(Context context)
	{
		new PushNotiManager().register(context);
	}
	
	/**
	 * Runs only when Play Services reports SUCCESS. gcm.register blocks on the network, so it runs
	 * in doInBackground, and onPostExecute stores the token back on the main thread. On
	 * IOException the token stays null and nothing is saved.
	 */
	void register(final Context context)
 	{
		if (checkPlayServices(context))
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					String token = null;
					
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					try
					{
						String projectKey = context.getString(R.string.gcm_project_key);
						token = gcm.register(projectKey);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
					return token;
				}

				@Override
				protected void onPostExecute(String token)
				{
					super.onPostExecute(token);
					
					if (token != null)
					{
						Logger.writeLog("GCM Token : " + token);
						AppInfo.getInstance().setDeviceToken(token);
					}					
				}

			}.execute();
		} 		
 	}
	
	/**
	 * Chat commands reload MessageMngr before anything else, even when notifications are blocked.
	 * "chat-read" and "quit" return right after the reload, so they never raise an alert. "chat"
	 * falls through to the notification path. The intent must carry extras, because getExtras is
	 * used without a null check.
	 */
	public static void newProcessPushNotiMessage(Context context, Intent intent)
	{
		
		boolean isBlocked = MyProfile.getInstance().isNotificationBlocked();
			
			Bundle bundle = intent.getExtras();
			
			String cmd = bundle.getString("cmd", "");
			if (!TextUtil.isEmpty(cmd))
			{
				if (cmd.equals(CMD_CHAT))
				{
					MessageMngr.getInstance().reload(context);
				}
				else if (cmd.equals(CMD_CHAT_READ) || cmd.equals(CMD_QUIT))
				{
					MessageMngr.getInstance().reload(context);
					return;
				}
			}
			
			if (!isBlocked)
			{
				String key = bundle.getString("loc_key", "");
				String args = bundle.getString("loc_args", "");
				
				String text = getNotiMessage(context, key, args);
				// getNotiMessage returns null for a loc_key with no matching string resource, so
				// an unknown key ends processing with no alert.
				if (text == null || text.equals(""))
					return;
						
				// idx defaults to "0", so the tag cmd + idx can still be built when the push
				// carries no idx.
				String idx = bundle.getString("idx", "0");
				String photoUrl = bundle.getString("photo", "");
				
				notification(context, key, cmd, idx, context.getString(R.string.app_name), text, photoUrl);
			}
		
	}

	
	/**
	 * Treats key as the name of a string resource in this package; getIdentifier returns 0 when no
	 * such resource exists, and the method then returns null. Only the first element of the args
	 * JSON array is used as the format argument: args "[\"x\"]" formats the string with "x". Args
	 * that are malformed or an empty array format with "", so a placeholder in the resource is
	 * still filled.
	 */
	public static String getNotiMessage(Context context, String key, String args)
	{
		String text = null;
		int id;
		try
		{
			id = context.getResources().getIdentifier(key, "string", context.getPackageName());
	    	if (id == 0) return text;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return text;
		}
			
		if (TextUtil.isEmpty(args))
		{
			text = context.getString(id);
		}
		else 
		{
			JSONArray jArray = null;
			try {
				jArray = new JSONArray(args);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (jArray != null && jArray.length() != 0)
			{
				Object firstArg = JSONUtil.getJsonString(jArray, 0);
				
				text = context.getString(id, firstArg);
			}
			else 
			{
				text = context.getString(id, "");
			}
		}
		
		return text;
	}
	
	
	public static void notification(Context context, String key, String cmd, String idx, String title, String message, String photoUrl)
	{
		Bitmap photoImage = null;
		if (photoUrl != null && !photoUrl.equals(""))
		{
			photoImage = ImageUtil.loadFromUrl(photoUrl);
		}
		
		// When there is no URL, or loading from it gives null, the app icon is used unchanged. A
		// loaded photo is cropped to a centred square, scaled to the icon size for the screen
		// density, and masked to a circle.
		if (photoImage == null)
		{
			photoImage = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);
		}
		else 
		{
			photoImage = getCropBitmap(photoImage);
			photoImage = getCircularBitmap(getNotificationResizeBitmap(photoImage, getNotificationImageSize(context)));
		}
		
		KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists only from API 20; older devices use isScreenOn instead.
		boolean screenInteractable = Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
		
		// Goes to PushNotiActivity when the device is locked, the screen is off, or that activity
		// is already showing; otherwise it goes to the overlay service. Both branches go on to
		// post the status-bar notification. The one exception is a LOC_MESSAGE for the chat that
		// is already open while the process is running.
		if (km.inKeyguardRestrictedInputMode() || !screenInteractable || PushNotiActivity.getIsOnScreen())
		{
			showNotiConfirm(context, key, cmd, idx, context.getString(R.string.app_name), message, photoImage);
		}
		else 
		{
			boolean noNoti = false;
			if (key.equals(KEY_MESSAGE) && ChatMessageActivity.isCurrentShowing(idx))
			{
				if (AppInfo.getInstance().isRunningProcess())
				{
					noNoti = true;
				}
			}
			
			if (!noNoti)
			{
				showNoti(context, key, cmd, idx, context.getString(R.string.app_name), message, photoImage);	
			}
			else
			{
				// the chat is already on screen, no notification at all
				return;
			}
		}
		
		Logger.writeLog("noti cmd : " + cmd);
		
		
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("cmd", cmd);
		intent.putExtra("idx", idx);
		// Request code key.hashCode() with FLAG_UPDATE_CURRENT gives one PendingIntent per key, so
		// a newer push of the same key overwrites the cmd and idx extras of the older one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// On dismissal, sends key, cmd and idx back to GcmIntentService under
		// ACTION_DELETE_NOTIFICATION. It uses key.hashCode() + 1 as its request code.
		Intent deleteIntent = new Intent(context, GcmIntentService.class);
		deleteIntent.setAction(ACTION_DELETE_NOTIFICATION);
		deleteIntent.putExtra("key", key);
		deleteIntent.putExtra("cmd", cmd);
		deleteIntent.putExtra("idx", idx);
		PendingIntent pendingDeleteIntent = PendingIntent.getService(context, key.hashCode() + 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// badge count increase
		int notiCnt = getNotificationCount(context, key) + 1;
		
		// The notification shown before for this key is cancelled through the tag saved under key
		// + "_TAG" before the new count is stored with the new cmd + idx. Example: a third
		// LOC_MESSAGE push reads count 2, cancels the old entry, stores 3 and shows the number 3.
		removeNotification(context, key);
		setNotificationCount(context, key, cmd, idx, notiCnt);
		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.mipmap.app_icon_status_bar)
			.setColor(context.getResources().getColor(R.color.colorAccent))
			.setLargeIcon(photoImage)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setTicker(message)
			.setContentTitle(title)
			.setContentText(message)
			.setDefaults(Notification.DEFAULT_ALL)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setNumber(notiCnt)
			.setPriority(Notification.PRIORITY_DEFAULT)
			;
			
		// set pending intent
		builder.setContentIntent(pendingIntent);
		
		builder.setDeleteIntent(pendingDeleteIntent);
		
		// Replaces the DEFAULT_ALL set in the chain above, so vibration is the only default left;
		// the sound is set on the next line from the default notification ringtone.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		// For cmd "chat" and idx "12" the tag is "chat12". It is saved so that
		// removeNotification(context, key) can cancel the notification without knowing cmd or idx.
		// The pair (tag, key.hashCode()) identifies the notification.
		String tag =  cmd + idx;
		
		PrefUtil.setStrValue(context, key + "_TAG", tag);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(tag, key.hashCode(), builder.build());
	}
	
	
	/**
	 * The service draws the panel only for ACTION_VIEW. Only the title, the message and the bitmap
	 * are passed on; key, cmd and idx are not.
	 */
	public static void showNoti(Context context, String key, String cmd, String idx, String title, String message, Bitmap photoImage)
	{
		Intent intent = new Intent(context, PushNotiService.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("photoImage", photoImage);
		context.startService(intent);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because context may be a service or receiver, not an
	 * activity. Unlike showNoti, this passes key, cmd and idx as well.
	 */
	public static void showNotiConfirm(Context context, String key, String cmd, String idx, String title, String message, Bitmap photoImage)
	{
		Intent intent = new Intent(context, PushNotiActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("key", key);
		intent.putExtra("cmd", cmd);
		intent.putExtra("idx", idx);
		intent.putExtra("photoImage", photoImage);
		context.startActivity(intent);
	}
	
	
	public static final String ACTION_DELETE_NOTIFICATION = "kr.co.dalrino.starg.intent.notification.delete";
	
	/**
	 * A category starting with "HEART" maps to KEY_HEART_FULL; any other category, including a
	 * missing one, maps to KEY_HURRY_UP. The message is used as sent, not looked up as a resource.
	 */
	public static void notificationWithNotiInfo(Context context, Bundle bundle)
	{
		boolean isBlocked = MyProfile.getInstance().isNotificationBlocked();
		if (!isBlocked)
		{
			String category = bundle.getString("category", "");
			String key = category.startsWith("HEART") ? KEY_HEART_FULL : KEY_HURRY_UP;
			String text = bundle.getString("message");
			String cmd = bundle.getString("cmd");
			String idx = bundle.getString("idx");
			String photoUrl = bundle.getString("photo");
			notification(context, key, cmd, idx, context.getString(R.string.app_name), text, photoUrl);
		}
	}
	
	/**
	 * Wraps name in a one-element JSON array so getNotiMessage can fill the LOC_MESSAGE format.
	 * String.valueOf turns a null name into "null".
	 */
	public static void notificationWithChatMessage(Context context, String idx, String name, String photoUrl)
	{
		boolean isBlocked = MyProfile.getInstance().isNotificationBlocked();
		if (!isBlocked)
		{
			String key = KEY_MESSAGE;
			String args = new JSONArray().put(String.valueOf(name)).toString();
			String text = getNotiMessage(context, key, args);				
			String cmd = CMD_CHAT;
			
			notification(context, key, cmd, idx, context.getString(R.string.app_name), text, photoUrl);									
		}
	}
	
	
	/**
	 * The preference holds a JSON object shaped {key: {"count": n, "last": cmd+idx}}. A key with
	 * no entry counts as 0.
	 */
	static public int getNotificationCount(Context context, String key)
	{
		String info = PrefUtil.getStrValue(context, "NotificationCountData", "{}");
		JSONObject jInfo = JSONUtil.parseJSONString(info);
		
		JSONObject j = JSONUtil.getJsonObject(jInfo, key);
		return j != null ? JSONUtil.getJsonInt(j, "count", 0) : 0;
	}

	/**
	 * With null cmd and idx, Java string concatenation stores "last" as "nullnull".
	 */
	static public void setNotificationCount(Context context, String key, int count) {setNotificationCount(context, key, null, null, count);}
	static public void setNotificationCount(Context context, String key, String cmd, String idx, int count)
	{
		String info = PrefUtil.getStrValue(context, "NotificationCountData", "{}");
		JSONObject jInfo = JSONUtil.parseJSONString(info);
		
		JSONObject j = JSONUtil.getJsonObject(jInfo, key);
		j = JSONUtil.putInt(j, "count", count);
		j = JSONUtil.putString(j, "last", cmd + idx); // -> notification delete 여부 판정위해 사용.
	
		jInfo = JSONUtil.putJsonObject(jInfo, key, j);
		Logger.writeLog("NotificationCountData : " + jInfo.toString());
		PrefUtil.setStrValue(context, "NotificationCountData", jInfo.toString());
	}
	
	static public void removeNotificationCount(Context context, String key) {removeNotificationCount(context, key, null, null);}	
	/**
	 * With cmd and idx given, the entry is dropped only when its "last" equals cmd + idx, that is,
	 * only when the caller names the most recent push for that key. Without them, the entry is
	 * dropped in every case. Nothing is written when the key has no entry.
	 */
	static public void removeNotificationCount(Context context, String key, String cmd, String idx)
	{
		String info = PrefUtil.getStrValue(context, "NotificationCountData", "{}");
		JSONObject jInfo = JSONUtil.parseJSONString(info);
		
		JSONObject j = JSONUtil.getJsonObject(jInfo, key);
		if (j != null)
		{
			if (cmd != null && idx != null)
			{
				String lastValue = JSONUtil.getJsonString(j, "last", "");
				if (lastValue.equals(cmd + idx))
					jInfo = JSONUtil.putJsonObject(jInfo, key, null);
			}
			else 
			{
				jInfo = JSONUtil.putJsonObject(jInfo, key, null);
			}
			Logger.writeLog("NotificationCountData : " + jInfo.toString());
			PrefUtil.setStrValue(context, "NotificationCountData", jInfo.toString());
		}
	}
	
	
	static public void removeNotification(Context context, String key) {removeNotification(context, key, false);}
	static public void removeNotification(Context context, String key, boolean isRemoveCount) {removeNotification(context, key, null, null, isRemoveCount);}
	static public void removeNotification(Context context, String key, String cmd, String idx) {removeNotification(context, key, cmd, idx, false);}	
	/**
	 * With cmd and idx, the tag is rebuilt as cmd + idx. Otherwise it is the tag that notification
	 * saved, or "" when none was saved. The id key.hashCode() matches the one used by notify.
	 */
	static public void removeNotification(Context context, String key, String cmd, String idx, boolean isRemoveCount)
	{
		String tag = (cmd != null && idx != null) ? cmd + idx : PrefUtil.getStrValue(context, key + "_TAG", "");
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, key.hashCode());

		if (isRemoveCount)
			removeNotificationCount(context, key, cmd, idx);
	}
	
	
	private boolean checkPlayServices(Context context)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return resultCode == ConnectionResult.SUCCESS;
	}
	
	
	/**
	 * Returns the centred square whose side is the shorter dimension. Example: for 400x300, x
	 * starts at 200 - 150 = 50 and the crop is 300x300.
	 */
	public static Bitmap getCropBitmap(Bitmap bitmap)
	{
		if (bitmap.getWidth() >= bitmap.getHeight())
		{
			return Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2, 0, bitmap.getHeight(), bitmap.getHeight());
		}
		else
		{
			return Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth());
		}
	}
	
	/**
	 * Maps screen density to a large-icon size in pixels: 640 dpi and up gives 192, 480 and up
	 * gives 144, 320 and up gives 96, 240 and up gives 72, and anything lower gives 48.
	 */
	public static int getNotificationImageSize(Context context)
	{
		int widthResizeSize = context.getResources().getDisplayMetrics().densityDpi;
		if (widthResizeSize >= 640)			// drawable-xxxhdpi : 640 dpi
			widthResizeSize = 96 * 2;	
		else if (widthResizeSize >= 480) 	//drawable-xxhdpi : 480 dpi
			widthResizeSize = 96 + 48;
		else if (widthResizeSize >= 320) 	// drawable-xhdpi : 320 dpi
			widthResizeSize = 96;
		else if (widthResizeSize >= 240) 	// drawable-hdpi : 240 dpi
			widthResizeSize = 72;
		else if (widthResizeSize >= 160)	// drawable-mdpi : 160 dpi
			widthResizeSize = 48;
		else 								// drawable-ldpi : 120 dpi
			widthResizeSize = 48;
        
		return widthResizeSize;
	}
	
	/**
	 * Scales so the shorter side equals reMeasureSize and keeps the aspect ratio. Example: 300x200
	 * at 96 becomes 300*96/200 = 144 by 96. After getCropBitmap the input is square, so both sides
	 * come out as reMeasureSize.
	 */
	public static Bitmap getNotificationResizeBitmap(Bitmap bitmap, int reMeasureSize)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int widthResize = reMeasureSize;
		int heightResize = reMeasureSize;
		
		if (height < width)
		{
			widthResize = width * reMeasureSize / height;
		}
		
		if (height > width)
		{
			heightResize = height * reMeasureSize / width;
		}

		return Bitmap.createScaledBitmap(bitmap, widthResize, heightResize, true);
	}
	
	
	
	/**
	 * Draws a filled circle, with radius half the shorter side, into a transparent square. SRC_IN
	 * then keeps bitmap pixels only where the circle is, so only the circle's opacity matters, not
	 * its colour. A 96x96 input gives r = 48.
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap)
	{
		Bitmap output;

		if (bitmap.getWidth() > bitmap.getHeight()) {
			output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
		} else {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(),
					Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		// The rectangle spans the whole source. For a non-square source, anything past the square
		// output is clipped.
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		float r = 0;

		if (bitmap.getWidth() > bitmap.getHeight()) {
			r = bitmap.getHeight() / 2;
		} else {
			r = bitmap.getWidth() / 2;
		}

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(r, r, r, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	} 	
}
