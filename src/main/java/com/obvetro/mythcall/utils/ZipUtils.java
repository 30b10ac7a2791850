/*
 * Zip helpers built on java.util.zip: listing entry names, extracting all entries or only those
 * whose names contain a substring, and compressing files or directory trees. Extraction takes each
 * target path's ISO-8859-1 bytes, decodes them as GB2312 and rejects any entry whose canonical
 * path lands outside the destination through ensureInsideDest. getEntryName and getEntryComment
 * apply the reverse conversion to names and comments read from entries. Copies run through 1 MiB
 * buffers.
 */
package com.obvetro.mythcall.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	private static final int BUFFER_SIZE = 1048576;

	public static Enumeration<?> zipEntries(File file) throws ZipException,
			IOException {
		// Entries are copied into a list so the returned Enumeration stays usable after the file
		// is closed in finally.
		ZipFile zipFile = new ZipFile(file);
		try {
			return Collections.enumeration(Collections.list(zipFile.entries()));
		} finally {
			zipFile.close();
		}
	}

	public static ArrayList<String> listEntryNames(File file)
			throws ZipException, IOException {
		ArrayList<String> ret = new ArrayList<String>();
		Enumeration<?> entries = zipEntries(file);
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String name = getEntryName(entry);
			// getEntryName has already converted the name once.
			ret.add(name);
		}
		return ret;
	}

	public static void unzip(File zipFilePathname, String dest)
			throws ZipException, IOException {
		InputStream is = null;
		OutputStream fos = null;
		File destFile = new File(dest);
		if (!destFile.exists()) {
			// The whole destination tree is created up front so canonical path checks resolve
			// against an existing directory.
			destFile.mkdirs();
		}
		ZipFile zipFile = new ZipFile(zipFilePathname);
		try {
		Enumeration<?> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			is = zipFile.getInputStream(entry);
			String pathname = dest + File.separator + entry.getName();
			// Path bytes read as ISO-8859-1 are decoded as GB2312 to produce the on-disk name.
			pathname = new String(pathname.getBytes("8859_1"), "GB2312");
			File file = new File(pathname);
			// Checked before anything is created; with dest /d, entry "../x" resolves to /x, which
			// lacks the /d/ prefix, so a ZipException aborts extraction.
			ensureInsideDest(destFile, file);
			if (entry.isDirectory()) {
				is.close();
				file.mkdirs();
				continue;
			}
			if (!file.exists()) {
				// Missing parent directories are created, since entries may arrive without their
				// directory entries.
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.createNewFile();
			}
			fos = new FileOutputStream(new File(pathname));
			byte[] buf = new byte[BUFFER_SIZE];

			int len = 0;
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			is.close();
			fos.close();
		}
		} finally {
			// Nested finally closes the zip file even if closing the last output stream throws.
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				zipFile.close();
			}
		}
	}

	private static void ensureInsideDest(File destFile, File file)
			throws IOException {
		String base = destFile.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Separator appended so a sibling like /data/out2 does not pass as inside /data/out.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new ZipException("Entry is outside of the target dir: "
					+ file.getPath());
		}
	}

	public static ArrayList<File> unzipMatching(File zipFilePathname,
			String dest, String matchingName) throws ZipException, IOException {
		ArrayList<File> ret = new ArrayList<File>();
		InputStream is = null;
		OutputStream fos = null;
		File destFile = new File(dest);
		if (!destFile.exists()) {
			destFile.mkdir();
		}
		ZipFile zipFile = new ZipFile(zipFilePathname);
		try {
		Enumeration<?> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			// Substring match against the raw entry name, before the charset conversion.
			if (entry.getName().contains(matchingName)) {
				is = zipFile.getInputStream(entry);
				String pathname = dest + File.separator + entry.getName();
				pathname = new String(pathname.getBytes("8859_1"), "GB2312");
				File file = new File(pathname);
				ensureInsideDest(destFile, file);
				if (entry.isDirectory()) {
					is.close();
					file.mkdirs();
					// Matching directories are also returned, alongside extracted files.
					ret.add(file);
					continue;
				}
				if (!file.exists()) {
					File parentFile = file.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					file.createNewFile();
				}
				fos = new FileOutputStream(new File(pathname));
				byte[] buf = new byte[BUFFER_SIZE];

				int len = 0;
				while ((len = is.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				is.close();
				fos.close();
				ret.add(file);
			}
		}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				zipFile.close();
			}
		}
		return ret;
	}

	/**
	 * The entry name is parentPath, then "/", then the file name. Top-level calls pass
	 * "", so those names have no leading separator. Directories add no entry of their own, so
	 * empty folders are not stored.
	 */
	public static void addToZip(File srcFile, ZipOutputStream zos,
			String parentPath) throws FileNotFoundException, IOException {

		// A blank parentPath yields a bare name; otherwise names join with "/", e.g. "a" + "/" +
		// "b.txt".
		String fileName = parentPath
				+ ((parentPath.trim().length() == 0) ? "" : "/")
				+ srcFile.getName();

		fileName = new String(fileName.getBytes("utf-8"), "utf-8");

		// 不是目录，则直接压缩该文件
		if (!srcFile.isDirectory()) {
			byte[] buf = new byte[BUFFER_SIZE];

			int len;
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(srcFile), BUFFER_SIZE);
			try {
				zos.putNextEntry(new ZipEntry(fileName));// ZipEntry中包含了指定文件的相对地址及文件名

				while ((len = in.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			// Flushed before closing the entry so buffered bytes belong to this entry.
			zos.flush();
			zos.closeEntry();
		} else {// 否则先递归，再压缩
			File[] listFiles = srcFile.listFiles();
			if (listFiles == null) { // 无法列出目录内容时跳过该文件夹
				return;
			}
			for (File file : listFiles) {
				// The current entry name becomes the parent path, building nested names like
				// "dir/sub/file".
				addToZip(file, zos, fileName);
			}
		}
	}

	public static void compress(Collection<File> fs, File dest)
			throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(dest), 1048576));
		try {
			for (File f : fs)
				addToZip(f, zos, "");
		} finally {
			zos.close();
		}
	}

	public static void compressWithComment(Collection<File> fs, File dest,
			String comment) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(dest), 1048576));
		try {
			for (File f : fs)
				addToZip(f, zos, "");
			// Set before close, which writes the comment into the archive's end record.
			zos.setComment(comment);
		} finally {
			zos.close();
		}
	}

	public static String getEntryComment(ZipEntry entry)
			throws UnsupportedEncodingException {
		return new String(entry.getComment().getBytes("GB2312"), "8859_1");
	}

	public static String getEntryName(ZipEntry entry)
			throws UnsupportedEncodingException {
		// Encodes the name as GB2312 and decodes those bytes as ISO-8859-1, the reverse of the
		// conversion in unzip.
		return new String(entry.getName().getBytes("GB2312"), "8859_1");
	}
}
