/*
 * Stand-in, for compiling only: a declaration of the JDK 8 class sun.misc.Cleaner, which JDK 17 no
 * longer has. pom.xml hands it to javac with --patch-module; it is not packaged, and at run time
 * SystemUtils.cleanBuffer prints the failed reflective call, as it already provides for.
 */
package sun.misc;

public class Cleaner {
	public void clean() {
	}
}
