/*
 * Reads the kernel's /proc/cpuinfo text and returns it as one string, with each source line
 * followed by a newline. Lines are appended only after the whole file has been read, so a missing
 * file or read error yields an empty string.
 */
package com.ralreria.libs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CPUInfo {
	private static final String TAG = CPUInfo.class.getSimpleName();

	static String cpuArch = null;
	
	public static String getArchitecture() {
		return ""; 
	}
	
	public static String getCPUCat() {
		File cpuFile = new File("/proc/cpuinfo");
		List<String> data;
		StringBuffer finalData= new StringBuffer();
		
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(cpuFile);
			try {
				data = IOUtils.readLines(inputStream);
				IOUtils.closeQuietly(inputStream);
				for (int i = 0; i < data.size(); i++) {
					finalData.append(data.get(i));
					finalData.append("\n");
				}
			} catch (FileNotFoundException e) {
			} catch (IOException ex) {
				IOUtils.closeQuietly(inputStream);
			}
		} catch (FileNotFoundException e1) {
		}
		return finalData.toString();
	}
	

}
