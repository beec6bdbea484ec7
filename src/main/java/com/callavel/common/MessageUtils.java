/*
 * Looks up localized text in a resource bundle named after a given class. The locale comes from a
 * per-thread language string that setLanguage stores and removeLanguage clears, and it falls back
 * to Locale.CHINA when the string is null or empty. A failed lookup yields an empty string instead
 * of an exception. The formatting variants pass the text to MessageFormat.format through
 * reflection and return the unformatted text if that call fails.
 */
package com.callavel.common;

import com.callavel.message.CommonMessages;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtils {
	
	/**
	 * 原因失败结尾标识
	 */
	public static final String REASON_END = "_R";
	
	private static String reasonKey(String messageKey) {
		// A null key stays null, so the later getString call throws, and getMessage turns that
		// into an empty string.
		return messageKey != null ? messageKey + REASON_END : null;
	}

	private static final Locale DEFAULT_LOCALE = Locale.CHINA;
	/**
	 * Each thread sees only its own value, so callers set the language before a lookup and clear
	 * it afterwards, or a pooled thread keeps it for the next request.
	 */
	private static ThreadLocal<String> languageHolder = new ThreadLocal<String>();

	public static String getUnknow() {
		return MessageUtils.getMessage(CommonMessages.class, "CALLAVEL050001");
	}

	/**
	 * 使用线程变量隔离客户端的语言。
	 */
	public static String getLanguage() {
		// This returns null on a thread that has never set a language, and resolveLocale then maps
		// null to the default locale.
		if (languageHolder != null)
			return languageHolder.get();
		else
			return DEFAULT_LOCALE.getLanguage();
	}

	public static void setLanguage(String language) {
		if (languageHolder != null)
			languageHolder.set(language);
	}

	public static void removeLanguage() {
		// This stores null instead of removing the entry, which has the same effect: the next
		// lookup uses the default locale.
		if (languageHolder != null)
			languageHolder.set(null);
	}

	public static String getMessage(Class<?> clazz, String key) {
		try {
			// 解析语言
			Locale locale = resolveLocale(getLanguage());
			// The bundle base name is the class's fully qualified name, loaded through that
			// class's own loader.
			return ResourceBundle.getBundle(clazz.getName(), locale, clazz.getClassLoader()).getString(key);
		} catch (Exception e) {
			// A missing bundle, a missing key or a null key all end here and give "".
			return "";
		}

	}

	/**
	 * 获取失败原因消息
	 */
	public static String getReason(Class<?> clazz, String messageKey) {
		String result = getMessage(clazz, reasonKey(messageKey));
		if (result == null || result.equals("")) {
			result = "";
		}
		return result;
	}

	/**
	 * 使用java.text.MessageFormat格式化arguments后的错误消息。
	 */
	public static String getMessage(Class<?> clazz, String key, Object... arguments) {
		String result = getMessage(clazz, key);
		// With no arguments the raw text is returned as is, so MessageFormat quote escapes such as
		// '' are not collapsed.
		if (arguments.length > 0) {
			try {
				Class<?> mfClazz = MessageFormat.class;
				// format is static, so the first argument to invoke is ignored, and a bad pattern
				// arrives wrapped in InvocationTargetException.
				Object str = mfClazz.getMethod("format", String.class, Object[].class).invoke(mfClazz, result, arguments);
				return (String) str;
			} catch (SecurityException e) {
				return result;
			} catch (NoSuchMethodException e) {
				return result;
			} catch (IllegalArgumentException e) {
				return result;
			} catch (IllegalAccessException e) {
				return result;
			} catch (InvocationTargetException e) {
				return result;
			}

		} else
			return result;
	}

	/**
	 * 使用java.text.MessageFormat格式化arguments后的错误消息。
	 */
	public static String getMessage2(Class<?> clazz, String key, List<Object> arguments) {
		String result = getMessage(clazz, key);
		if (result != null) {
			try {
				Class<?> mfClazz = MessageFormat.class;
				// Unlike the varargs version, an empty or null list still goes through format, so
				// escapes are always processed.
				if (arguments == null) {
					arguments = new ArrayList<Object>();
				}
				Object str = mfClazz.getMethod("format", String.class, Object[].class).invoke(mfClazz, result, arguments.toArray());
				return (String) str;
			} catch (SecurityException e) {
				return result;
			} catch (NoSuchMethodException e) {
				return result;
			} catch (IllegalArgumentException e) {
				return result;
			} catch (IllegalAccessException e) {
				return result;
			} catch (InvocationTargetException e) {
				return result;
			}

		} else
			return result;
	}

	private static Locale resolveLocale(String strLocale) {
		if (strLocale == null || strLocale.equals(""))
			return DEFAULT_LOCALE;
		else
			return parseLocale(strLocale, "_");
	}

	private static Locale parseLocale(String parseString, String parseSplit) {
		if (parseString == null || parseString.equals(""))
			return DEFAULT_LOCALE;
		String language = "", country = "", variant = "";
		// The text is split on the first two separators, for example "zh_cn_x" gives language
		// "zh", country "cn" and variant "x".
		int index = parseString.indexOf(parseSplit);
		if (index < 0) {
			language = parseString;
		} else {
			language = parseString.substring(0, index);
			index++;
			int index1 = parseString.indexOf(parseSplit, index);
			if (index1 < 0)
				country = parseString.substring(index);
			else {
				country = parseString.substring(index, index1);
				variant = parseString.substring(index1 + 1);
			}
		}
		// 检查语言编码
		if (language.length() == 2)
			language = language.toLowerCase();
		else
			language = "";

		// 检查国家和地区
		if (country.length() == 2)
			country = country.toUpperCase();
		else
			country = "";

		// 检查变量
		if (!(variant.length() > 0 && (language.length() == 2 || country.length() == 2)))
			variant = "";
		else
			variant = variant.toUpperCase();
		return new Locale(language, country, variant);
	}
}
