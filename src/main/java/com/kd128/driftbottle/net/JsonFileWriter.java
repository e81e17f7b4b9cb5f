/*
 * Writes a JSONObject as the single entry of a zip file and reads the first entry of a zip held in
 * memory.
 */
package com.kd128.driftbottle.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class JsonFileWriter {

	public static int BUFFER_SIZE = 32 * 1024;

	/**
	 * Returns a copy of ref with length extra zero bytes at the end.
	 */
	public static byte[] expandArray(byte[] ref, int length) {
		byte[] dest = new byte[ref.length + length];
		System.arraycopy(ref, 0, dest, 0, ref.length);
		return dest;
	}

	/**
	 * Any exception makes the result null.
	 */
	public static byte[] unzipFirstEntry(byte[] bytes) {
		byte[] data = null;
		try {
			ZipInputStream zipInStream = new ZipInputStream(new ByteArrayInputStream(bytes));
			ZipEntry zipEntry = zipInStream.getNextEntry();
			int readed = 0;
			int count;
			data = new byte[BUFFER_SIZE];
			if(zipEntry != null  ){
				while ((count = zipInStream.read(data, readed, data.length -  readed)) > 0) {
					readed += count;
					// The buffer grows by another 32 KiB once full, so read is never asked for
					// zero bytes; a 70 000-byte entry grows 32768 → 65536 → 98304 and is then
					// trimmed to 70 000.
					if (readed == data.length ) {
						data = expandArray( data, BUFFER_SIZE);
					}
				}
				data = Arrays.copyOf(data, readed);
			}
			
			zipInStream.close();
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}

	public static void writeJsonToZip(JSONObject json, File zipFile)
			throws IOException {

		byte[] bytes = json.toString().getBytes("UTF-8");
		String fileName = zipFile.getName();
		// The entry takes the file name without its extension, so "cache.zip" holds "cache"; a
		// name with no '.' makes substring throw.
		String zipEntryName = fileName.substring(0, fileName.lastIndexOf("."));
		ZipOutputStream zipOutputStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile)));

		zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));

		zipOutputStream.write(bytes);
		zipOutputStream.flush();
		zipOutputStream.closeEntry();
		zipOutputStream.close();
	}
}
