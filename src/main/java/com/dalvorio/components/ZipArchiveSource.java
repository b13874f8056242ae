/*
 * Reads a zip archive through Apache Commons Compress as an ArchiveReader subclass. It lists entry
 * names, finds entries by exact name and extracts them to cached files, with each lookup scanning
 * the entries in turn. If opening fails, the error is logged and zipFile stays null. After that,
 * listings come back empty and lookups return null.
 */
package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class ZipArchiveSource extends ArchiveReader {
	private ZipFile zipFile;
	private String zipPath;

	public ZipArchiveSource(String fname) {
		try {
			zipPath = fname;
			String encoding = null;
			// Entry names are decoded with an EUC charset matching the app language; other
			// languages use the library default.
			if ("zh".equals(AppConfig.language))
				encoding = "EUC-CN";
			else if ("ko".equals(AppConfig.language))
				encoding = "EUC-KR";
			else if ("ja".equals(AppConfig.language))
				encoding = "EUC-JP";

			if (encoding != null)
				zipFile = new ZipFile(new File(fname), encoding);
			else
				zipFile = new ZipFile(new File(fname));
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}

	/**
	 * Lists every entry name, unsorted.
	 */
	@Override
	public ArrayList<String> listEntries() {
		return listImages(false);
	}

	@Override
	public ArrayList<String> listImages(boolean sort) {
		// listing entry names
		ArrayList<String> list = new ArrayList<String>();
		if (zipFile == null)
			return list;

		Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
		while (e.hasMoreElements()) {
			ZipArchiveEntry info = e.nextElement();
			list.add(info.getName());
		}

		if (sort)
			Collections.sort(list, comparator);
		return list;
	}

	@Override
	public String readEntry(String entryName, boolean getFilenameOnly, boolean forceExtractAgain) {
		// extract the entry to a temporary folder

		String md5 = FileUtils2.md5(zipPath + entryName);
		// The cache file name is the MD5 of archive path plus entry name, so the same entry maps
		// to the same file on every call; an unusually long result is shortened.
		if (md5.length() > 100)
			md5 = md5.hashCode() + FileUtils2.hashSuffix(md5);
		String outFilepath = AppConfig.extractDir + "/" + md5;
		// getFilenameOnly returns the cache path without extracting; otherwise an existing file is
		// reused unless forceExtractAgain is set.
		if (getFilenameOnly) {
			return outFilepath;
		}
		if (forceExtractAgain || !FileUtils2.fileExists(outFilepath)) {
			if (!extractEntry(entryName, outFilepath))
				return null;
		}

		return outFilepath;
	}

	@Override
	public EntryInfo getEntryInfo(String entryName) {
		if (zipFile == null)
			return null;

		try {
			Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
			while (e.hasMoreElements()) {
				ZipArchiveEntry info = e.nextElement();
				if (info.getName().equals(entryName))
					return new EntryInfo(info.getTime(), info.getSize());
			}

		} catch (Exception e) {
			AppConfig.logError(e);
		}

		return null;
	}

	// pathInArchive: folder path
	// return value: entries list of the specified folder.
	@Override
	public ArrayList<String> listDirectory(String pathInArchive) {
		// For example, "a/b/" and "x?a/b" both become "a/b" before matching.
		ArrayList<String> list = new ArrayList<String>();
		if (zipFile == null)
			return list;

		// skip last "/"
		if (pathInArchive.endsWith("/"))
			pathInArchive = pathInArchive.substring(0, pathInArchive.length() - 1);
		// keep only the part after "?"
		if (pathInArchive.indexOf("?") != -1)
			pathInArchive = pathInArchive.substring(pathInArchive.indexOf("?") + 1);

		// collect entries whose parent is the folder
		int n = 0;
		Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
		while (e.hasMoreElements()) {
			String name = e.nextElement().getName();
			String parentDir = FileUtils2.getParentPath(name);

			// Folder entries end with /, so their parent path is taken a second time before
			// comparing.
			if (name.endsWith("/"))
				parentDir = FileUtils2.getParentPath(parentDir);
			if (parentDir.equals(pathInArchive))
				list.add(name);
			// n counts all entries so that the fallback below runs only for a non-empty archive.
			n++;
		}

		// is zip root?
		if (list.size() == 0 && pathInArchive.equals("") && n > 0)
			for (Enumeration<ZipArchiveEntry> e2 = zipFile.getEntries(); e2.hasMoreElements();) {
				// When the root matched nothing, entries whose parent path has no / are listed
				// instead.
				String name = e2.nextElement().getName();
				String parentDir = FileUtils2.getParentPath(name);
				if (!parentDir.contains("/"))
					list.add(name);
			}

		Collections.sort(list, comparator);
		return list;
	}

	@Override
	public boolean extractEntry(String entryName, String filename) {
		// Returns true whenever the entry is found, after copying its stream to filename; returns
		// false if the entry is missing or the archive is not open.
		InputStream stream = openEntry(entryName);
		if (stream != null) {
			FileUtils2.copyStreamToFile(stream, filename);
			return true;
		} else
			return false;
	}

	/**
	 * Opens the archive with a caller-chosen name encoding instead of the language-based one.
	 */
	public ZipArchiveSource(String fname, String encoding) {
		try {
			zipPath = fname;
			zipFile = new ZipFile(new File(fname), encoding);
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}

	/**
	 * Returns the stream of the first entry whose name equals entryName, or null if none matches
	 * or reading fails.
	 */
	public InputStream openEntry(String entryName) {
		if (zipFile == null)
			return null;

		try {
			Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
			while (e.hasMoreElements()) {
				ZipArchiveEntry info = e.nextElement();
				if (info.getName().equals(entryName)) {
					InputStream stream = zipFile.getInputStream(info);
					return stream;
				}
			}
		} catch (Exception e) {
			AppConfig.logError(e);
		}

		return null;
	}
}
