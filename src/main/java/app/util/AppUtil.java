/*
 * Small app helpers: reading the installed version name, opening an email composer through a
 * chooser, and AES-CBC encryption and decryption of byte arrays with PKCS5 padding. encryptAES and
 * decryptAES build their IV the same way, so data from one is read back only by the other with the
 * same key. Failures come back as return values (a fallback string, false or null) rather than
 * exceptions.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {

	public static String getAppVersion(Context context) {
	
		// Returned unchanged when the package lookup throws.
		String version = "1.0.0";
		
		try {
			PackageManager  manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}		
		return version;
	}
	
	/**
	 * Returns true once the chooser has started, which does not mean a message was sent. Returns
	 * false only when no activity can handle the chooser, after showing a short toast.
	 */
	public static boolean sendEmail(Context context, String emailId, String title, String messageBody) {
		boolean result = true;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId}); 
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, messageBody);
		try {
			context.startActivity(Intent.createChooser(intent, "이메일 보내기"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "이메일 클라이언트가 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
			result = false;
		}		
		return result;
	}
	
	public static byte[] encryptAES(byte[] key, byte[] input) {
		byte[] result = null;
		
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV length equals the cipher block size, 16 bytes for AES; decryptAES derives it
			// the same way.
			int ivLength = cipher.getBlockSize();
			
			// The key must be 16, 24 or 32 bytes. Any other length makes init throw, and the catch
			// below turns that into a null result.
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[ivLength]));
		
			// PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes of output
			// and a 16-byte input also gives 32.
			result = cipher.doFinal(input);

			byte[] test = AppUtil.decryptAES(key, result);
			
			int same = 0;
			for (same = 0; same < input.length; ++same) {
				if (input[same] != test[same]) break;
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	public static byte[] decryptAES(byte[] key, byte[] input) {
		byte[] result = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		
			// Throws on a wrong key or damaged input, such as bad padding, which leaves result
			// null.
			result = cipher.doFinal(input);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
}
