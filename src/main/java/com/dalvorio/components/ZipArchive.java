/*
 * Lists and reads ZIP archives through the Apache Commons Compress ZipFile. The constructors throw
 * on an unreadable file, which lets ArchiveFile.openArchive and openArchiveEncoded fall back to
 * the other reader; the charset form decodes entry names with the given encoding. getEntries and
 * getEntryNames build their lists on the first call and return the same list object afterwards.
 * openEntryByName scans all entries on each call and opens the first exact name match.
 */
package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

public class ZipArchive extends ArchiveFile {
	private ZipFile zipFile=null;
	ArrayList<Entry> entries=null;
	ArrayList<String> entryNames=null;

	public ZipArchive(String zip_filename) throws Exception {
		zipFile = new ZipFile(new File(zip_filename));
	}
	public ZipArchive(String zip_filename, String charset) throws Exception {
		zipFile = new ZipFile(new File(zip_filename), charset);
	}

	@Override
	public ArrayList<Entry> getEntries() {
		if (zipFile==null) return null;
		// The cached list is the same object handed to every caller, so changing it changes later
		// results.
		if (entries!=null) return entries;
		
		entries=new ArrayList<Entry>();
		final Enumeration<?> entryenum = zipFile.getEntries();
		while (entryenum.hasMoreElements()) {
			final ZipArchiveEntry ze = (ZipArchiveEntry) entryenum.nextElement();
			// The ZipArchiveEntry is kept as the handle for openEntryHandle.
			entries.add(new Entry(ze.getName(), ze.getSize(), ze.getCompressedSize(), ze.getTime(),
				ze.isDirectory(), ze.getComment(), ze));
		}
		return entries;
	}

	@Override
	public ArrayList<String> getEntryNames() {
		if (zipFile==null) return null;
		if (entryNames!=null) return entryNames;
		
		entryNames=new ArrayList<String>();
		final Enumeration<?> entryenum = zipFile.getEntries();
		while (entryenum.hasMoreElements()) {
			final ZipArchiveEntry ze = (ZipArchiveEntry) entryenum.nextElement();
			entryNames.add(ze.getName());
		}
		return entryNames;
	}

	@Override
	public InputStream openEntryByName(String name) {
		if (zipFile==null) return null;

		try {
			final Enumeration<?> entryenum = zipFile.getEntries();
			while (entryenum.hasMoreElements()) {
				final ZipArchiveEntry ze = (ZipArchiveEntry) entryenum.nextElement();
				// Matching is case-sensitive on the stored name; a missing name or a read error
				// gives null.
				if (!ze.getName().equals(name))
					continue;
				return zipFile.getInputStream(ze);
			}
			return null;
		} catch(Exception e) {AppConfig.logError(e);}
		return null;
	}

	@Override
	public InputStream openEntryHandle(Object handle) {
		try {                    
			// handle must be a ZipArchiveEntry from this archive; anything else is logged and gives
			// null.
			return zipFile.getInputStream((ZipArchiveEntry) handle);
		} catch(Exception e) {AppConfig.logError(e);}
		return null;
	}
}
