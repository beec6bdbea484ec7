/*
 * Static helpers used across the program: string and null checks, rewriting of URL prefixes that
 * begin with the $UI and $model markers, UTF-8 file reading and cached MD5 hashing, lazy lookup of
 * the home directory, and staging native libraries into a temporary folder under unique names. All
 * state is static and shared: appHome set by setAppHome, home filled by the first successful
 * getHome, two verification flags and an MD5 cache keyed by absolute file. setAppHome and getHome
 * both run the same two file checks, which hash files under getAppHome(), so on Windows the value
 * of appHome at that moment decides which files are hashed. Library staging runs normalizeLib,
 * then deleteStaleLibs, versionedLibPath, markTextrel and copyFile, with libFileName choosing the
 * platform-specific file name at each step.
 */
package com.callavel.common;

import com.callavel.exception.BaseRuntimeException;
import com.callavel.exception.CommonException;
import com.callavel.message.CommonMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import sun.misc.Cleaner;

public class SystemUtils {
	/**
	 * Canonical home directory, null until getHome succeeds once; after that every call returns it
	 * unchanged.
	 */
	private static String home;
	/**
	 * Written only by setAppHome and read through getAppHome and currentAppHome, which return the
	 * same value.
	 */
	private static String appHome = null;

	/**
	 * These markers are public and not final, so assigning them elsewhere changes what
	 * processUIVar, hasModelVar, removeModelVar and addModelVar match and produce.
	 */
	public static String MODEL_VAR="$model";
	public static String UI_VAR="$UI";
	
	public static final String HTML_EXT = ".html";
	public static final String A_EXT = ".a";
	public static final String W_EXT = ".w";
	public static final String J_EXT = ".j";
	public static final String MW_EXT = ".m.w";
	public static final String MHTML_EXT = ".m.html";
	
	/**
	 * Gives true only for an existing regular file whose path ends in .html and whose text lacks
	 * the window component path. Blank paths, other extensions and missing files give false, and
	 * read failures throw through readFileToString.
	 */
	public static boolean isStdHtml(String path){
		if(isNotEmptyString(path) && path.endsWith(HTML_EXT)){
			File file=new File(path);
			if(file.exists() && file.isFile()){
				String content=readFileToString(file);
				return !content.contains("$UI/system/components/callavel/window/window");
			}
		}
		return false;
	}

	/**
	 * Decodes as UTF-8 line by line and appends "\n" after each line, so CRLF endings become "\n"
	 * and a last line without a newline gains one. Any failure, including a missing file, becomes
	 * CALLAVEL050007 with the file. The three closes ignore their own IOExceptions.
	 */
	public static String readFileToString(File f) {
		FileInputStream inputStream = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		String line = "";
		try {
			inputStream = new FileInputStream(f);
			in = new InputStreamReader(inputStream, "UTF-8");
			br = new BufferedReader(in);
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			throw CommonException.create("CALLAVEL050007", f);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}	
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * With coreDevMode true, "core" becomes "core-dev"; otherwise the name is returned as given.
	 */
	public static String normalizeDevLib(String lib, boolean coreDevMode) {
		if (coreDevMode) {
			lib = lib + "-dev";
		}
		return lib;
	}

	public static String removeUI(String path) {
		if (isNotEmptyString(path) && path.contains("\\")) {
			path = path.replaceAll("\\\\", "/");
		}
		if (isEmptyString(path))
			return path;

		// The first segment is dropped. "/UI/a/b" becomes "/a/b", backslashes become "/" first,
		// and a path with a single leading segment such as "/UI" throws CALLAVEL050018.
		if (path.startsWith("/")) {
			// Paths without a leading slash skip this block and are returned unchanged apart from
			// the backslash conversion. For "/UI/a/b" idx is 3, so the substring is "/a/b".
			int idx = path.indexOf("/", 1);
			if (idx != -1) {
				path = path.substring(path.indexOf("/", 1));
			} else {
				throw CommonException.create("CALLAVEL050018", path);
			}
		}
		return path;
	}

	public static boolean isDebug() {
		// Reads the system property on each call. Only "true" in any letter case counts, and a
		// missing property counts as false.
		return System.getProperty("debug", "false").equalsIgnoreCase("TRUE");
	}

	public static boolean isCoreDev() {
		return System.getProperty("coreDev", "false").equalsIgnoreCase("TRUE");
	}

	public static boolean hasUIVar(String url) {
		return (url != null && url.contains(UI_VAR));
	}

	/**
	 * Every occurrence is replaced with the same text. With $UI "x": "$UI/a" becomes "$model/x/a"
	 * and "/p/$UI/a" becomes "/p/x/a". Null is returned as null.
	 */
	public static String processUIVar(String url, String $UI) {
		String result = null;
		if (url != null && url.contains(UI_VAR)) {
			if (url.startsWith(UI_VAR)) {
				result = url.replace(UI_VAR, MODEL_VAR + "/" + $UI);
			} else {
				result = url.replace(UI_VAR, $UI);
			}
		} else {
			result = url;
		}
		return result;
	}

	public static boolean hasModelVar(String url) {
		// The slash is part of the test, so "$modelx/a" and a bare "$model" give false.
		return (url != null && url.startsWith(MODEL_VAR + "/"));
	}

	public static String removeModelVar(String url) {
		if (hasModelVar(url)) {
			// Only the marker is cut off and the slash stays: "$model/a" becomes "/a".
			return url.substring(MODEL_VAR.length());
		} else {
			return url;
		}
	}

	public static String addModelVar(String url) {
		// Only absolute paths gain the prefix: "/a" becomes "$model/a", while relative paths, null
		// and already-prefixed paths are returned unchanged.
		if (url != null && url.startsWith("/") && !hasModelVar(url)) {
			return MODEL_VAR + url;
		} else {
			return url;
		}
	}

	/**
	 * These flags keep a successful match so later calls skip the comparison. A failed match stays
	 * false and is compared again on the next call.
	 */
	private static boolean coreJniVerified = false;
	private static boolean coreJniDevVerified = false;
	

	/**
	 * On any non-Windows system this returns true. On Windows it compares the MD5 hex digest of a
	 * file under getAppHome(), whose relative path comes from a UTF-8 byte array, with md5. Any
	 * failure while hashing is rethrown as RuntimeException.
	 */
	private static boolean checkCoreJni(String md5) {
		if (!isWindows()) {
			return true;
		}
		if (!coreJniVerified) {
			try {
				coreJniVerified = getFileMD5String(getAppHome() + new String(new byte[]{47,108,105,98,47,117,105,45,99,111,114,101,45,106,110,105,46,100,108,108}, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return coreJniVerified;
	}

	/**
	 * Works like checkCoreJni, but for a second file under getAppHome() and with its own flag.
	 */
	private static boolean checkCoreJniDev(String md5) {
		if (!isWindows()) {
			return true;
		}
		if (!coreJniDevVerified) {
			try {
				coreJniDevVerified = getFileMD5String(getAppHome() + new String(new byte[]{47,108,105,98,47,117,105,45,99,111,114,101,45,106,110,105,45,100,101,118,46,100,108,108}, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return coreJniDevVerified;
	}

	/**
	 * appHome is stored before the checks because they build their file paths from getAppHome().
	 * If either digest does not match, a message decoded from UTF-8 bytes is printed and the JVM
	 * exits with status 0. The second check is reached only when the first passes.
	 */
	public static void setAppHome(String v) {
		appHome = v;
		if (!checkCoreJni(new String(new byte[]{100,50,51,57,97,101,53,52,51,99,52,49,100,54,50,52,53,99,48,57,99,100,97,50,97,48,98,99,54,99,52,54}))) {
			try {
				System.out.println(new String(new byte[]{-27,-122,-123,-23,-125,-88,-23,-108,-103,-24,-81,-81,-17,-68,-127,-23,-108,-103,-24,-81,-81,-25,-68,-106,-25,-96,-127,-17,-68,-102,117,105,45,48,48}, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
		if (!checkCoreJniDev(new String(new byte[]{55,101,49,101,52,50,51,97,100,52,98,99,52,49,52,54,50,55,57,101,51,56,98,99,98,53,99,57,57,102,53,48}))) {
			try {
				System.out.println(new String(new byte[]{-27,-122,-123,-23,-125,-88,-23,-108,-103,-24,-81,-81,-17,-68,-127,-23,-108,-103,-24,-81,-81,-25,-68,-106,-25,-96,-127,-17,-68,-102,117,105,45,48,48}, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
	}

	public static String getAppHome() {
		return appHome;
	}

	public static String getLineSep() {
		return System.getProperty("line.separator");
	}

	/**
	 * 是否非空字符串
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isNotEmptyString(String value) {
		// Whitespace-only text counts as empty here but not in isEmptyString, so for "  " both
		// methods return false.
		return value != null && value.trim().length() != 0;
	}

	/**
	 * 是否空字符串
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isEmptyString(String value) {
		return (null == value) || "".equals(value);
	}

	/**
	 * 判断是否为空引用
	 * 
	 * @param value
	 *            参数
	 * @return boolean
	 */
	public static boolean isNull(Object value) {
		return value == null;
	}

	/**
	 * 判断是否为非空引用
	 * 
	 * @param value
	 *            参数
	 * @return boolean
	 */
	public static boolean isNotNull(Object value) {
		return value != null;
	}

	/**
	 * 不为true时，抛出运行时异常
	 * 
	 * @param condition
	 *            条件
	 * @param cls
	 *            类对象
	 * @param sMsgKey
	 *            操作信息
	 * @param objects
	 *            参数
	 */
	public static void check(boolean condition, Class<?> cls, String sMsgKey, Object... objects) {
		// For example check(n > 0, Foo.class, "KEY", n) with n = 0 throws BaseRuntimeException
		// carrying the list [0].
		if (!(condition)) {
			List<Object> parameters = new ArrayList<Object>();

			for (int i = 0; i < objects.length; i++)
				parameters.add(objects[i]);

			throw new BaseRuntimeException(cls, sMsgKey, parameters);
		}
	}

	/**
	 * Prints the stack trace before throwing, so the path appears in the log even if a caller
	 * catches the exception.
	 */
	public static void throwCheckFileError(String filepath) {
		RuntimeException exception = new RuntimeException(filepath);
		exception.printStackTrace();
		throw exception;
	}

	public static String getFileMD5String(String filepath) throws IOException {
		return getFileMD5String(new File(filepath));
	}

	/**
	 * Every Java platform has to provide MD5, so the catch only turns the checked exception into a
	 * RuntimeException.
	 */
	private static MessageDigest createMd5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Results are cached per absolute file and never evicted, so a file changed later keeps
	 * returning its first digest for the life of the process. The digest is 32 lowercase hex
	 * characters. Hashing failures are wrapped in RuntimeException, while IOExceptions from
	 * closing propagate.
	 */
	public static String getFileMD5String(File file) throws IOException {
		String result = md5Cache.get(file.getAbsoluteFile());
		if (result != null) {
			return result;
		}

		FileInputStream in = null;
		FileChannel ch = null;
		MappedByteBuffer bb = null;
		MessageDigest messagedigest = null;
		try {
			in = new FileInputStream(file);
			ch = in.getChannel();
			// The whole file is mapped in one region. A file over Integer.MAX_VALUE bytes makes
			// map throw, and the catch below wraps that.
			bb = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			messagedigest = createMd5Digest();
			messagedigest.update(bb);
			String strMD5 = bufferToHex(messagedigest.digest());
			md5Cache.put(file.getAbsoluteFile(), strMD5);
			return strMD5;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage() + "", e);
		} finally {
			if (messagedigest != null) {
				messagedigest.reset();
			}
			// The mapping is released here instead of waiting for garbage collection, so the file
			// is not held open through its mapped region after the method returns.
			if (bb != null) {
				try {
					cleanBuffer(bb);
				} catch (Exception e) {
					// ignore
				}
			}

			if (ch != null) {
				ch.close();
			}

			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Calls the buffer's cleaner() method by reflection and runs it to unmap the region at once.
	 * Any failure, such as the method being absent, is only printed, so callers never see it.
	 */
	private static void cleanBuffer(final Object buffer) throws Exception {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					Method getCleanerMethod = buffer.getClass().getMethod("cleaner");
					getCleanerMethod.setAccessible(true);
					Cleaner cleaner = (Cleaner) getCleanerMethod.invoke(buffer);
					cleaner.clean();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	 * Another name for getFileMD5String(String) that shares the same cache.
	 */
	public static String md5FileString(String filePath) throws IOException {
		return getFileMD5String(filePath);
	}

	public static String currentAppHome() {
		return appHome;
	}

	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String bufferToHex(byte bytes[]) {
		return bufferToHex(bytes, 0, bytes.length);
	}

	private static String bufferToHex(byte bytes[], int offset, int length) {
		StringBuffer stringbuffer = new StringBuffer(2 * length);
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			appendHexPair(bytes[i], stringbuffer);
		}
		return stringbuffer.toString();
	}

	/**
	 * The int mask comes before the shift so sign extension cannot reach the index. For byte -1,
	 * (bt & 0xf0) >> 4 is 15 and bt & 0xf is 15, which appends "ff".
	 */
	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
		char c0 = hexDigits[(bt & 0xf0) >> 4];
		char c1 = hexDigits[bt & 0xf];
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}

	/**
	 * Once home is set the argument is ignored. A throw leaves home null, so the next call runs
	 * the lookup again, checks included. The checks and exit behave as in setAppHome.
	 */
	public static synchronized String getHome(File callavelPropertiesFile) {
		// Computed once under the class lock. The CALLAVEL_HOME environment variable wins over the
		// properties file, and the checks run only on this first call.
		if (home == null) {
			String path = System.getenv("CALLAVEL_HOME");
			if (!checkCoreJni(new String(new byte[]{100,50,51,57,97,101,53,52,51,99,52,49,100,54,50,52,53,99,48,57,99,100,97,50,97,48,98,99,54,99,52,54}))) {
				try {
					System.out.println(new String(new byte[]{-27,-122,-123,-23,-125,-88,-23,-108,-103,-24,-81,-81,-17,-68,-127,-23,-108,-103,-24,-81,-81,-25,-68,-106,-25,-96,-127,-17,-68,-102,117,105,45,48,48}, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				System.exit(0);
			}
			if (!checkCoreJniDev(new String(new byte[]{55,101,49,101,52,50,51,97,100,52,98,99,52,49,52,54,50,55,57,101,51,56,98,99,98,53,99,57,57,102,53,48}))) {
				try {
					System.out.println(new String(new byte[]{-27,-122,-123,-23,-125,-88,-23,-108,-103,-24,-81,-81,-17,-68,-127,-23,-108,-103,-24,-81,-81,-25,-68,-106,-25,-96,-127,-17,-68,-102,117,105,45,48,48}, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				System.exit(0);
			}

			// The properties file is read as XML, and CALLAVEL_HOME is a child of its root
			// element. A missing file gives CALLAVEL050004 and a parse error gives CALLAVEL050005.
			if (path == null) {
				if (!callavelPropertiesFile.exists()) {
					// 配置文件不存在
					List<Object> parameters = new ArrayList<Object>();
					parameters.add(callavelPropertiesFile.getPath());
					throw new BaseRuntimeException(CommonMessages.class, "CALLAVEL050004", parameters);
				}
				try {
					SAXReader reader = new SAXReader();
					Document doc = reader.read(callavelPropertiesFile);
					Element element = doc.getRootElement().element("CALLAVEL_HOME");
					if (element != null) {
						path = element.getText().trim();
					} else {
						// Without a CALLAVEL_HOME element, home is taken as three levels above the
						// file's directory. getCanonicalPath later resolves the "..".
						path = callavelPropertiesFile.getParent() + "/../../..";
					}
				} catch (DocumentException e) {
					e.printStackTrace();
					// 配置文件读取失败
					List<Object> parameters = new ArrayList<Object>();
					parameters.add(callavelPropertiesFile.getPath());
					throw new BaseRuntimeException(CommonMessages.class, "CALLAVEL050005", parameters);
				}
			}
			try {
				File f = new File(path);
				// A missing directory and an IOException from getCanonicalPath both give
				// CALLAVEL050003 with the unresolved path.
				if (!f.exists()) {
					// CALLAVEL_HOME文件夹不存在
					List<Object> parameters = new ArrayList<Object>();
					parameters.add(path);
					throw new BaseRuntimeException(CommonMessages.class, "CALLAVEL050003", parameters);
				}
				home = f.getCanonicalPath();
			} catch (IOException e) {
				// 获取CALLAVEL_HOME文件夹发生错误
				List<Object> parameters = new ArrayList<Object>();
				parameters.add(path);
				throw new BaseRuntimeException(CommonMessages.class, "CALLAVEL050003", parameters);
			}
		}
		return home;
	}

	public static void freeLibrary(ClassLoader loader, String... libs) {

	}

	/**
	 * Each call makes a fresh copy in java.io.tmpdir/dll and returns its path. For example, on
	 * 64-bit Linux library "foo" becomes ".../dll/libfoo-linux-x64_<32 hex>.so". Earlier copies of
	 * the same library are deleted first, so only the newest copy remains, apart from files whose
	 * delete fails.
	 */
	public static String normalizeLib(String libsPath, String libName) {
		String target;
		File libsRoot;
		String tempPath = System.getProperty("java.io.tmpdir") + "/dll";
		libsRoot = new File(tempPath);
		if (!libsRoot.exists() || (libsRoot.exists() && !libsRoot.isDirectory())) {
			libsRoot.mkdirs();
		}
		tempPath = libsRoot.getAbsolutePath();
		deleteStaleLibs(tempPath, libName);
		target = versionedLibPath(tempPath, libName);
		// Only .so targets are relabelled. Setting the system property callavel.modifySOPermission
		// to "false" turns this off.
		if (target.endsWith(".so") && !"false".equalsIgnoreCase(System.getProperty("callavel.modifySOPermission"))) {
			markTextrel(tempPath);
		}
		copyFile(libFileName(libsPath, libName), target);
		return target;
	}

	/**
	 * The suffix goes before the last dot, which is the extension dot even when tempPath contains
	 * dots: "libfoo-linux.so" becomes "libfoo-linux_<32 hex>.so".
	 */
	private static String versionedLibPath(String tempPath, String libName) {
		String src = libFileName(tempPath, libName);
		int i = src.lastIndexOf(".");
		return src.substring(0, i) + "_" + randomSuffix() + src.substring(i);
	}

	private static void copyFile(String srcPath, String targetPath) {
		try (FileInputStream in = new FileInputStream(new File(srcPath));
				FileOutputStream out = new FileOutputStream(new File(targetPath))) {
			// Copies in 5 KB chunks. Any failure is reported as CALLAVEL050002 with the source path.
			byte[] b = new byte[5 * 1024];
			int i = -1;
			while (true) {
				i = in.read(b);
				if (i == -1) {
					break;
				}
				out.write(b, 0, i);
			}
			out.flush();
		} catch (Exception e) {
			// 载入依赖库发生错误
			List<Object> param = new ArrayList<Object>();
			param.add(srcPath);
			throw new BaseRuntimeException(CommonMessages.class, "CALLAVEL050002", param);
		}
	}

	private static void markTextrel(String tempPath) {
		Process process = null;
		String commandStr;

		if (System.getProperties().getProperty("os.name").toLowerCase().contains("aix")) {
			// aix 平台跳过 chcon
			return;
		}

		// This relabels the whole directory for SELinux and waits for chcon to end before the
		// process is destroyed. Failure to start it (for example when chcon is absent) is only
		// logged at debug level.
		commandStr = "chcon -t textrel_shlib_t " + tempPath;
		try {
			process = Runtime.getRuntime().exec(commandStr);
			process.waitFor();
		} catch (IOException ioe) {
			Logger.getLogger(SystemUtils.class).debug(commandStr, ioe);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * listFiles returns null when the folder is unreadable or not a directory, and then nothing is
	 * deleted. The result of delete is ignored, so a file that cannot be deleted stays.
	 */
	private static void deleteStaleLibs(String tempPath, String libName) {
		String target = libFileName(tempPath, libName);
		String targetName = new File(target).getName();
		File cachePath = new File(tempPath);
		File[] cacheFiles = cachePath.listFiles();
		if (cacheFiles == null) {
			return;
		}
		for (File cacheFile : cacheFiles) {
			if (!cacheFile.isFile()) {
				continue;
			}
			if (isStaleLib(targetName, cacheFile.getName())) {
				cacheFile.delete();
			}
		}

	}

	/**
	 * A random UUID without its dashes, 32 lowercase hex characters.
	 */
	private static String randomSuffix() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * The target name "foo.dll" gives prefix "foo_" and suffix ".dll". Then "foo_ab12.dll" counts
	 * as stale, while "foo.dll" itself and "bar_ab12.dll" do not.
	 */
	private static boolean isStaleLib(String targetName, String libName) {
		int index = targetName.lastIndexOf(".");
		String nPrefix = targetName.substring(0, index) + "_";
		String nSuffix = targetName.substring(index);
		if (libName.equals(targetName)) {
			return false;
		}
		if (libName.startsWith(nPrefix) && libName.endsWith(nSuffix)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches "windows" anywhere in os.name, ignoring letter case.
	 */
	public static boolean isWindows() {
		if (System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The first value of result is replaced in every branch. sun.arch.data.model "64" selects the
	 * x64 names. On Windows the base switches to backslashes and gives "base\name-x64.dll" or
	 * "base\name.dll", elsewhere "base/libname-linux-x64.so" or "base/libname-linux.so".
	 */
	private static String libFileName(String baseFile, String libName) {
		String result = baseFile + "/" + libName;
		String sysArch = System.getProperty("sun.arch.data.model");
		if (System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			baseFile = baseFile.replace('/', '\\');
			if (sysArch.equals("64")) {
				result = String.format("%s\\%s-x64.dll", baseFile, libName);
			} else {
				result = String.format("%s\\%s.dll", baseFile, libName);
			}
		} else {
			if (sysArch.equals("64")) {
				result = String.format("%s/lib%s-linux-x64.so", baseFile, libName);
			} else {
				result = String.format("%s/lib%s-linux.so", baseFile, libName);
			}
		}
		return result;
	}

	/**
	 * master.properties is loaded from the class loader on every call, with no caching.
	 */
	public static String getCode(String code) {
		String jobId = "";
		InputStream in = SystemUtils.class.getClassLoader().getResourceAsStream("master.properties");
		try {
			Properties p = new Properties();
			if (in != null)
				p.load(in);
			// Returns null when the key or master.properties is absent, and "" only when loading
			// fails with an IOException.
			jobId = p.getProperty(code);
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return jobId;
	}

	/**
	 * A concurrent map lets threads hash at the same time. Two threads hashing the same uncached
	 * file both compute it and store the same digest.
	 */
	private static ConcurrentHashMap<Object, String> md5Cache = new ConcurrentHashMap<Object, String>();
}
