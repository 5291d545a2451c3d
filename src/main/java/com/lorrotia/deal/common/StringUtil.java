/*
 * Static, stateless text helpers: null-safe empty checks, lenient number parsing that falls back
 * to 0, and dates in the /Date(...)/ JSON form. They also build a countdown text with HTML font
 * tags and a byte-width length. The input checks all go through matches, so a null input is always
 * false there.
 */
package com.lorrotia.deal.common;

import android.graphics.Paint;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the screens: empty checks, money and date forms, and the input checks.
 */
public class StringUtil {
	// The JSON date form of .NET data contracts: /Date(milliseconds[+-]hhmm)/
	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{2})?(\\d{2})?\\)/");

	/** Null, empty or white space only. */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** A money amount as "￥ 12.50"; text that is no number is shown as 0. */
	public static String formatMoney(Object amount) {
		double value = 0;
		try {
			// A null amount throws inside the try and, like unparsable text, leaves value at 0.
			value = amount instanceof Number ? ((Number) amount).doubleValue() : Double.parseDouble(amount.toString().trim());
		} catch (Exception e) {
		}
		return "￥ " + new DecimalFormat("0.00").format(value);
	}

	/** A whole number from a number or its text ("3" and "3.0" give 3); anything else gives 0. */
	public static int formatInt(Object number) {
		try {
			// The cast drops the fraction toward zero ("3.9" gives 3, "-3.9" gives -3) and clamps
			// a double beyond the int range to its bounds; a Number goes through intValue instead.
			return number instanceof Number ? ((Number) number).intValue() : (int) Double.parseDouble(number.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static void SetStrikeText(TextView view, String text) {
		view.setText(text);
		// OR-ing the flag keeps the paint's other flags set.
		view.getPaint().setFlags(view.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/** The milliseconds of a JSON date, 0 when the text is no such date. */
	public static long GetDateNumberFromJsonDate(String jsonDate) {
		Matcher matcher = jsonDate == null ? null : JSON_DATE.matcher(jsonDate);
		// find looks anywhere in the text, so the date may sit among other characters; group 1 is
		// the signed millisecond count.
		return matcher != null && matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
	}

	/** A JSON date in the pattern, at the time zone it names; "" when the text is no such date. */
	public static String GetFormatDateStringFromJsonDate(String jsonDate, String pattern) {
		Matcher matcher = jsonDate == null ? null : JSON_DATE.matcher(jsonDate);
		if (matcher == null || !matcher.find()) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (matcher.group(2) != null) {
			// "/Date(0+0530)/" gives groups "0", "+05" and "30", so the zone is "GMT+05:30". With
			// no offset in the text, the formatter keeps the device's default zone.
			format.setTimeZone(TimeZone.getTimeZone("GMT" + matcher.group(2) + ":" + (matcher.group(3) == null ? "00" : matcher.group(3))));
		}
		return format.format(new Date(Long.parseLong(matcher.group(1))));
	}

	/**
	 * The time left as days, hours and minutes, or null once under a minute remains (finished).
	 */
	public static String GetRemainDateStringFromMill(long milliSeconds) {
		// Integer division drops parts of a second; any value under 60 seconds, negative ones
		// included, counts as finished.
		long remainseconds = milliSeconds / 1000;
		if (remainseconds <= 59) {
			return null;
		}
		// 90061000 ms is 90061 s. That gives days 90061 / 86400 = 1, hours 3661 / 3600 = 1 and
		// minutes 61 / 60 = 1.
		long days = remainseconds / (24 * 3600);
		long hours = remainseconds % (24 * 3600) / 3600;
		long minutes = remainseconds % 3600 / 60;
		return "<font color='#f06800'>" + days + "</font>天<font color='#f06800'>" + hours
				+ "</font>小时<font color='#f06800'>" + minutes + "</font>分";
	}

	/** The length with each character outside ASCII counted twice, as it takes two bytes in GBK. */
	public static int GetLength(String text) {
		int length = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			// "ab中" gives 1 + 1 + 2 = 4; a character outside the BMP is two chars and so counts 4.
			length += text.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	private static boolean matches(String regex, String text) {
		// String.matches needs the whole text to match, so the patterns need no anchors.
		return text != null && text.matches(regex);
	}

	/** Eleven digits starting with 1. */
	public static boolean isCellPhoneNumber(String text) {
		return matches("1\\d{10}", text);
	}

	public static boolean isEmail(String text) {
		return matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", text);
	}

	/** Digits only, of any length (a 13-digit barcode passes). */
	public static boolean isInteger(String text) {
		return matches("\\d+", text);
	}

	/** A cell phone number, or a fixed line with optional area code and extension. */
	public static boolean isTelePhoneNumber(String text) {
		return isCellPhoneNumber(text) || matches("(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?", text);
	}

	/** 4 to 20 letters, digits, underscores or Chinese characters, starting with no digit. */
	public static boolean isValidateUserName(String text) {
		return matches("[A-Za-z_\\u4e00-\\u9fa5][A-Za-z0-9_\\u4e00-\\u9fa5]{3,19}", text);
	}
}
