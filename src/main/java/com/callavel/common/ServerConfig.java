/*
 * Reads <home>/conf/server.xml with dom4j into static state that the getters then return. That
 * state holds the default user's name and password, a version with dots replaced by underscores, a
 * distributed flag, and every other top-level element stored by name as a server address. init has
 * to run before the getters return configured values, and a missing file leaves the state
 * untouched. getExternalServer builds an externally reachable address from these entries.
 */
package com.callavel.common;

import com.callavel.exception.CommonException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServerConfig {
	public static final String UI_SERVER = "ui-server";
	public static final String BUSINESS_SERVER = "business-server";
	public static final String DOC_SERVER = "doc-server";
	public static final String REPORT_SERVER = "report-server";
	public static final String PUSH_SERVER = "push-server";
	public static final String LICENSE_SERVER = "license-server";
	public static final String AUTH_SERVER = "auth-server";
	public static final String MQTT_SERVER = "mqtt-server";
	public static final String EXTERNAL_ADDRESS = "external-address";

	public static final String EXTERNAL_PREFIX = "external";

	public static final String DEFAULT_USER = "default-user";
	public static final String USER_NAME = "name";
	public static final String USER_PASSWORD = "password";
	public static final String VERSION = "version";
	public static final String DISTRIBUTED = "distributed";

	private static String username = "";
	private static String password = "";
	private static String version = "";
	private static boolean distributed = false;

	/**
	 * Entries are keyed by element name, and a later init overwrites matching keys but never
	 * removes older ones.
	 */
	private static final Map<String, String> servers = new HashMap<String, String>();

	@SuppressWarnings("unchecked")
	public synchronized static void init(String filePath) {
		if (SystemUtils.isEmptyString(filePath))
			throw CommonException.create("CALLAVEL050016");
		String home = filePath + "/conf/server.xml";
		File file = new File(home);
		if (!file.exists() || file.isDirectory())
			return;
		try {
			SAXReader reader = new SAXReader();
			// Turning off both entity features stops the parser from resolving entity references
			// to outside resources.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(file);
			Element root = document.getRootElement();
			// Only direct children of the root are read, and nested elements count only under
			// default-user.
			for (Iterator<Element> it = root.elements().iterator(); it.hasNext();) {
				Element elem = it.next();
				if (elem == null)
					continue;
				if (elem.getName().equals(DEFAULT_USER)) {
					username = elem.elementTextTrim(USER_NAME);
					password = elem.elementTextTrim(USER_PASSWORD);
				} else if (elem.getName().equals(VERSION)) {
					version = elem.getTextTrim();
					// For example, "2.1.0" is stored as "2_1_0".
					if (SystemUtils.isNotEmptyString(version))
						version = version.replaceAll("\\.", "_");
				} else if (elem.getName().equals(DISTRIBUTED)) {
					// Any text other than "true", in any letter case, gives false.
					distributed = elem.getTextTrim().equalsIgnoreCase("true");
				} else {
					servers.put(elem.getName(), elem.getTextTrim());
				}
			}
		} catch (Exception e) {
			// Any parse failure is rethrown with the file path as a message argument.
			throw CommonException.create(e, "CALLAVEL050007", home);
		}
	}

	public static boolean isDistributed() {
		return distributed;
	}

	/**
	 * This re-reads only the version element, and if that element is absent the previous version
	 * is kept.
	 */
	public static void updateVersion(String filePath) {
		if (SystemUtils.isEmptyString(filePath))
			throw CommonException.create("CALLAVEL050016");
		String home = filePath + "/conf/server.xml";
		File file = new File(home);
		if (!file.exists() || file.isDirectory())
			return;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(file);
			Element root = document.getRootElement();
			Element element = root.element(VERSION);
			if (element != null) {
				version = element.getTextTrim();
				if (SystemUtils.isNotEmptyString(version))
					version = version.replaceAll("\\.", "_");
			}
		} catch (Exception e) {
			throw CommonException.create(e, "CALLAVEL050007", home);
		}
	}

	public static String getVersion() {
		return version;
	}


	public static String getUIServer() {
		return getServer(UI_SERVER);
	}

	public static String getBusinessServer() {
		return getServer(BUSINESS_SERVER);
	}

	public static String getDocServer() {
		return getServer(DOC_SERVER);
	}

	public static String getReportServer() {
		return getServer(REPORT_SERVER);
	}

	public static String getPushServer() {
		return getServer(PUSH_SERVER);
	}

	public static String getLicenseServer() {
		return getServer(LICENSE_SERVER);
	}

	public static String getAuthServer() {
		return getServer(AUTH_SERVER);
	}

	public static String getMqttServer() {
		return getServer(MQTT_SERVER);
	}

	public static String getExternalAddress() {
		return getServer(EXTERNAL_ADDRESS);
	}

	public static String getServer(String key) {
		String result = servers.get(key);
		// An unknown key gives "" rather than null, so callers can test it with isEmptyString.
		if (result == null)
			result =  "";
		return result;
	}

	public static String getExternalServer(String key) {
		// An explicit override is looked up first, with the prefix joined directly to the key, so
		// "mqtt-server" is looked up as "externalmqtt-server".
		String server = getServer(EXTERNAL_PREFIX + key);
		if (SystemUtils.isNotEmptyString(server)) {
			return server;
		}

		String absolute = getServer(key);
		String external = getExternalAddress();
		// Without both an internal address and an external-address entry, no external form can be
		// derived, so null is returned.
		if (SystemUtils.isEmptyString(absolute) || SystemUtils.isEmptyString(external)) {
			return null;
		}

		if (key.equals(MQTT_SERVER)) {
			// mqtt服务由:/协议/地址/端口 切换到 external-address的地址或ip + 包的端口
			String protocol = absolute.substring(0, absolute.indexOf(":"));
			String port = absolute.substring(absolute.lastIndexOf(":") + 1);
			String address = external.substring(external.indexOf("://") + 3);
			if (address.contains(":"))
				address = address.substring(0, address.indexOf(":"));
			if (address.contains("/"))
				address = address.substring(0, address.indexOf("/"));
			return protocol + "://" + address + ":" + port;
		} else if (key.equals(EXTERNAL_ADDRESS)) {
			return external;
		} else {
			String path = pathOf(absolute);
			return external + path;
		}
	}

	private static String pathOf(String url) {
		// Everything from the first slash after the host is kept, including any query string.
		String result = url.substring(url.indexOf("://") + 3);
		// Without a slash after the host the path is empty.
		result = result.contains("/") ? result.substring(result.indexOf("/")) : "";
		return result;
	}

	public static String getUsername() {
		return username;
	}

	public static String getPassword() {
		return password;
	}
}
