/*
 * Formats a byte count as whole MB, KB or B; both overloads share thresholds and truncating
 * division.
 */
package com.dalvivik.net;

public class ByteConverter {
	public static String getBytesNiceFormatted (int bytes) {
		String retur;

		// Strictly greater: 10485760 bytes gives "10240 KB", not "10 MB"; negatives print in B.
		if (bytes > (10*1024*1024)) {
			retur = (bytes/(1024*1024))+" MB";
		} else if (bytes > (10*1024)) {
			retur = (bytes/1024)+" KB";
		} else {
			retur = bytes+" B";
		}

		return retur;
	}



	public static String getBytesNiceFormatted (long bytes) {
		String retur;

		if (bytes > (10*1024*1024)) {
			retur = (bytes/(1024*1024))+" MB";
		} else if (bytes > (10*1024)) {
			retur = (bytes/1024)+" KB";
		} else {
			retur = bytes+" B";
		}

		return retur;
	}
}
