/*
 * Opens ZIP- or RAR-format archives behind one abstract reader, and pulls covers and single
 * entries out of them. openArchive picks a concrete reader by file extension and falls back to the
 * other format when the first one lists no entries. resolveArchivePath turns an "archive?entry"
 * path into a file in the extract folder, extracting it on first use. extractCover saves the first
 * image entry as a cover unless one is already saved. Subclasses supply listing, reading and
 * extracting, and can sort listings with the shared comparator.
 */
package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class ArchiveReader {
  /**
   * Date and size of one entry, as returned by getEntryInfo; being a non-static inner class, it
   * needs an enclosing reader instance to be created.
   */
  public class EntryInfo {
    public long date, size;
    public EntryInfo(long date, long size) {
      this.date=date;
      this.size=size;
    }
  }

  /**
   * Returns at once when "<archive file name>_1.png" already exists in the cover folder. A null
   * zip is opened from filename, and a null picName becomes the first entry in listEntries order
   * whose extension counts as an image. An OutOfMemoryError is caught and ignored; other
   * exceptions are reported.
   */
  public static void extractCover(String filename, ArchiveReader zip, String picName) {
    if (FileUtils2.fileExists(AppConfig.coverFolder+"/"+FileUtils2.getFilename(filename)+"_1.png")) return;
    try {
      
      if (zip==null) {
        zip = openArchive(filename);
      }
        
      if (picName==null) {
        ArrayList<String> files = zip.listEntries();
        for (String fn: files) {
          if (AppConfig.isImageExtension(FileUtils2.getExtension(fn))) {
            picName = fn;
            break;
          }
        }
      }
        
      // No image entry was found, so nothing is saved.
      if (picName==null) return;

      AppConfig.saveCover(AppConfig.decodeImage(FileUtils2.openStream(zip.readEntry(picName, false, false)), 0, 1), filename, false);
 
    } catch (OutOfMemoryError e){
    } catch (Exception e){
    	AppConfig.error(e);
    }
    
  }
  
  public static ArchiveReader newZipReader(String filename) {
    ZipArchiveSource zipper = new ZipArchiveSource(filename);
    return zipper;
  }

  /**
   * Only names ending in .zip, .rar, .cbz or .cbr (any case), or containing "?", get a reader;
   * others return null. Text from "?" on is dropped, so "a.cbr?p1.jpg" opens "a.cbr" with the RAR
   * reader first.
   */
  public static ArchiveReader openArchive(String filename) {
    int pos = filename.indexOf("?");
    String s=filename.toLowerCase();
    if (s.endsWith(".zip") || s.endsWith(".rar") || s.endsWith(".cbz") || s.endsWith(".cbr") || pos!=-1) {
    } else return null;
    
    if (pos!=-1) filename=filename.substring(0, pos);
    
    ArchiveReader r0 = null;
    // If the RAR reader lists nothing, a ZIP reader is tried and kept only if it lists entries, so
    // an archive whose extension names the other format can still be read. A failure in the
    // fallback is reported and the empty reader is returned.
    if (filename.toLowerCase().endsWith(".rar")|| filename.toLowerCase().endsWith(".cbr")) {    
      r0 = new RarArchive(filename);
      if (r0.listEntries().size()==0) {
        try {
          ArchiveReader r1 = new ZipArchiveSource(filename);
          if (r1.listEntries().size()>0) {
            r0 = r1;
          }

        } catch (Exception e){
          AppConfig.error(e);
        }         
      }
      return r0;
    } else {
      // Mirror case: ZIP first, then RAR. A "?" name without a known extension also lands here.
      r0 = new ZipArchiveSource(filename);
      if (r0.listEntries().size()==0) {
        try {
          ArchiveReader r1 = new RarArchive(filename);
          if (r1.listEntries().size()>0) {
            r0 = r1;
          }
        } catch (Exception e){
        	AppConfig.error(e);
        }          
      }
      return r0;      
    }
  }

  public static String getArchivePath(String fn) {
    return resolveArchivePath(fn, false);
  }

  /**
   * A path without "?" comes back unchanged. Otherwise the target is extractFolder plus the safe
   * form of archive base name and entry name joined, e.g. "/sd/b.zip?img/1.jpg" uses
   * toSafeFilename("b.zipimg/1.jpg"). With nameOnly, or when the target already exists, that name
   * is returned without extracting. Here the format is chosen by extension alone, with no
   * fallback, and a failed extraction yields null.
   */
  public static String resolveArchivePath(String fn, boolean nameOnly) {
    int pos = fn.indexOf("?");
    if (pos==-1) return fn;
    String zipFileName = fn.substring(0, pos);
    String entryName = fn.substring(pos+1);
    String expandedFilename = AppConfig.extractFolder + "/" + FileUtils2.toSafeFilename(FileUtils2.getFilename(zipFileName)+entryName);
    if (!nameOnly && FileUtils2.isMissing(expandedFilename)) { // ok, try to expand it
      boolean rar= zipFileName.toLowerCase().endsWith(".rar") || zipFileName.toLowerCase().endsWith(".cbr");
      ArchiveReader archive = rar?new RarArchive(zipFileName):new ZipArchiveSource(zipFileName);
      if (archive.extractEntry(entryName, expandedFilename))
          return expandedFilename; // success
      else
          return null;
    } else {
      return expandedFilename;
    }
  }

  public abstract ArrayList<String> listEntries();
  public abstract ArrayList<String> listImages(boolean fullPath);
  public abstract ArrayList<String> listDirectory(String path);
  public abstract boolean extractEntry(String path, String savePath);
  public abstract String readEntry(String path, boolean binary, boolean html);
  public abstract EntryInfo getEntryInfo(String path);

  /**
   * Orders names ending in "/" before all others, then priority files, then by case-insensitive
   * name; for example, "a/" sorts before "Z.txt".
   */
  protected Comparator<? super String> comparator = new Comparator<String>() {

    @Override
    public int compare(String s1, String s2) {
      boolean d1 = s1.endsWith("/");
      boolean d2 = s2.endsWith("/");
      //always put dirs at the top, then priority files
      if (d1 && !d2) return -1;
      if (d2 && !d1) return 1;
      boolean t1 = AppConfig.isPriorityFile(s1);
      boolean t2 = AppConfig.isPriorityFile(s2);
      if (t1 && !t2) return -1;
      if (t2 && !t1) return 1;
      return s1.compareToIgnoreCase(s2);
    }

  };

}
