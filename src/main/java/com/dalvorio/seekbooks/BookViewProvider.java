/*
 * Serves book resource files to readers as read-only HTML through a content provider. openFile
 * maps the URI to a path through the current book, and injectReaderStyle first rewrites HTML-like
 * files in place. The rewrite puts the cached reader style right after the head or body tag and
 * removes any earlier injection. getType always reports text/html, and the delete, insert, query
 * and update operations throw.
 */
package com.dalvorio.seekbooks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dalvorio.components.MRBookView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;

import java.io.File;

public class BookViewProvider extends ContentProvider {
	public final static String AUTHORITY="content://com.xueyue.shuban.provider";
	
	/**
	 * Only these two entities become plain text: &thinsp; turns into a normal space and &hellip;
	 * into three dots.
	 */
	private String decodeEntities(String body) {
		body = body.replace("&thinsp;", " ");
		body = body.replace("&hellip;", "...");
		return body;
	}
	
	private String injectReaderStyle(String path) {
		String css = MRBookView.cachedHtml;
		// A style of five characters or fewer is skipped. The first and last five characters of
		// css are the markers used below to find and strip an earlier injection.
		if (css==null || css.length()<=5) return path;
		
		try {
			// vertical mode: always use "vertical-rl"
			if (AppConfig.verticalMode) {
				// The declaration goes just before the last closing brace, so it lands inside the
				// style's final rule.
				int n = css.lastIndexOf("}");
				css = css.substring(0, n)+"-webkit-writing-mode: vertical-rl;"+css.substring(n);
			}

			String baseCss = MRBookView.cachedBaseUrl;
			if (!FileUtils2.isEmpty(baseCss)) {
				int n = baseCss.indexOf("-webkit-writing-mode: vertical-rl;");
				// 34 is the length of the declaration searched for. The base style loses it, so
				// only the vertical-mode branch above adds it.
				if (n!=-1) baseCss = baseCss.substring(0, n)+baseCss.substring(n+34);
				// insert it after the first tag of the style
				int nh = css.indexOf(">")+1;
				css = css.substring(0, nh)+"\n"+baseCss+"\n"+css.substring(nh);
			}
			
			String subfile = FileUtils2.getFileExt(path);
			String code = AppConfig.textEncoding; if (code==null) code="UTF-8";
			String body = FileUtils2.getFileText(path, code);
			// ignore the string before "<html>"
			String body2 = body.toLowerCase(); int n = body2.indexOf("<html");
			// Text before the html tag is dropped, and body2 is cut the same way so that indices
			// found in the lowercase copy fit body. n stays -1 without an html tag; an n of 0 also
			// marks the file as HTML below.
			if (n>0) {body = body.substring(n); body2 = body2.substring(n);}
			
			if ((subfile.endsWith(".htm") || subfile.endsWith(".html") || isXhtmlFile(subfile) ||  n!=-1)) {
				if (body.startsWith(css.substring(0, 5))) {
					String end = css.substring(css.length()-5);
					body = body.substring(body.indexOf(end)+5);
				}
				
				// Example: for "<html><head><title>", bodyPos is 6 at "<head" and then 12, just
				// past its ">". With no head or body tag, or no closing ">", it ends at -1 or 0
				// and the style is prepended.
				int bodyPos = body2.indexOf("<head"); if (bodyPos==-1) bodyPos = body2.indexOf("<body");
				if (bodyPos>=0) bodyPos = body.indexOf(">", bodyPos)+1;
				// the style is injected right after the tag, so look for an earlier injection there too
				if (bodyPos>0 && body.startsWith(css.substring(0, 5), bodyPos)) {
					String end = css.substring(css.length()-5);
					body = body.substring(0, bodyPos)+body.substring(body.indexOf(end, bodyPos)+5);
				}
				
				if (bodyPos>0)
					body = body.substring(0, bodyPos)+css+body.substring(bodyPos);
				else 
					body = css+"\n"+body;
				
				body = decodeEntities(body);
				
				// The file is overwritten on every open. Stripping the earlier injection first
				// keeps repeated opens from stacking styles.
				FileUtils2.saveFileText(path, body, AppConfig.textEncoding);
			}
		} catch (Throwable e) {
			AppConfig.logError(e);
		}
		return path;
	}
	
	public static boolean isXhtmlFile(String f) {
		return (f.endsWith(".xhtm") || f.endsWith(".xhtml") || f.endsWith(".xml"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return "text/html";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		AppConfig.log("*uri="+Uri.decode(uri.toString())+" -mode:"+mode);
		try {
			String path = AppConfig.currentBook.getResourcePath(uri);
			if (path==null) return null;
			
			File file = new File(path);
			if (file.isFile()) {
				String newPath = injectReaderStyle(path);
				if (!newPath.equals(path)) file = new File(newPath);
				// Returns null when the URI maps to no path or to a non-file, or when any step
				// throws.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Throwable e) {
			AppConfig.logError(e);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
