/*
 * Checks how ServerConfig.init turns conf/server.xml into settings: plain values, a version with
 * its dots turned into underscores, errors for an empty home or broken XML, and external addresses
 * derived from internal ones.
 */
package com.callavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.DocumentException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.callavel.exception.CommonException;

/**
 * ServerConfig's state is static: each test sets what it reads, and no test sets report-server.
 */
public class ServerConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a new home folder holding conf/server.xml, wraps the given elements in a config root
	 * written as UTF-8, and returns the home path for init.
	 */
	private String home(String servers) throws IOException {
		File home = tmp.newFolder();
		File conf = new File(home, "conf");
		conf.mkdir();
		Files.write(new File(conf, "server.xml").toPath(), ("<config>" + servers + "</config>").getBytes(StandardCharsets.UTF_8));
		return home.getPath();
	}

	@Test
	public void initReadsServerXmlAndAnAbsentFileChangesNothing() throws IOException {
		ServerConfig.init(home("<business-server>http://localhost:8080/biz</business-server>"
				+ "<default-user><name>admin</name><password>secret</password></default-user>"
				+ "<version>5.3.1</version><distributed>True</distributed>"));
		assertEquals("http://localhost:8080/biz", ServerConfig.getBusinessServer());
		assertEquals("admin", ServerConfig.getUsername());
		assertEquals("secret", ServerConfig.getPassword());
		// The dots of the version become underscores, and True with a capital T still counts as
		// distributed.
		assertEquals("5_3_1", ServerConfig.getVersion());
		assertTrue(ServerConfig.isDistributed());

		// A fresh folder has no conf/server.xml, so init keeps the values from the previous call,
		// as the two checks below expect.
		ServerConfig.init(tmp.newFolder().getPath());
		assertEquals("http://localhost:8080/biz", ServerConfig.getBusinessServer());
		assertEquals("5_3_1", ServerConfig.getVersion());
	}

	@Test
	public void initRejectsAnEmptyHomeAndMalformedXml() throws IOException {
		// An empty home is rejected with the empty-path text before any file is read.
		CommonException empty = assertThrows(CommonException.class, () -> ServerConfig.init(""));
		assertEquals("路径为空", empty.getMessage());

		// An unclosed version element makes the XML malformed; the exception names the file and
		// keeps dom4j's DocumentException as its cause.
		String home = home("<version>");
		CommonException malformed = assertThrows(CommonException.class, () -> ServerConfig.init(home));
		assertEquals("文件" + home + "/conf/server.xml读取失败", malformed.getMessage());
		assertTrue(malformed.getCause() instanceof DocumentException);
	}

	@Test
	public void updateVersionReadsTheFirstVersionOnly() throws IOException {
		String home = home("<version>1.0</version><version>2.0</version>");
		ServerConfig.init(home);
		// With two version elements, init ends on the second value while updateVersion rereads the
		// file and takes the first, so the order of these calls decides what getVersion returns.
		assertEquals("2_0", ServerConfig.getVersion());
		ServerConfig.updateVersion(home);
		assertEquals("1_0", ServerConfig.getVersion());
	}

	@Test
	public void externalServerIsOverriddenOrDerivedFromTheExternalAddress() throws IOException {
		ServerConfig.init(home("<external-address>https://localhost:9443</external-address>"
				+ "<business-server>http://127.0.0.1:8080/biz/app</business-server>"
				+ "<mqtt-server>tcp://127.0.0.1:1883</mqtt-server>"
				+ "<doc-server>http://127.0.0.1:8081/doc</doc-server>"
				+ "<push-server>http://127.0.0.1:8083</push-server>"
				+ "<externaldoc-server>https://localhost:9444/files</externaldoc-server>"));
		// The business server takes its scheme, host and port from the external address and keeps
		// its own path, /biz/app.
		assertEquals("https://localhost:9443/biz/app", ServerConfig.getExternalServer(ServerConfig.BUSINESS_SERVER));
		// For MQTT only the host is swapped; the tcp scheme and port 1883 stay.
		assertEquals("tcp://localhost:1883", ServerConfig.getExternalServer(ServerConfig.MQTT_SERVER));
		// An externaldoc-server element is returned as given instead of a derived address.
		assertEquals("https://localhost:9444/files", ServerConfig.getExternalServer(ServerConfig.DOC_SERVER));
		// The push server becomes the external address itself, dropping its own scheme and port.
		assertEquals("https://localhost:9443", ServerConfig.getExternalServer(ServerConfig.PUSH_SERVER));
		// No report-server element is set, so the lookup gives null.
		assertNull(ServerConfig.getExternalServer(ServerConfig.REPORT_SERVER));
	}
}
