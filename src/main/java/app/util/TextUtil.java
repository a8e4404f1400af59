/*
 * Small string helpers: whole-entry search in comma-separated lists, thousands grouping of numbers
 * and its reverse, and regex shape checks for emails and usernames.
 */
package app.util;

import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    /**
     * A hit counts only when a comma or the string edge sits on both sides; otherwise the search
     * resumes past it. For "ab,b" and "b", the hit at 1 fails the left check, and the retry finds
     * index 3, which passes.
     */
    public static boolean containsString(String strList, String item, int iStartIndex){
        int iItemIndex = strList.indexOf(item, iStartIndex);
        if(iItemIndex == -1)
            return false;
        int iStrListLength = strList.length();
        int iItemLastIndex = iItemIndex + item.length();
        //문자렬이 어디에 놓일가를 검증한다.
        if(iItemLastIndex<iStrListLength && strList.charAt(iItemLastIndex) != ',')
            return containsString(strList, item, iItemLastIndex+1);
        else if(iItemIndex>0 && strList.charAt(iItemIndex-1)!=',')
            return containsString(strList, item, iItemLastIndex+1);
        else
            return true;
    }

    public static boolean isEmpty(String value) {
        return value==null || value.length()==0;
    }
    /**
     * Peels off groups of three from the right, zero-padding all but the leading one: 1234567
     * gives 567, then 234, then a leading 1, so "1,234,567"; the sign goes on the leading group.
     */
    public static String getCommaNumber(long value) {
        boolean isMinus = value < 0;
        if(isMinus)
            value = -value;
        long firstV = value%1000;
        value = value/1000;
        String result = "";
        while(value>0){
            result = String.format(Locale.getDefault(),",%03d", firstV) + result;
            firstV = value%1000;
            value = value/1000;
        }
        if(isMinus)
            result = "-" + firstV + result;
        else
            result = firstV + result;
        return result;
    }

    public static String getCommaNumber(String value) {
        return getCommaNumber(Integer.parseInt(value));
    }

    public static int getEditTextCommaNumber(EditText edit, int defaultValue) {
        String value = edit.getText().toString();
        return getStringCommaNumber(value, defaultValue);
    }

    /**
     * Commas are stripped first, so "1,234" parses to 1234; text that is still not an int returns
     * defaultValue.
     */
    public static int getStringCommaNumber(String value, int defaultValue) {
        value = value.replace(",", "");
        int result = defaultValue;
        try {
            result = Integer.valueOf(value);
        } catch (Throwable e) {
        }
        return result;
    }

    //메일주소검증함수
    public static boolean isEmail(String email){
        Pattern pattern = Pattern.compile("^[_a-zA-Z0-9_.+\\-\\.]+@[\\.a-zA-Z0-9-]+\\." + "[a-zA-Z]+$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isUsername(String strUsername)
    {
        Pattern pattern = Pattern.compile("^(?:[a-zA-Z0-9]|([._])(?!\\1)){3,30}$");
        Matcher matcher = pattern.matcher(strUsername);
        return matcher.matches();
    }

}
