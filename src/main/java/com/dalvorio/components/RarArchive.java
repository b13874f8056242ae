/*
 * Reads RAR archives through junrar, exposing entry listing, metadata lookup and extraction to a
 * cache file. The constructor leaves rarArchive null when opening fails, and each method then
 * returns an empty list, null or false. RAR headers store paths with backslashes, so names are
 * turned into forward slashes for callers and back into backslashes before matching. entryName
 * supplies the name used in every comparison.
 */
package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class RarArchive extends ArchiveReader{
	public Archive rarArchive;
	public String rarPath;
	
	/**
	 * Errors are logged rather than thrown, so a caller sees a failed open only through empty or
	 * null results.
	 */
	public RarArchive (String rar_filename) {
		try {
			rarPath=rar_filename;
			rarArchive = new Archive(new File(rar_filename));
		} catch (Exception e) {
			AppConfig.logError(e);
		}
	}
	
	@Override
	public ArrayList<String> listEntries() {
		return listImages(false);
	}

	@Override
	public ArrayList<String> listImages(boolean needImages) {
		ArrayList<String> result = new ArrayList<String>();
		if (rarArchive==null || rarArchive.getMainHeader()==null) return result;

		for (FileHeader e : rarArchive.getFileHeaders()) {
			String f =entryName(e);
			f = f.replace("\\", "/");
			result.add(f);
		}
		// Sorting with the inherited comparator happens only when needImages is true; otherwise
		// header order is kept.
		if (needImages) Collections.sort(result, comparator);
		return result;
	}

	@Override
	public String readEntry(String rar_filename, boolean getFilenameOnly, boolean forceExtractAgain) {
	    // The cache name is built from the archive path plus the entry name. When it is longer
	    // than 100 characters, it is replaced by its hashCode followed by the extension.
	    String saveFilePath = FileUtils2.validFilename(rarPath + rar_filename);
	    if (saveFilePath.length() > 100) saveFilePath = saveFilePath.hashCode() + FileUtils2.getExtension(saveFilePath);
		saveFilePath = AppConfig.extractCacheDir + "/" + saveFilePath; 

		// With getFilenameOnly the path is returned without extracting. Otherwise an existing
		// cache file is reused unless forceExtractAgain is set, and null means extraction failed.
		if (getFilenameOnly) return saveFilePath;
		
		if (forceExtractAgain || FileUtils2.notExists(saveFilePath)) {
			if (extractEntry(rar_filename, saveFilePath)) return saveFilePath;
		} else
			return saveFilePath;
		
		return null;
	}
	
	@Override
	public EntryInfo getEntryInfo(String s) {
		if (rarArchive==null || rarArchive.getMainHeader()==null) return null;
		// A trailing slash is dropped and separators are converted, so a query "a/b/" is compared
		// as "a\b". The reported size is the full unpacked size.
		if (s.endsWith("/")) s=s.substring(0,s.length()-1);
		s = s.replace("/", "\\");
		for (FileHeader e : rarArchive.getFileHeaders()) {
			String f =entryName(e);
			if (s.equals(f))
				return new EntryInfo(e.getMTime().getTime(), e.getFullUnpackSize());
		}
		return null;
	}

	@Override
	public ArrayList<String> listDirectory(String dir) {
		ArrayList<String> result = new ArrayList<String>();
		if (rarArchive==null || rarArchive.getMainHeader()==null) return result;
		
		if (dir.endsWith("/"))  dir = dir.substring(0, dir.length()-1);
		// A "?" separates a prefix from the directory, so only the text after the first "?" is
		// compared; for example, "x.rar?img" lists the entries whose parent is "img".
		if (dir.indexOf("?")!=-1)  {
	    	dir = dir.substring(dir.indexOf("?")+1);
		}
		
		for (FileHeader e : rarArchive.getFileHeaders()) {
			String d =entryName(e);
			d = d.replace("\\", "/");
			// the header's directory flag marks a directory entry
			if (FileUtils2.getParentPath(d).equals(dir))
				result.add(d+(e.isDirectory()?"/":""));
		}	
		Collections.sort(result, comparator);
		return result;
	}

	@Override
	public boolean extractEntry(String rar_filename, String saveTo) {
		if (rarArchive==null || rarArchive.getMainHeader()==null) return false;
		
		rar_filename = rar_filename.replace("/", "\\");
		for (FileHeader fileHeader:rarArchive.getFileHeaders()) {
			String f =entryName(fileHeader);
			if(rar_filename.equals(f) ){
				// The parent folder is created first; if that fails, nothing is written.
				if (!FileUtils2.createFolder(FileUtils2.getParentPath(saveTo))) return false;
				
				OutputStream os = null;
				boolean failed = false;
				try{
					os = FileUtils2.openOutputStream(saveTo);
					rarArchive.extractFile(fileHeader, os);
					return true;
				} catch (OutOfMemoryError e) {
					AppConfig.logError(e);
					failed = true;
				} catch (Exception e) {
					AppConfig.logError(e);
					AppConfig.extractError = true;
					failed = true;
				} finally{
					if (!failed) {
						try{
							if(os != null){
								os.close();
							}
						} catch (Exception e) {
							AppConfig.logError(e);
						}
					}
				}

				//failed
				try {
					if(os != null){
						os.close();
					}
					AppConfig.log("error, delete saveTo file: ("+FileUtils2.deleteFile(saveTo)+")"+saveTo, true);
				} catch (Exception e) {
					AppConfig.logError(e);
				}
				return false;
			}
		}
		return false;
	}

	
	public String entryName(FileHeader e) {
		// Prefers the Unicode name and falls back to the plain string name when the Unicode name
		// is empty after trimming.
		String n = e.getFileNameW().trim();
		if (n.length()==0) 
			n=e.getFileNameString().trim();
		return n;
	}
}
