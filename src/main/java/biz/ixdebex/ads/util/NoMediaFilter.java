/*
 * Filename filter that accepts every name except those ending in ".nomedia".
 */
package biz.ixdebex.ads.util;

import java.io.File;
import java.io.FilenameFilter;

final class NoMediaFilter implements FilenameFilter {
	public final boolean accept(File directory, String filename) {
		return !filename.endsWith(".nomedia");
	}
}
