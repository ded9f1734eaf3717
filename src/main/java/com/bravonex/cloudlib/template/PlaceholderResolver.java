/*
 * Expands ${TEXT_name} placeholders into the current date, time or weekday, string resources or
 * fixed values, and swaps ${PIC_WEATHER} for a file name. resolveText scans the text with a
 * pattern compiled on first use and asks resolveValue for each name it finds. resolveWeatherIcon
 * works by plain string replacement.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;
import android.text.format.DateFormat;

import com.bravonex.cloudlib.R;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceholderResolver
{
	private Pattern placeholderPattern;

	public String resolveText(Context context, String input)
	{
		if (input == null) {
			return input;
		}

		// The pattern is compiled on first use and kept on the instance. Its non-greedy group
		// stops at the first closing brace, so "${TEXT_DATE} ${TEXT_TIME}" gives two matches, not
		// one.
		if (placeholderPattern == null) {
			placeholderPattern = Pattern.compile("\\$\\{TEXT_(.*?)\\}");
		}
		Matcher m = placeholderPattern.matcher(input);
		int lastEnd = 0;
		boolean valueMissing = true;
		StringBuilder sb = new StringBuilder(input.length());
		while (m.find()) {
			if (m.groupCount() < 1) {
				continue;
			}
			CharSequence symbolValue = resolveValue(context, m.group(1));
			// resolveValue returns null for an unknown name, and the placeholder is then replaced
			// by nothing, so "a${TEXT_X}b" becomes "ab".
			if (symbolValue == null) {
				symbolValue = "";
			}
			sb.append(input, lastEnd, m.start()).append(symbolValue);
			lastEnd = m.end();
			valueMissing = false;
		}

		// When nothing matched, the same input object is returned untouched.
		if (valueMissing) {
			return input;
		}

		if (lastEnd < input.length()) {
			sb.append(input, lastEnd, input.length());
		}

		return sb.toString();
	}

	public String resolveWeatherIcon(String input)
	{
		// Null input, or text without the placeholder, is returned as is; otherwise every
		// occurrence becomes sunny.png.
		if (input == null || input.indexOf("${PIC_WEATHER}") < 0) {
			return input;
		}

		String path = input.replace("${PIC_WEATHER}", "sunny.png");
		do {
			if ("sunny.png".equals("sunny.png")) {
				break;
			}

			File handle = new File(path);
			if (!handle.exists()) {
				path = input.replace("${PIC_WEATHER}", "sunny.png");
			}
		} while (false);

		return path;
	}

	private static CharSequence resolveValue(Context context, String symbol)
	{
		CharSequence val = null;
		if ("DATE".equals(symbol)) {
			// DATE and TIME follow the device's locale and 12/24-hour setting through the Context,
			// and WEEK gives the full weekday name. Any name not listed below returns null.
			java.text.DateFormat df = DateFormat.getDateFormat(context);

			val = df.format(new Date());
		} else if ("TIME".equals(symbol)) {
			java.text.DateFormat df = DateFormat.getTimeFormat(context);

			val = df.format(new Date());
		} else if ("WEEK".equals(symbol)) {
			val = DateFormat.format("EEEE", new Date());
		} else if ("CITY".equals(symbol)) {
			return context.getString(R.string.photo_ytic_etalpmet_duolc);
		} else if ("PROVINCE".equals(symbol)) {
			return context.getString(R.string.photo_ecnivorp_etalpmet_duolc);
		} else if ("COUNTRY".equals(symbol)) {
			return context.getString(R.string.photo_yrtnuoc_etalpmet_duolc);
		} else if ("TEMP".equals(symbol)) {
			return " 25";
		} else if ("AQI".equals(symbol)) {
			return "25";
		} else if ("WEATHER".equals(symbol)) {
			return "SUNNY";
		}

		return val;
	}
}
