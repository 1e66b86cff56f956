package it.sellatec.ellips.capi.http.util;

/**
 * Heap figures for sizing in-memory buffers.
 */
public class MemoryUtils {

	/**
	 * The most heap the JVM will use, in bytes.
	 */
	public static long getMaxHeapBytes() {
		return Runtime.getRuntime().maxMemory();
	}
}
