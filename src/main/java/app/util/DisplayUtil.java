/*
 * Converts between dp and pixels using the display density, checks whether the configured language
 * is Korean, and reads the default display size.
 */
package app.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class DisplayUtil {
	
	public static int PixelFromDP(Context context, float dip) {
		float scale= context.getResources().getDisplayMetrics().density;
		
		// The cast truncates, so 1.5 dp at density 1.5 gives 2.25 and becomes 2 pixels.
		return (int) ((dip * scale));
	}
	
	public static float DPFromPixel(Context context, int pixel) {
		return (float) pixel / context.getResources().getDisplayMetrics().density;
	}
 
    public static boolean isKorean(Context context) {
    	Locale lang = context.getResources().getConfiguration().locale;
    	String language = lang.getLanguage();
    	// The string form of Locale.KOREAN is the bare language code, so this matches a Korean
    	// locale whatever its country.
    	String korString = Locale.KOREAN.toString();
    	
    	if (korString.equals(language)) 
    		return true;
    	else
    		return false;
    }

    @SuppressWarnings("deprecation")
	public static int getDisplayWidth(Context context) {
    	// Reads the size from the default display through the deprecated getWidth and getHeight
    	// calls.
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public static int getDisplayHeight(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}
}
