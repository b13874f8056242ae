/*
 * Static file helpers for quiet closing, channel-based copying, whole-file text writes and reads,
 * recursive deletion, zip extraction that rejects entries resolving outside the target folder, and
 * a reflective permission call. closeQuietly backs the cleanup in the others. copyFile rethrows
 * IOException. The other methods catch their failures and report them through false or null,
 * through a printed stack trace in setPermissions, or not at all in writeString.
 */
package com.base.fm.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IOUtils {

    /**
     * Catching Throwable swallows even runtime errors from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Throwable e) {
        }
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            FileChannel inputChannel = fis.getChannel();
            FileChannel outputChannel = fos.getChannel();
            // Copies in 1024-byte chunks; moving limit to position and position to 0 flips the
            // buffer so that write sends exactly the r bytes just read.
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            while (true) {
                buffer.clear();
                int r = inputChannel.read(buffer);
                if (r == -1) {
                    break;
                }
                buffer.limit(buffer.position());
                buffer.position(0);
                outputChannel.write(buffer);
            }
        } finally {
            // Both streams close even when opening or copying threw, and the exception still
            // reaches the caller.
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

	public static void writeString(File file, String string) {
		// TextUtils.isEmpty is true for both null and "", so an empty string leaves an existing
		// file as it is instead of truncating it.
		if(file == null || TextUtils.isEmpty(string)) {
			return;
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(string);
			writer.flush();
		} catch (Throwable e) {
		} finally {
			closeQuietly(writer);
		}
	}

	public static void setPermissions(String file, int mode, int uid, int gid) {
		try {
			// Any failure, including a missing class or method, is printed and then swallowed.
			Class<?> cls = Class.forName("android.os.FileUtils");
			Method setPermissions = cls.getDeclaredMethod("setPermissions", String.class,
					int.class, int.class, int.class);
			setPermissions.setAccessible(true);
			setPermissions.invoke(null, file, mode, uid, gid);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static boolean deleteRecursively(File file) {
		if (file == null) {
			return false;
		}
		// Children are deleted before their parent. callDelete turns false once any child fails,
		// yet the loop still tries the remaining children.
		boolean callDelete = true;
		if (file.isDirectory()) {
			String[] children = file.list();
			for (String child : children) {
				callDelete &= deleteRecursively(new File(file, child));
			}
			if (callDelete) {
				return file.delete();
			}
		}
		// Plain files reach this line, and so does a directory whose children were not all
		// removed; deleting a non-empty directory fails, so the result is false.
		return file.delete();
	}

	public static boolean unzip(String zipFileString, final String outPathString) {
		ZipFile zipFile = null;
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			zipFile = new ZipFile(zipFileString);
			File outFile = new File(outPathString);
			outFile.mkdirs();
			// The trailing separator makes "/out/a/" reject a sibling such as "/out/ab/x", which a
			// bare "/out/a" prefix would accept.
			String basePath = new File(outPathString, ".").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			byte[] buffer = new byte[64 * 256];
			for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String zipEntryName = entry.getName();
				File file = new File(outPathString, zipEntryName);
				// A name containing ../ resolves outside basePath. The whole extraction then
				// aborts through the catch below and returns false, and files already written stay
				// on disk.
				if (!file.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Zip entry is outside of the target directory: " + zipEntryName);
				}
				// A directory entry only creates its parent here, so an empty directory entry is
				// never created itself.
				file.getParentFile().mkdirs();
				if (entry.isDirectory()) {
					continue;
				}
				bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
				fileOutputStream = new FileOutputStream(file);
				bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
				int length = 0;
				while ((length = bufferedInputStream.read(buffer)) != -1) {
					bufferedOutputStream.write(buffer, 0, length);
				}
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
				bufferedOutputStream = null;
				fileOutputStream.close();
				fileOutputStream = null;
				bufferedInputStream.close();
			}
			zipFile.close();
			return true;
		} catch (Throwable e) {
		}
		// Closes whatever an entry left open when it failed mid-copy.
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (Throwable e) {
			}
		}
		if (bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
			} catch (Throwable e) {
			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (Throwable e) {
			}
		}
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (Throwable e) {
			}
		}
		return false;
	}

	public static String readFileToString(File file) {
		if (file == null) {
			return null;
		}

		String content = null;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(file));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Every line gets '\n' whatever its original line break was; trim then drops the
				// last '\n' and any outer whitespace, so an empty file yields "".
				builder.append(line).append('\n');
			}
			content = builder.toString().trim();
		} catch (Throwable e) {
		} finally {
			closeQuietly(bufferedReader);
		}
		return content;
	}

	public static native String getUpdateInfo();

}
