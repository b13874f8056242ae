package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.InputStream;
import java.util.ArrayList;

// represent the contents of an archivefile (e.g. .zip) as an abstract list of zipentries
public abstract class ArchiveFile {

	// represent an entry in the archivefile
	public class Entry {
		/**
		 * Entry is an inner class, so it must be created through an ArchiveFile instance.
		 * lowerName is lower-cased once, using the default locale.
		 */
		Entry(String filename, long size, long compressed_size, long time, boolean is_directory, String comment, Object handle) {
			this.name=filename;
			this.lowerName=filename.toLowerCase();
			this.size=size;
			this.compressedSize=compressed_size;
			this.time=time;
			this.isDirectory=is_directory;
			this.comment=comment;
			this.handle=handle;
		}
		public String name;
		public String lowerName;
		public long size;
		public long compressedSize;
		public long time;
		public boolean isDirectory;
		public String comment;
		public Object handle; // continuation data - such as the corresponding ZipEntry for a Zip archive
								// such data should make sense only to the archive-file implementation that supplied it
	}

	// open an archivefile from disk, based on its file extension
	static public ArchiveFile openArchive(String archive_filename) throws Exception {
		ArchiveFile result=null;
		String ext=FileUtils2.getExtension(archive_filename);
		
		// Map extensions go to MapArchive. Others try ZipArchive2 first, then ZipArchive.
		if (AppConfig.isMapArchiveExt(ext))
			result=new MapArchive(archive_filename);
		else{
			try{
				result = new ZipArchive2(archive_filename);
			} catch (Exception be){
				AppConfig.logError(be);
				try{
					result = new ZipArchive(archive_filename);
				} catch (Exception e){
					AppConfig.logError(be);
					// When both readers fail, the thrown message comes from the first failure.
					throw new Exception(AppConfig.errorMessage(be));
				}
			}
			
		}
		return result;
	}

	static public ArchiveFile open(String archive_filename) throws Exception {
		return openArchive(archive_filename);
	}

	static public ArchiveFile openArchiveAuto(String archive_filename) throws Exception {
		// With no charset, ZipArchive is built with its one-argument constructor.
		return openArchiveEncoded(archive_filename, null);
	}

	static public ArchiveFile openArchiveEncoded(String archive_filename, String charset) throws Exception {
		ArchiveFile result=null;
		String ext=FileUtils2.getExtension(archive_filename);
		
		if (AppConfig.isMapArchiveExt(ext))
			result=new MapArchive(archive_filename);
		else{
			try{
				// This is the reverse of openArchive: ZipArchive comes first, with ZipArchive2 as
				// a fallback that ignores charset.
				result =charset!=null ? new ZipArchive(archive_filename, charset) :new ZipArchive(archive_filename);
			} catch (Exception be){
				AppConfig.logError(be);
				try{
					result = new ZipArchive2(archive_filename);
				} catch (Exception e){
					AppConfig.logError(be);
					throw new Exception(AppConfig.errorMessage(be));
				}
			}
			
		}
		return result;
	}

	public interface ZipDoneListener {
		void OnZipDone(boolean ok, ArrayList<String> filenames);
	}

	// return a list of all the entries in archivefile
	public abstract ArrayList<Entry> getEntries();
	public abstract ArrayList<String> getEntryNames();

	// open a file in the archive for reading
	public abstract InputStream openEntryByName(String file_in_zip);

	public InputStream readEntry(String file_in_zip) {
		return openEntryByName(file_in_zip);
	}
	/**
	 * handle must be an Entry.handle supplied by the same implementation.
	 */
	public abstract InputStream openEntryHandle(Object handle);
}
