/*
 * Reads an entire CSV file opened through FilePaths.openInput into a list of rows, each row an
 * array of field strings.
 */
package com.ralreria.libs.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.ralreria.utils.FilePaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CSVUtils {
	public static List<String[]> readCSV(String fileName) throws IOException {
		InputStream inStream = null;
		CSVReader reader = null;
		try {
			inStream = FilePaths.openInput(fileName);
			reader = new CSVReader( new InputStreamReader(inStream) );
			try {
				return reader.readAll();
			}
			finally {
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(inStream);
			}
		}
		catch( IOException e ) {
			// The finally block may already have closed both streams. closeQuietly tolerates the
			// repeat, and also a null reader when openInput itself failed, before the original
			// exception is rethrown.
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(inStream);
			throw e;
		}
	}
}
