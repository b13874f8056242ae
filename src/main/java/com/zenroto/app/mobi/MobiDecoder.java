/*
 * Wraps a native document handle opened from a file name and turns its byte results into Java
 * strings, bitmaps and table-of-contents entries. The constructor loads libmobi2.so from the app's
 * files directory, copying it from assets first if it is missing. It then opens the handle and
 * builds a charset decoder from the encoding the native side reports. Every other method passes
 * that handle to a native call, so the constructor must succeed before any of them, and close ends
 * their use. ImageStream reads through setImageIndex and readImageData, and TextStream reads
 * through prepareTextRead and readTextData.
 */
package com.zenroto.app.mobi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class MobiDecoder
{

    private static final String TAG = MobiDecoder.class.getCanonicalName();
    public static final String IMAGE_PREFIX = "image-";


    /**
     * One table-of-contents entry, built by getTocEntries from three parallel native arrays at the
     * same index.
     */
    public static final class TocEntry
    {
        public String title;
        public int position; // position in the text
        public int indent; // indentation level
    }

    private Context context = null;
    private int handle = 0;
    private String encoding = null;
    private CharsetDecoder decoder = null;

    /**
     * Throws IOException when the library cannot be loaded or when nativeOpen returns a zero
     * handle. The decoder drops malformed and unmappable bytes instead of raising errors, so
     * decodeRange's fallback is reached only if decoding still throws.
     */
    public MobiDecoder(Context context, String name) throws IOException {
        this.context = context;
        if (!loadNativeLibrary())
            throw new IOException("Incompatible device CPU: " + Build.CPU_ABI);
    	handle = nativeOpen(name);
        if (handle == 0)
            throw new IOException("invalid name " + name);
        decoder = Charset.forName(getEncodingName()).newDecoder()
            .onMalformedInput(CodingErrorAction.IGNORE)
            .onUnmappableCharacter(CodingErrorAction.IGNORE);
    }


    /**
     * Creates libDir when it is not a directory, then copies an asset under mobi/ to overname and
     * returns the result of the copy. Any exception is logged and reported as false.
     */
    private static boolean extractLibrary(AssetManager am, File libDir, String overname)
    {
        try {

            if (!libDir.isDirectory()) {
                FileUtils2.createDirs(libDir.getAbsolutePath());
            }

            return FileUtils2.copyAsset(am, "mobi/" + AppConfig.getAssetName(1),overname );

        } catch(Exception e) {

            AppConfig.logError(e);
        }
        return false;
    }


    private boolean loadNativeLibrary()
    {
        File libDir = context.getFilesDir();
        // The library path is fixed inside the files directory, so once the file exists it is
        // loaded on later runs without reading the assets again.
        String libName =  libDir.getAbsolutePath() + "/libmobi2.so";

        if (!FileUtils2.exists(libName) && !extractLibrary(context.getAssets(), libDir, libName))
        {
            return false;
        }
        // System.load needs an absolute path. If it throws UnsatisfiedLinkError, the error is not
        // caught here and passes out of the constructor.
        System.load(libName);
        return true;
    }

    public boolean setTextSection(int idx)
    {
        return nativeSetReadTextSection(handle, idx);
    }

    private native int nativeOpen(String name);
    private native void nativeClose(int handle);
    private native boolean nativeSetReadTextSection(int handle, int idx);
    private native int[] nativeGetImageIndices(int handle);
    private native boolean nativeSetReadImageIndex(int handle, int idx);
    private native boolean nativePrepareTextRead(int handle);
    private native int nativeReadText(int handle, byte[] data);
    private native int nativeReadImageData(int handle, byte[] data);
    private native int nativeGetEncoding(int handle);
    private native int nativeGetCoverImageIndex(int handle);
    private native int nativeGetThumbImageIndex(int handle);
    private native byte[] nativeGetPublisher(int handle);
    private native byte[][] nativeGetAuthors(int handle);
    private native byte[][] nativeGetSubjects(int handle);
    private native byte[] nativeGetPublishingDate(int handle);
    private native byte[] nativeGetISBN(int handle);
    private native byte[] nativeGetDescription(int handle);
    private native byte[] nativeGetContributor(int handle);
    private native String nativeGetDocName(int handle);
    private native long nativeGetTotalSize(int handle);
    private native byte[][] nativeGetTocTitles(int handle);
    private native int[] nativeGetTocPositions(int handle);
    private native int[] nativeGetTocIndents(int handle);
    private native int[] nativeGetTocLengths(int handle);


    /**
     * Releases the native handle that every other method and both streams use, so call it only
     * after they are finished.
     */
    public void close()
    {
        nativeClose(handle);
    }

    public String decode(byte[] data)
    {
        return decodeRange(data, 0, data.length);
    }

    /**
     * Decodes length bytes starting at offset with the shared charset decoder. If that throws, the
     * error is logged and the bytes are decoded with the platform default charset instead. If that
     * also fails, the result is an empty string.
     */
    public String decodeRange(byte[] data, int offset, int length)
    {

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
            return decoder.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            AppConfig.logError(e);
            try {
                return new String(data, offset, length);
            } catch (Exception e1) {
                AppConfig.logError(e1);
                return "";
            }
        }
    }

    public String decodeDefault(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    /**
     * Decodes in passes that each write at most 1024 chars into a fresh array, appending only the
     * chars actually written. Example: length 2500 gives three passes, with counts 1024, 1024 and
     * 452. Each pass decodes from the ByteBuffer's current position, and offset only bounds the
     * number of passes.
     */
    public String decodeChunked(byte[] data, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        int buflen = 1024;
        int count;
        StringBuilder sb = new StringBuilder();
        int end = offset + length;
        // The decoder is shared and may hold state from an earlier call, so it is reset before the
        // incremental decode calls.
        decoder.reset();
        while (offset < end) {
            char[] buf = new char[buflen];
            count = Math.min(buflen, end - offset);
            CharBuffer out = CharBuffer.wrap(buf);
            decoder.decode(buffer, out, true);
            sb.append(new String(buf, 0, out.position()));
            offset += count;
        }
        return sb.toString();
    }

    /**
     * A null array becomes an empty array, so getAuthors and getSubjects never return null. Each
     * element is passed through decode.
     */
    private String[] decodeStrings(byte[][] data)
    {
        if (data == null)
            return new String[0];
        String[] list = new String[data.length];
        for (int i = 0; i < data.length; ++i) {
            list[i] = decode(data[i]);
        }
        return list;
    }

    /**
     * Caches the first answer in encoding. Code 1252 maps to cp1252, while 65001 and every other
     * value map to utf-8, so an unrecognised code still yields a name Charset.forName accepts.
     */
    private String getEncodingName() {
        if (encoding != null)
            return encoding;
        int enc = nativeGetEncoding(handle);
        switch (enc) {
        case 1252: encoding = "cp1252"; break;
            case 65001: default:
            if (enc != 65001) {
                encoding = "utf-8";
                String l = "unknown encoding: " + enc;
            } else {
                encoding = "utf-8";
            }
        }
        return encoding;
    }

    public String[] getAuthors()
    {
        return decodeStrings(nativeGetAuthors(handle));
    }

    public int getCoverImageIndex()
    {
        return nativeGetCoverImageIndex(handle);
    }

    public CharsetDecoder getDecoder()
    {
        return decoder;
    }

    public String getDescription()
    {
        byte[] data = nativeGetDescription(handle);
        // A missing description is returned as an empty string, not null.
        return data == null ? "" : decode(data);
    }

    /**
     * Decodes the image at index by streaming its bytes into BitmapFactory. The result is null if
     * the stream cannot be built or if the bytes do not decode as an image.
     */
    public Bitmap getImage(int index)
    {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new ImageStream(this, index));
        } catch (IOException e) {
            AppConfig.logError(e);
            String l = "get-image: no image at " + index;
        }
        return bitmap;
    }

    /**
     * The inverse of imageUrl: "image-12" gives getImage(12). A null url, a url without the
     * prefix, or a suffix that is empty or not a number gives null.
     */
    public Bitmap getImageByUrl(String url)
    {
        if (url == null)
            return null;
        if (url.startsWith(IMAGE_PREFIX)) {
            try {
                return getImage(Integer.valueOf(url.substring(IMAGE_PREFIX.length())));
            } catch (NumberFormatException e) {
                AppConfig.logError(e);
            }
        }
        return null;
    }

    public int[] getImageIndices()
    {
        return nativeGetImageIndices(handle);
    }

    public String imageUrl(int index)
    {
        return IMAGE_PREFIX + index;
    }

    public String[] getSubjects()
    {
        return decodeStrings(nativeGetSubjects(handle));
    }

    public int getThumbImageIndex()
    {
        return nativeGetThumbImageIndex(handle);
    }

    public String getDocName()
    {
        return nativeGetDocName(handle);
    }

    /**
     * Returns null if any of the three native arrays is null or if their lengths differ. Otherwise
     * entry i takes its title, position and indent from index i, and a null title becomes an empty
     * string.
     */
    public TocEntry[] getTocEntries()
    {
        TocEntry[] entries = null;
        byte[][] refTitles = nativeGetTocTitles(handle);
        int[] refPos = nativeGetTocPositions(handle);
        int[] refIndents = nativeGetTocIndents(handle);
        if (refTitles == null || refPos == null || refIndents == null)
            return null;
        if (refTitles.length != refPos.length || refTitles.length != refIndents.length) {
            String l1 = "toc length not matched: " + refTitles.length + " != " + refPos.length;
        } else {
            String l1 = "refs: " + refTitles.length + ", " + refPos.length;
            entries = new TocEntry[refTitles.length];
            for (int i = 0; i < refTitles.length; ++i) {
                TocEntry entry = new TocEntry();
                entries[i] = entry;
                if (refTitles[i] == null)
                    entry.title = "";
                else
                    entry.title = decode(refTitles[i]);
                entry.position = refPos[i];
                entry.indent = refIndents[i];
            }
        }
        return entries;
    }

    public long getTotalSize()
    {
        return nativeGetTotalSize(handle);
    }

    public boolean prepareTextRead()
    {
        return nativePrepareTextRead(handle);
    }

    /**
     * Fills data from the image chosen by setImageIndex. ImageStream treats a return of zero or
     * less as the end of the image.
     */
    public int readImageData(byte[] data)
    {
        return nativeReadImageData(handle, data);
    }

    /**
     * Fills data from the text position set by prepareTextRead. TextStream treats a return of zero
     * or less as the end of the text.
     */
    public int readTextData(byte[] data)
    {
        return nativeReadText(handle, data);
    }

    public boolean setImageIndex(int index)
    {
        return nativeSetReadImageIndex(handle, index);
    }

}
