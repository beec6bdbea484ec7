/*
 * Exercises SystemUtils helpers, one group per test: line-based file reading and the standard-page
 * check, $UI and $model path rewriting, system-property flags, the home directory read from an XML
 * file, message checks, cached MD5 digests, native library copying and code lookup. Several
 * helpers keep static state, such as a cached home, cached digests and copies under the temp
 * folder. So each test sets or restores what it touches and orders its calls around that state.
 */
package com.callavel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.callavel.exception.BaseRuntimeException;
import com.callavel.exception.CommonException;
import com.callavel.message.CommonMessages;

public class SystemUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the content as UTF-8 to a file of that name directly under the temporary root,
	 * replacing any earlier content, and returns the file.
	 */
	private File write(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void filesAreReadAsLinesAndStdHtmlExcludesTheWindowComponent() throws IOException {
		// Lines are joined with a newline after each one, so the CRLF is dropped and a final
		// newline is added: a\r\nb becomes a\nb\n.
		assertEquals("a\nb\n", SystemUtils.readFileToString(write("a.txt", "a\r\nb")));
		File missing = new File(tmp.getRoot(), "missing.txt");
		// A missing file surfaces as a CommonException whose text embeds the file path.
		CommonException e = assertThrows(CommonException.class, () -> SystemUtils.readFileToString(missing));
		assertEquals("文件" + missing + "读取失败", e.getMessage());

		assertTrue(SystemUtils.isStdHtml(write("std.html", "<html></html>").getPath()));
		// A file that uses the window component is not a standard page, and neither is a .txt file
		// holding plain HTML or a path that does not exist.
		assertFalse(SystemUtils.isStdHtml(write("w.html", "<div src=\"$UI/system/components/callavel/window/window\"/>").getPath()));
		assertFalse(SystemUtils.isStdHtml(write("std.txt", "<html></html>").getPath()));
		assertFalse(SystemUtils.isStdHtml(missing.getPath() + ".html"));
	}

	@Test
	public void pathAndUrlRules() {
		// Backslashes become slashes and the leading UI segment is removed, so \UI\a\b gives /a/b;
		// a bare /UI leaves nothing and is rejected with the invalid-path text.
		assertEquals("/a/b", SystemUtils.removeUI("\\UI\\a\\b"));
		CommonException e = assertThrows(CommonException.class, () -> SystemUtils.removeUI("/UI"));
		assertEquals("路径/UI无效", e.getMessage());

		// $UI becomes $model/ followed by the given name wherever it occurs, not only at the
		// start.
		assertEquals("$model/ui2/a", SystemUtils.processUIVar("$UI/a", "ui2"));
		assertEquals("x/ui2/a", SystemUtils.processUIVar("x/$UI/a", "ui2"));
		assertEquals("/a", SystemUtils.removeModelVar("$model/a"));
		assertEquals("$model/a", SystemUtils.addModelVar("/a"));
		// addModelVar adds the $model prefix only to paths starting with a slash, so a relative a
		// comes back unchanged.
		assertEquals("a", SystemUtils.addModelVar("a"));
		assertEquals("lib-dev", SystemUtils.normalizeDevLib("lib", true));
	}

	@Test
	public void environmentFollowsSystemPropertiesInAnyCase() {
		String debug = System.getProperty("debug");
		String coreDev = System.getProperty("coreDev");
		try {
			// Mixed-case TrUe still switches debug on, while yes does not count for coreDev; the
			// earlier values were saved first and are restored in finally.
			System.setProperty("debug", "TrUe");
			System.setProperty("coreDev", "yes");
			assertTrue(SystemUtils.isDebug());
			assertFalse(SystemUtils.isCoreDev());
		} finally {
			restore("debug", debug);
			restore("coreDev", coreDev);
		}
		SystemUtils.setAppHome(tmp.getRoot().getPath());
		assertEquals(tmp.getRoot().getPath(), SystemUtils.currentAppHome());
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	@Test
	public void homeIsComputedOnceFromTheXmlFile() throws IOException {
		File missing = new File(tmp.getRoot(), "missing.xml");
		// The three failures come first because, once getHome succeeds, its result is kept and
		// later calls return it.
		BaseRuntimeException e = assertThrows(BaseRuntimeException.class, () -> SystemUtils.getHome(missing));
		assertEquals("配置文件" + missing + "不存在", e.getMessage());
		File malformed = write("malformed.xml", "<config>");
		e = assertThrows(BaseRuntimeException.class, () -> SystemUtils.getHome(malformed));
		assertEquals("配置文件" + malformed + "读取失败", e.getMessage());
		// Here the XML is valid, but its home element names a directory that does not exist.
		File absent = write("absent.xml", "<config><CALLAVEL_HOME>" + missing + "</CALLAVEL_HOME></config>");
		e = assertThrows(BaseRuntimeException.class, () -> SystemUtils.getHome(absent));
		assertEquals("主目录" + missing + "不存在或无法读取", e.getMessage());

		File home = tmp.newFolder("home");
		// The home path carries surrounding spaces and a sub/.. step; getHome trims and
		// canonicalizes it, and sub is created before the call so that step resolves.
		File xml = write("callavel.xml", "<config><CALLAVEL_HOME> " + home + "/sub/.. </CALLAVEL_HOME></config>");
		new File(home, "sub").mkdir();
		assertEquals(home.getCanonicalPath(), SystemUtils.getHome(xml));
		// Even a missing file now returns the cached home instead of throwing.
		assertEquals(home.getCanonicalPath(), SystemUtils.getHome(missing));
	}

	@Test
	public void checksThrowTheFormattedText() {
		assertTrue(SystemUtils.isEmptyString(""));
		// A single space is not treated as empty by isEmptyString.
		assertFalse(SystemUtils.isEmptyString(" "));
		assertFalse(SystemUtils.isNotEmptyString(" "));
		SystemUtils.check(true, CommonMessages.class, "CALLAVEL050018", "p");
		// With a false condition, check formats the key's text from the given bundle with the
		// extra argument, giving the invalid-path text for p.
		BaseRuntimeException e = assertThrows(BaseRuntimeException.class, () -> SystemUtils.check(false, CommonMessages.class, "CALLAVEL050018", "p"));
		assertEquals("路径p无效", e.getMessage());
		// throwCheckFileError uses the path itself as the message.
		RuntimeException file = assertThrows(RuntimeException.class, () -> SystemUtils.throwCheckFileError("/a/b"));
		assertEquals("/a/b", file.getMessage());
	}

	@Test
	public void fileMd5IsLowercaseHexAndCachedPerFile() throws IOException {
		File file = write("hello.txt", "hello\n");
		assertEquals("b1946ac92492d2347c6235b4d2611184", SystemUtils.getFileMD5String(file));
		// The file is rewritten, yet the lookup by path returns the first digest, so the digest is
		// cached per file rather than recomputed.
		write("hello.txt", "changed\n");
		assertEquals("b1946ac92492d2347c6235b4d2611184", SystemUtils.md5FileString(file.getPath()));
	}

	@Test
	public void normalizeLibKeepsOneFreshCopy() throws IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir points at the temporary root so that normalizeLib's copies land in its
		// dll folder, where they can be counted; finally restores it.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		try {
			File libs = tmp.newFolder("libs");
			byte[] bytes = { 1, 2, 3 };
			Files.write(new File(libs, "libfoo-linux-x64.so").toPath(), bytes);
			// Each call makes a copy under a new name and drops the older one, so after two calls
			// the dll folder holds only the second copy, with the source bytes.
			String first = SystemUtils.normalizeLib(libs.getPath(), "foo");
			String second = SystemUtils.normalizeLib(libs.getPath(), "foo");
			assertFalse(first.equals(second));
			File[] copies = new File(tmp.getRoot(), "dll").listFiles();
			assertEquals(1, copies.length);
			assertEquals(new File(second), copies[0]);
			assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));

			// A library with no matching file raises the load-error text, naming the path that was
			// looked for.
			BaseRuntimeException e = assertThrows(BaseRuntimeException.class, () -> SystemUtils.normalizeLib(libs.getPath(), "none"));
			assertEquals("载入依赖库发生错误：" + libs + "/libnone-linux-x64.so", e.getMessage());
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	public void codeIsReadFromMasterProperties() {
		// The test expects job to give 42 and an unknown name to give null.
		assertEquals("42", SystemUtils.getCode("job"));
		assertNull(SystemUtils.getCode("absent"));
	}
}
