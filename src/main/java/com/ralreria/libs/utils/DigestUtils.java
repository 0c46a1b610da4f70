/*
 * Computes MD5 digests of a file, a byte array, an int array, a Bitmap's pixels or a string
 * encoded as UTF-8. convertToString renders each as a lowercase hexadecimal string left-padded to
 * 32 digits. The Bitmap path copies pixels into an int array, which is packed big-endian into
 * bytes before hashing. Digest and read failures are printed and yield null rather than an
 * exception.
 */
package com.ralreria.libs.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

public class DigestUtils {
	public static String digestMD5(File file)  {
		byte[] rawHash = null;

		InputStream fileInput = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fileInput = new FileInputStream(file);
			try {
				// The whole file is read into memory before hashing, so memory use grows with file
				// size.
				byte[] content = IOUtils.toByteArray(fileInput);
				rawHash = md.digest(content);
				IOUtils.closeQuietly(fileInput);
			}
			catch( IOException e ) {
				e.printStackTrace();
				IOUtils.closeQuietly(fileInput);
			}
			finally {
				IOUtils.closeQuietly(fileInput);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(fileInput);
		}
		catch( IOException e ) {
			e.printStackTrace();
			IOUtils.closeQuietly(fileInput);
		}

		// A failed read leaves rawHash null, which makes the result null.
		return convertToString(rawHash, 32);
	}
	
	public static String digestMD5(byte[] ray)  {
		String s = null;
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(ray);
			s = convertToString(digest, 32);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			s = null;
		}
		
		return s;
	}

	public static String digestMD5(int[] ray) {
		// Input shorter than 16 bytes is zero-padded: an empty array, [0] and [0,0] all hash the
		// same 16 zero bytes as [0,0,0,0].
		ByteBuffer buf = ByteBuffer.allocate(Math.max(16, ray.length * 4));
		buf.order(ByteOrder.BIG_ENDIAN);
		for( int val: ray ) {
			buf.putInt(val);
		}
		return digestMD5(buf.array());
	}

	public static String digestMD5AsARGB(Bitmap bmp) {
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		// A stride equal to the width copies rows back to back, so pixels holds row-major ARGB
		// values.
		bmp.getPixels(pixels, 0, bmp.getWidth(), 
				0, 0, bmp.getWidth(), bmp.getHeight());		
		return DigestUtils.digestMD5(pixels);
	}

	public static String digestMD5(String str)  {
		byte[] rawHash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				md.update(str.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The fallback uses the platform default charset, so for non-ASCII text the digest
				// may differ from the UTF-8 one.
				md.update(str.getBytes());
			}
			rawHash = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return convertToString(rawHash, 32);
	}

	private static String convertToString(byte[] rawHash, int digits) {
		String hash = null;
		if( rawHash == null ) hash = null;
		else {
			// Signum 1 reads the bytes as an unsigned magnitude, so the hex has no minus sign.
			// Leading zero digits vanish: a digest starting 0x0a gives 31 digits, and the loop
			// restores the "0".
			BigInteger bigInt = new BigInteger(1, rawHash);
			hash = bigInt.toString(16);

			// Support for generate 32digits. Adds some leading 0 if needed
			while( hash.length() < digits )
				hash = "0" + hash;
		}
		return hash;
	}
}
