/*
 * Packs a folder into a zip and unpacks a zip into a folder, and also exposes an opened ZipFile
 * through the ArchiveFile entry interface. In numbered mode, packing names each file entry
 * tagFolder/N.tag and appends a _names.list entry whose N-th line is the file's original path;
 * extraction reads that list back to restore the names. The static pendingNames and tagFolder
 * carry this state, so initNameList must run before any file is tagged and writeNamesList must
 * come last. Extraction skips ignored names and paths outside the target, and reports through a
 * ZipDoneListener and a returned message.
 */
package com.dalvorio.components;

import android.graphics.Bitmap;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.brirator.aaa.FileUtils2;
import com.brirator.aaa.WebBook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipArchive2 extends ArchiveFile {
    // manifest stored inside zip
    public static final String NAMES_LIST_FILE = "_names.list";
    /**
     * Original paths in tagging order; a path's 1-based position is the N in its N.tag entry name.
     * It is static and shared by every packing call.
     */
    private static ArrayList<String> pendingNames;
    /**
     * First path segment of every numbered entry, taken from the source folder's file name.
     */
    private static String tagFolder;
    private ZipFile zipFile;

    public ZipArchive2(ZipFile zf){
        zipFile = zf;
    }

    /**
     * Walks the tree depth-first. zip_dir is a fixed prefix on disk and curr_dir is the path
     * relative to it, which doubles as the entry name, so folder /a/b/app gives entries like
     * app/x.txt. Files matching isIgnoredFile are dropped, and a directory whose list returns null
     * adds nothing.
     */
    private static void writeRecursive(String zip_dir, String curr_dir, ZipOutputStream outZip,
                                       boolean useNumFilename) throws Exception {
        int i;
        File file = new File(zip_dir + curr_dir);
        if (file.isFile()) {
            if(isIgnoredFile(file.getAbsolutePath())) return;
            // In numbered mode the relative path is recorded in the list and the entry is named
            // tagFolder/N.tag instead.
            String entryPath = useNumFilename ? nextTagPath(curr_dir) : curr_dir;
            ZipEntry entry = new ZipEntry(entryPath);
            FileInputStream input = new FileInputStream(file);
            outZip.putNextEntry(entry);
            byte[] buffer = new byte[4096];
            // The loop starts at 0, so the first pass writes nothing. Reads happen in the update
            // step, and the loop ends when read returns -1.
            for (int i2 = 0; i2 != -1; i2 = input.read(buffer)) {
                if (i2 > 0) {
                    outZip.write(buffer, 0, i2);
                }
            }
            input.close();
            outZip.closeEntry();
        } else {
            String[] list = file.list();
            if (list != null) {
                for (i = 0; i < list.length; i++) {
                    writeRecursive(zip_dir, curr_dir + File.separator + list[i], outZip, useNumFilename);
                }
            }
        }
    }

    // zip a folder recursively into a zip file
    public static void zipSource(String folder, String zip_filename) throws Exception {
        zipWithOptions(folder, zip_filename, false, false);
    }

    // zip with options: optionally use numbered entry names and include books
    public static void zipWithOptions(String folder, String zip_filename,
                                      boolean useNumFilename, boolean includeBooks) throws Exception {
        // Resets the static list before anything is tagged, because nextTagPath and addTaggedFile
        // append to it.
        if (useNumFilename) initNameList(folder);
        ZipOutputStream zip = new ZipOutputStream(FileUtils2.openOutputStream(zip_filename));
        File sourceFile = new File(folder);
        // Passing the parent plus a trailing separator and the folder's own name makes entry names
        // start with that name, which matches tagFolder.
        writeRecursive(sourceFile.getParent() + File.separator, sourceFile.getName(), zip, useNumFilename);
        if (includeBooks) addBooksToZip(zip);
        // Written after every tagged entry, book files included, so line N of the list belongs to
        // N.tag.
        if (useNumFilename) writeNamesList(zip);
        zip.finish();
        zip.close();
    }

    /**
     * Copies one file into the zip under the given entry path. Returns false without touching the
     * stream when the file is missing, and false after logging when copying throws.
     */
    public static boolean addFileEntry(ZipOutputStream outZip, String srcFile, String entryPath){
        if(FileUtils2.fileExists(srcFile)){
            try{
                ZipEntry entry = new ZipEntry(entryPath);
                FileInputStream input = new FileInputStream(new File(srcFile));
                outZip.putNextEntry(entry);
                byte[] buffer = new byte[4096];
                int length;
                while(true) {
                    length = input.read(buffer);
                    if (length == -1) break;
                    else if (length > 0) {
                        outZip.write(buffer, 0, length);
                    }
                }
                input.close();
                outZip.closeEntry();
                AppConfig.log("add zip: "+srcFile);
                return true;
            } catch (Exception e) {
                AppConfig.logError(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Compresses the string's UTF-8 bytes in zlib format. Closing the deflater finishes the stream
     * before toByteArray reads it. On an exception it returns whatever bytes were produced so far.
     */
    public static byte[] deflate(String input){
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        try{
            DeflaterOutputStream deflater = new DeflaterOutputStream(byteOS);
            deflater.write(input.getBytes("UTF-8"));
            deflater.flush();
            deflater.close();
            byteOS.close();
        }catch(Exception e) {
            AppConfig.logError(e);
        }
        return byteOS.toByteArray();
    }

    /**
     * Reverses deflate and decodes the result as UTF-8. Returns null when the data can't be
     * inflated.
     */
    public static String inflate(byte[] bytes){
        ByteArrayInputStream byteIS = new ByteArrayInputStream(bytes);
        InputStream streamIS = new InflaterInputStream(byteIS);
        ByteArrayOutputStream byteOS =  new ByteArrayOutputStream();
        try{
            byte[] buffer = new byte[1024];
            while(true){
                int length = streamIS.read(buffer);
                if(length <= 0)
                    break;
                byteOS.write(buffer, 0, length);
            }
            streamIS.close();
            byteIS.close();
            byteOS.close();
            return new String(byteOS.toByteArray(),"UTF-8");
        }catch(Exception e) {
            AppConfig.logException(e,true);
            return null;
        }
    }

    /**
     * Maps a numbered entry back to its original path. If the base name of x/3.tag parses to 3,
     * nameList.get(2) is used. Names without .tag, or whose number falls outside 1..size, keep the
     * entry name. In book-only mode a path containing /.Books/ is redirected by mapBooksPath
     * instead of being placed under dest_folder.
     */
    private static String resolveEntryName(String dest_folder,
            String entryName, ArrayList<String> nameList, boolean forseekbooksOnly){
        int index = 0;
        if (entryName.endsWith(".tag")) index = FileUtils2.string_num(FileUtils2.getNameWithoutExtension(entryName));
        if (index > 0 && index <= nameList.size()) entryName = nameList.get(index - 1);
        if (forseekbooksOnly && isBookFile(entryName)) return mapBooksPath(entryName);
        // compose dest filename based on dest_folder
        return dest_folder + "/" + entryName;
    }

    /**
     * Wraps the same ZipFile to scan its entry names and returns the lines of the first entry
     * ending in _names.list. Returns null when there is none, and extraction then keeps the raw
     * entry names.
     */
    private static ArrayList<String> readNamesList(ZipFile zfile, String zip_filename, boolean forseekbooksOnly){
        ArchiveFile zipArchive = new ZipArchive2(zfile);
        for(String zipname : zipArchive.getEntryNames())
            if(zipname.endsWith(NAMES_LIST_FILE))
                return FileUtils2.readLines(zipArchive.openEntryByName(zipname));
        return null; // with no list file
    }

    private static String nextTagPath(String filename){
        // Appending before taking the size makes the first file 1.tag, which matches the index - 1
        // lookup in resolveEntryName.
        pendingNames.add(filename);
        return tagFolder+"/"+pendingNames.size()+".tag";
    }

    private static void initNameList(String startingFolder) {
        pendingNames = new ArrayList();
        tagFolder = FileUtils2.getFileName(startingFolder);
    }

    /**
     * Matches by substring or suffix on the lowercased full path, and any single match makes the
     * file ignored and logs it. It is applied to absolute source paths when packing and to
     * destination paths when extracting.
     */
    private static boolean isIgnoredFile(String filename){
        // files matching these patterns are skipped
        String fName = filename.toLowerCase();
        boolean result = true;
        if (fName.indexOf("/cache") == -1
                && fName.indexOf("_cache/") == -1
                && fName.indexOf("/google_") == -1
                && fName.indexOf("webview") == -1
                && fName.indexOf("/info.xml") == -1
                && fName.indexOf("/loc_sdk_lite") == -1
                && fName.indexOf("/um") == -1
                && fName.indexOf("beta_values") == -1
                && fName.indexOf("/files/") == -1

                && fName.indexOf("/shaders/") == -1
                && fName.indexOf("/app_") == -1
                && fName.indexOf("/tx_") == -1
                && fName.indexOf("/oat/") == -1
                && fName.indexOf("/gdt") == -1
                && fName.indexOf("wxop_") == -1
                && fName.indexOf("_qq_") == -1
                && fName.indexOf("adsdk") == -1
                && fName.indexOf("profiles_") == -1
                && fName.indexOf("_dex") == -1
                && fName.indexOf("msp.db") == -1
                && fName.indexOf("/bugly") == -1
                && fName.indexOf(".dex") == -1
                && fName.indexOf("/lib/") == -1
                && fName.indexOf("/ttopen") == -1
                && fName.indexOf("/bytedance") == -1

                && fName.indexOf("auto_collect.json") == -1

                && !fName.endsWith(".wj")
                && !fName.endsWith(".wj2")
                && !fName.endsWith(".sub")
                && !fName.endsWith(".so")
                && !fName.endsWith("settings.xml")
                && !fName.endsWith(".wlink")) {
            result = false;
        }
        if (result) {
            AppConfig.log("*ignore: " + fName);
        }
        return result;
    }

    private static boolean isBookFile(String fileName){
        return fileName.contains("/.Books/");
    }

    /**
     * Compares canonical paths, which resolves .. segments. A separator is added to the base so
     * that a sibling such as /a/bc doesn't pass as inside /a/b. Any IO failure counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path){
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (Exception e) {
            AppConfig.logError(e);
            return false;
        }
    }

    /**
     * Keeps the path from the slash after .Books onward and puts the books path in front, so
     * /x/.Books/n/a.txt becomes getBooksPath() + /n/a.txt. A path with /.Books/ at index 0, or
     * without it, is returned unchanged.
     */
    private static String mapBooksPath(String fileName){
        int bookTACFolderIndex = fileName.indexOf("/.Books/");
        if(bookTACFolderIndex > 0){
            fileName = AppConfig.getBooksPath() + fileName.substring(bookTACFolderIndex + 7);
        }
        return fileName;
    }

    private static void writeNamesList(ZipOutputStream zipOS){
        // nothing to write when no names were collected
        if(pendingNames.size() == 0) return;
        try {
            ZipEntry entry = new ZipEntry(tagFolder + "/" + NAMES_LIST_FILE);
            String entries = "";
            // One original path per line, in tag order, so line N belongs to N.tag.
            for (String eName : pendingNames) entries += eName + "\n";
            // Clears the static list once its contents are captured, so a later numbered pack must
            // call initNameList again.
            pendingNames = null;
            InputStream inputS = FileUtils2.stringToInputStream(entries);
            zipOS.putNextEntry(entry);
            byte[] buffer = new byte[4096];
            while(true){
                int length = inputS.read(buffer);
                if(length == -1) break;
                else if(length > 0) {
                    zipOS.write(buffer, 0, length);
                }
            }
            zipOS.closeEntry();
            return;
        }catch(Exception e){
            AppConfig.logError(e);
        }
    }

    // return false if the file does not exist or could not be added
    private static boolean addTaggedFile(ZipOutputStream outZip, String bookFile){
        if(FileUtils2.fileExists(bookFile)) {
            try {
                // Adding before taking the size makes the size equal to this file's 1-based tag
                // number.
                pendingNames.add(bookFile);
                String tagPath = tagFolder+"/"+pendingNames.size()+".tag";
                ZipEntry entry = new ZipEntry(tagPath);
                FileInputStream input = new FileInputStream(new File(bookFile));
                outZip.putNextEntry(entry);
                byte[] buffer = new byte[4096];
                while(true){
                    int length = input.read(buffer);
                    if (length == -1) break;
                    else if (length > 0) {
                        outZip.write(buffer, 0, length);
                    }
                }
                input.close();
                outZip.closeEntry();
                AppConfig.log("zip: "+bookFile);
                return true;
            } catch (Exception e) {
                AppConfig.logError(e);
                pendingNames.remove(bookFile);
            }
        }
        return false;
    }

    /**
     * Collects web book files from the database, then from the first 80 recent files at most,
     * skipping duplicates and missing files. For each book it tags the book file, its folder's
     * .sources and the property files in a subfolder named by the text read from the book file.
     * addTaggedFile skips files that don't exist, so an absent property just leaves no entry.
     * initNameList must have run first, since every file goes through the numbered list.
     */
    private static void addBooksToZip(ZipOutputStream outZip){
        ArrayList<String> books = new ArrayList<String>();
        for(BookDatabase.BookRecord recd : BookDatabase.getBooks()){
            if(AppConfig.isWebBookFile(recd.filename) && FileUtils2.fileExists(recd.filename))
                books.add(recd.filename);
        }
        for(int i=0; i<AppConfig.getRecentFiles().size() && i<80; i++){
            if(AppConfig.isWebBookFile(AppConfig.getRecentFiles().get(i))
                    && !books.contains(AppConfig.getRecentFiles().get(i))
                    && FileUtils2.fileExists(AppConfig.getRecentFiles().get(i)))
                books.add(AppConfig.getRecentFiles().get(i));
        }
        for (String bookFile : books) {
            AppConfig.log("[zip]"+bookFile);
            String shortname = WebBook.readFileText(bookFile);
            String folder = FileUtils2.getParentPath(bookFile);
            String propFolder = folder+"/"+shortname;
            addTaggedFile(outZip,bookFile);
            addTaggedFile(outZip,folder+"/.sources");
            addTaggedFile(outZip,propFolder+"/.name");
            addTaggedFile(outZip,propFolder+"/.author");
            addTaggedFile(outZip,propFolder+"/.chapters");
            addTaggedFile(outZip,propFolder+"/.latestc");
            addTaggedFile(outZip,propFolder+"/.url");
            addTaggedFile(outZip,propFolder+"/.description");
            addTaggedFile(outZip,propFolder+"/.tag");
            // Without a .cover, a small PNG thumbnail beside the properties is used. If there is
            // none, one is made from the full cover by scaling it to 96 pixels wide with the same
            // aspect ratio, so 300x450 becomes 96x144; covers 96 wide or narrower are saved
            // unscaled.
            if(!addTaggedFile(outZip,propFolder+"/.cover")){
                String thumbFile=propFolder+"/"+FileUtils2.getNameWithoutExtension(bookFile)+"_s.png"; // small cover
                if(FileUtils2.fileExists(thumbFile)) {
                    addTaggedFile(outZip, thumbFile);
                }else {
                    String coverFile = propFolder+"/"+FileUtils2.getNameWithoutExtension(bookFile)+".png";
                    // Falls back to the app's cover location when no PNG sits beside the
                    // properties.
                    if(!FileUtils2.fileExists(coverFile)) coverFile = AppConfig.getCoverFile(bookFile);
                    if (FileUtils2.fileExists(coverFile)){
                        try {
                            Bitmap cover = FileUtils2.decodeBitmap(
                                    FileUtils2.openInputStream(AppConfig.getContext(), coverFile));
                            if (cover.getWidth() > 96) {
                                cover = FileUtils2.scaleBitmap(cover, 96, (cover.getHeight() * 96 / cover.getWidth()));
                            }
                            FileUtils2.saveBitmap(cover,thumbFile);
                            cover.recycle();
                        }catch(Throwable t){
                            AppConfig.logError(t);
                        }
                        if(FileUtils2.fileExists(thumbFile))
                            addTaggedFile(outZip, thumbFile); // add for later extract from zip
                    }
                }
            }
        }
    }

    /**
     * Plain extraction: errors abort, entry names are not remapped and book-only mode is off.
     */
    public static String zipToFolder(String zip_filename, String dest_folder,
            boolean newSubFolder, ZipDoneListener onZipDone){
        return extractZip(zip_filename,dest_folder,newSubFolder,onZipDone,false,false,false);
    }

    /**
     * Returns null on success or a short error string otherwise, and reports the outcome to
     * onZipDone, when given, with the files written so far.
     */
    public static String extractZip(String zip_filename, String dest_folder,
            boolean newSubFolder, ZipDoneListener onZipDone, boolean hideError,
            boolean useNumFilename, boolean forseekbooksOnly){
        // step 1:
        // only check that zip_filename is a file, not that it is a zip
        File zipFile = new File(zip_filename);
        if(!zipFile.isFile()){
            if (onZipDone != null)
                onZipDone.OnZipDone(false,null);
            return "invalided file";
        }

        // step 2:
        // to figure out where to put the unziped files
        String toFolder="";
        ArrayList<String> unzipFiles = new ArrayList<String>();
        // With newSubFolder set, a.zip extracted into /d goes to /d/a.
        if(newSubFolder)
            toFolder = dest_folder + "/" + FileUtils2.getNameWithoutExtension(zip_filename);
        else
            toFolder = dest_folder;
        // A plain file at the target path is deleted so the folder can be created there.
        if(new File(toFolder).isFile()) //delete file if toFolder is a file
            FileUtils2.deleteFile(toFolder);
        if(!FileUtils2.folderExists(toFolder)) //make dir
            FileUtils2.createFolder(toFolder);

        ZipFile zFile = null;
        try{
            zFile = new ZipFile(zipFile);
            AppConfig.log("unzip start...");
            InputStream input = null;
            ArrayList<String> numFileList =
                    useNumFilename ? readNamesList(zFile, zip_filename, forseekbooksOnly) : null;
            for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>)zFile.entries();
                 entries.hasMoreElements();) {
                OutputStream output = null;
                try {
                    ZipEntry entry = entries.nextElement();
                    String destName = toFolder + "/" + entry.getName();
                    // get the correct filename
                    boolean passWriteFile = false;
                    // Remapping only happens when a names list was found, and the list entry
                    // itself is never extracted.
                    if(useNumFilename && numFileList != null){
                        if (entry.getName().endsWith(NAMES_LIST_FILE)) continue;
                        destName = resolveEntryName(toFolder,entry.getName(),numFileList,forseekbooksOnly);
                    }
                    // write the bytes into the file
                    AppConfig.logMessage("unzip: "+destName,true);
                    // Skip checks in order: ignored names; paths resolving outside the target
                    // folder, except book files in book-only mode that land inside the books path;
                    // then, in book-only mode, book files already on disk, which are kept rather
                    // than overwritten.
                    if(isIgnoredFile(destName)) passWriteFile = true;
                    else if(!isInsideFolder(toFolder, destName)
                            && !(forseekbooksOnly && isBookFile(destName)
                                && isInsideFolder(AppConfig.getBooksPath(), destName))) {
                        passWriteFile = true;
                        AppConfig.log("skip entry outside target folder: " + destName);
                    }
                    else if(forseekbooksOnly && isBookFile(destName) && FileUtils2.fileExists(destName)) {
                        passWriteFile = true;
                        AppConfig.log("book file exists");
                    }
                    if(!passWriteFile) {
                        input = zFile.getInputStream(entry);
                        // make dir for files, since folder entries may be missing from the zip
                        if (!FileUtils2.folderExists(FileUtils2.getParentPath(destName)))
                            FileUtils2.createFolder(FileUtils2.getParentPath(destName));
                        byte[] buffer = new byte[1024];
                        int length;
                        while (true) {
                            length = input.read(buffer);
                            if (length <= 0) break;
                            else {
                                // The output file opens on the first non-empty read, so an empty
                                // entry creates no file, though its path is still added to the
                                // result list.
                                if (output == null) output = FileUtils2.openOutputStream(destName);
                                output.write(buffer, 0, length);
                            }
                        }
                        input.close();
                        unzipFiles.add(destName);
                    }
                } catch (Throwable th) {
                    // With hideError the failing entry is skipped and extraction goes on.
                    // Otherwise the callback gets failure with the files written so far and the
                    // method returns. Either way a partly written output is closed.
                    try {
                        AppConfig.logError(th);
                        if (!hideError) {
                            if (onZipDone != null)
                                onZipDone.OnZipDone(false, unzipFiles);
                            return "zip failed";
                        }
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                                AppConfig.logError(e);
                            }
                        }
                    }
                    continue;
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e2) {
                    AppConfig.logError(e2);
                }
            }
        }catch(Throwable t){
            AppConfig.logError(t);
            if(onZipDone != null)
                onZipDone.OnZipDone(false,unzipFiles);
            return "IO failed";
        }finally{
            // This finally block closes the ZipFile on every exit from the try, including the
            // early return above.
            if(zFile != null){
                try{
                    zFile.close();
                }catch(Exception e){
                    AppConfig.logError(e);
                }
            }
        }
        if(onZipDone != null)
            onZipDone.OnZipDone(true,unzipFiles);
        return null;
    }

    @Override
    public ArrayList<Entry> getEntries() {
        // Built once and cached. Each Entry's handle is the ZipEntry itself, which openEntryHandle
        // passes back to getInputStream. Sizes come from the zip headers and can be -1 when
        // unknown.
        if(zipFile == null) return null;
        if(entryInfos != null) return entryInfos;
        entryInfos = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()){
            ZipEntry entry = entries.nextElement();
            entryInfos.add(new Entry(entry.getName(),entry.getSize(),entry.getCompressedSize(),
                    entry.getTime(),entry.isDirectory(),entry.getComment(),entry));
        }
        return entryInfos;
    }

    @Override
    public ArrayList<String> getEntryNames() {
        // Cached after the first call, in the zip's entry order.
        if(zipFile == null) return null;
        if(entryNames != null) return entryNames;
        entryNames = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()){
            ZipEntry entry = entries.nextElement();
            entryNames.add(entry.getName());
        }
        return entryNames;
    }

    @Override
    public InputStream openEntryByName(String fileName) {
        // Scans linearly for an exact name match. Returns null when nothing matches or the stream
        // can't be opened.
        if (zipFile == null) return null;
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(fileName)) {
                    return zipFile.getInputStream(entry);
                }
            }
        } catch(Exception e) {
            AppConfig.logError(e);
        }
        return null;
    }

    @Override
    public InputStream openEntryHandle(Object entryHandle) {
        // Expects a ZipEntry handle as produced by getEntries, and returns null if opening fails.
        try{
            return zipFile.getInputStream((ZipEntry)entryHandle);
        }catch(Exception e){
            AppConfig.logError(e);
        }
        return null;
    }

    public ZipArchive2(String zip_filename) throws Exception {
        // Opens the zip immediately, so an unreadable or non-zip file throws here.
        zipFile = new ZipFile(new File(zip_filename));
    }

    /**
     * Caches filled on the first getEntryNames and getEntries calls; null until then.
     */
    ArrayList<String> entryNames;
    ArrayList<Entry> entryInfos;
}
