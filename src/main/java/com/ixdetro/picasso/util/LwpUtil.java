/*
 * Reads a version pair from the adklwp.lwp file under an install path as two 32-bit ints,
 * returning a two-element array that defaults to {0, 0}.
 */
package com.ixdetro.picasso.util;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LwpUtil {

	public static int[] getVersion(String installPath) {
		File file = new File(installPath, "adklwp.lwp");
		int[] ret = new int[2];
		if (file.exists()) {
			FileInputStream fis = null;
			LittleEndianDataInputStream versionInput = null;
			try {
				fis = new FileInputStream(file);
				versionInput = new LittleEndianDataInputStream(fis);
				// Ints are little-endian, so bytes 02 00 00 00 give 2; a read failure leaves
				// unread slots at 0, e.g. a four-byte file yields {n, 0}.
				ret[0] = versionInput.readInt();
				ret[1] = versionInput.readInt();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (versionInput != null) {
					try {
						versionInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
}
