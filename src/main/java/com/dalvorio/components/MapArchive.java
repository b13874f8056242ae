/*
 * Exposes an in-memory map of entry names to bytes, loaded once from the given file, through the
 * ArchiveFile entry interface. The entry list and the name list are each built on first request
 * and then cached. Each entry's handle is its own byte array, which openEntryHandle turns back
 * into a stream.
 */
package com.dalvorio.components;

import com.zenroto.app.MLoader;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MapArchive extends ArchiveFile {

    /**
     * Throws when the loader yields null or an empty map, so a constructed instance holds at least
     * one entry. The message carries the path and the file's formatted header.
     */
    public MapArchive(String zipFile) throws Exception {
        fileBytes = MLoader.loadEntries(zipFile);
        if(fileBytes == null || fileBytes.isEmpty()){
            throw new Exception("Incompatible file:\n"+zipFile+
                    "\n"+AppConfig.formatHeader(FileUtils2.getFileHeader(zipFile)));
        }
    }

    @Override
    public ArrayList<Entry> getEntries() {
        if(fileBytes == null) return null;
        if(entryInfoList != null) return entryInfoList;
        entryInfoList = new ArrayList<>();
        // Order follows HashMap iteration, not the order the entries were loaded in.
        for(String name : fileBytes.keySet()){
            byte[] bytes = fileBytes.get(name);
            // Data is held uncompressed, so size and compressed size are both the byte length.
            // Time 0, no directory flag and an empty comment fill the other fields.
            entryInfoList.add(new Entry(name,bytes.length,bytes.length,
                    0L,false,"",bytes));
        }
        return entryInfoList;
    }

    @Override
    public ArrayList<String> getEntryNames() {
        if(fileBytes == null) return null;
        if(entryNameList != null) return entryNameList;
        entryNameList = new ArrayList<>();
        for(String name : fileBytes.keySet()){
            entryNameList.add(name);
        }
        return entryNameList;
    }

    @Override
    public InputStream openEntryByName(String fileName) {
        if(fileBytes == null) return null;
        for(String name : fileBytes.keySet()){
            if(name.equals(fileName)){
                return FileUtils2.bytesToInputStream(fileBytes.get(name));
            }
        }
        return null;
    }

    @Override
    public InputStream openEntryHandle(Object entryHandle) {
        return FileUtils2.bytesToInputStream((byte[])entryHandle);
    }

    ArrayList<String> entryNameList;
    ArrayList<Entry> entryInfoList;
    private HashMap<String,byte[]> fileBytes;
}
