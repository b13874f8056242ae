/*
 * Loads a Markdown file as a book: flexmark renders it to HTML with raw HTML escaped, literal h1
 * tags are restored, and inline styles are added. The HTML is then split into chapters at each
 * "<h1". The full constructor parses and splits at once and marks the book ready only if both
 * succeed; on failure it records the error text instead. The chapter list, total length and
 * drawable provider are built lazily on first use and cached.
 */
package com.brirator.aaa;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.caverock.androidsvg.SVG;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.definition.DefinitionExtension;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;
import com.dalvorio.staticlayout.HtmlTextUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HtmlBook extends BookBase {
	String path;
	String html;
	/**
	 * Stays empty; getImageList creates it on first call and returns it.
	 */
	ArrayList<String> labels;
	private static final String PRE_STYLE = "<pre style=\"border: 1px solid #888888; padding: 1em\">";
	private static final String BLOCKQUOTE_STYLE = "<div style=\"font-style: italic; border-left: 6px solid #bbbbbb; color:gray; margin-top: 1em; margin-bottom: 1em; padding-top:1em; padding-bottom:0em; padding-left: 2em; padding-right: 2em;\">";
	private static final List<Extension> EXTENSIONS = Arrays.asList(TablesExtension.create(), IgnoreLinksExtension.create(),StrikethroughExtension.create(),TaskListExtension.create(),AutolinkExtension.create(),FootnoteExtension.create(),DefinitionExtension.create());
	
	/**
	 * Only stores the path and marks the book ready; no file is read, so html stays null.
	 */
	public HtmlBook(String path, boolean bookInfoOnly) {
		this.path = path;
		ready = true;
	}
	
	public HtmlBook(String path) {
		this.path = path;
		ready = false;
		// A length of -1 means not yet computed; getTotalLength fills it in.
		length = -1;
		cached = true;

		// init all the parameters
		File file = new File(path);
		if (file.isFile()) {
			try {
				parsed = false;
				parseMarkup();//do basic parse, but chapters not parsed until call getChapters()
				// Splitting here rather than on first display makes a bad heading throw inside the
				// try below and be recorded as the book's error.
				getChapters(); //split the chapters now so that errors are caught here
			} catch (Throwable th) {
				AppConfig.log("**ERROR BOOK***" +  path);
				error = AppConfig.errorToString(th);
				AppConfig.logError(th);
				return;
			}
			
			// Reached only when the path is a file and parsing succeeded; a missing file leaves
			// ready false with no error set.
			ready = true;
		}
	}
	

	private String applyHtmlStyles(String html){
		// Blockquotes become an italic div with a left border; when the font colour is not light,
		// the grey text is swapped for #666666. Only bare "<blockquote>" tags without attributes
		// match.
		html = html.replace("<blockquote>", !AppConfig.isLightColor(AppConfig.fontColor) ? BLOCKQUOTE_STYLE.replace("color:gray","color:#666666") : BLOCKQUOTE_STYLE);
		// The closing tag must change too, or the opened div would be left unbalanced.
		html = html.replace("</blockquote>", "</div>");
		html = html.replace("<pre>", PRE_STYLE);
		
		return html;
	}
	
	/**
	 * Cuts the HTML at each "<h1": text before the first heading becomes a chapter titled with the
	 * author only if it has visible text, and each later slice runs up to the next heading. For
	 * "<p>x</p><h1>A</h1>a<h1>B</h1>b" this gives the preamble, "<h1>A</h1>a" titled A and
	 * "<h1>B</h1>b" titled B.
	 */
	private void splitChapters(String html) {
		ArrayList<Chapter> result = new ArrayList<Chapter>();
		int pre = -1, cur = 0;
		while ((cur=html.indexOf("<h1", cur))!=-1) {
			if (pre==-1) { 
				String one = html.substring(0, cur);
				if (Html.fromHtml(one).toString().trim().length()>0)
					result.add(new Chapter(getAuthor(), path, one, one.length()));
			} else {
				String one = html.substring(pre, cur);
				int start = one.indexOf(">");
				// The title is the text between the first ">" and "</h1"; a slice without "</h1"
				// makes substring throw.
				String title = one.substring(start + 1, one.indexOf("</h1"));
				result.add(new Chapter(title, path, one, one.length()));
			}

			pre = cur;
			// Moving one past the match makes the next search find the following heading.
			cur += 1;
		}

		if (pre>-1) {
			String one = html.substring(pre);
			int start = one.indexOf(">");
			String title = one.substring(start + 1, one.indexOf("</h1"));
			result.add(new Chapter(title, path, one, one.length()));
		}

		//the split only counts when more than one chapter was found
		if (result.size()>1)
			chapters = result;
	}
	
	private void parseMarkup() {
		// The detected encoding is stored in the shared AppConfig field, with UTF-8 as the
		// fallback.
		AppConfig.textEncoding = AppConfig.detectEncoding(path, "UTF-8");
		
		String markdown = FileUtils2.readText(path, AppConfig.textEncoding);
		MutableDataSet options = new MutableDataSet();
        Parser parser = Parser.builder(options).extensions(EXTENSIONS).build();
        // With escapeHtml on, raw HTML in the source is shown as text; only h1 tags are unescaped
        // afterwards so they still mark chapters.
        HtmlRenderer renderer = HtmlRenderer.builder(options).extensions(EXTENSIONS).escapeHtml(true).build();
        String html = renderer.render(parser.parse(markdown));
	
        html = html.replace("&lt;h1&gt;", "<h1>");
        html = html.replace("&lt;/h1&gt;", "</h1>");
        
        html = applyHtmlStyles(html);
        
        this.html = html;
	}
	
	public boolean isParsed() {
		return parsed;
	}

	@Override
	public String getBookName() {
		String one = FileUtils2.getBaseName(path);
		int index = one.indexOf(" - ");
		// For a base name "Author - Title" the book name is "Title"; "Author - " leaves nothing
		// after the separator, so the name is "".
		if (index != -1 && one.length() - index > 3)
			return one.substring(index + 3);
		else
			return "";
	}

	@Override
	public String getAuthor() {
		String one = FileUtils2.getBaseName(path);
		int index = one.indexOf(" - ");
		// Same split as getBookName: "Author - Title" gives "Author", and a name without " - " is
		// used whole as the author.
		if (index != -1 && one.length() - index > 3)
			return one.substring(0, index);
		else
			return one;
	}
	
	@Override
	public String getResourcePath(Uri uri) {
		return AppConfig.defaultCover;
	}


	@Override
	public String getChapterText(int index) {
		// Calling getChapters first makes sure the list is built before it is indexed.
		if (index<0 || index>=getChapters().size())
			return "";
		
		return chapters.get(index).text;
	}

	@Override
	public ArrayList<Chapter> getChapters() {
		if (chapters==null) {
			chapters = new ArrayList<Chapter>();
			// splitChapters only replaces chapters when it finds two or more, so a single heading
			// or none leaves this empty list and the whole HTML becomes one chapter below.
			splitChapters(html);
			if (chapters.size()==0) {
				chapters.add(new Chapter(getAuthor(), path, html, html.length())); //add this one chapter when no chapter split
			}
			else 
				parsed = true;
		}
		return chapters;
	}

	@Override
	public Drawable getImageDrawable(String src, int co) {
		// The second argument is not used; only a local file path gives a drawable.
		if (FileUtils2.exists(src))
			return AppConfig.loadDrawable(new File(src), 0, 0); 
		else
			return null;
	}


	@Override
	public	ArrayList<String> getImageList() {
		if (labels==null)
			labels = new ArrayList<String>();
		return labels;
	}

	@Override
	public Footnote getNote(String label) {
		return null;
	}
	
	@Override
	public String processChapterHtml(int index, int count, int type, String html) {
		return html;
	}

	@Override
	public Html.ImageGetter getHtmlImageGetter() {
		return null;
	}
	
	@Override
	public HtmlTextUtil.DrawableProvider getDrawableProvider() {
		// Built once and kept in drawableProvider, so later calls get the same provider.
		if (drawableProvider==null)
			drawableProvider = new HtmlTextUtil.DrawableProvider() {

			@Override
			public Drawable getDrawable(String imageSrc, boolean noCache) {
				if (FileUtils2.exists(imageSrc)) {
					try {
						Drawable d = AppConfig.loadDrawable(new File(imageSrc), 0, 0);
						// noCache returns the image at its loaded size; otherwise AppConfig scales
						// it.
						return noCache ? d : AppConfig.scaleDrawable(d);
					} catch (OutOfMemoryError e) {
						// On out-of-memory the error is logged, a collection is requested and the
						// image is skipped with null.
						AppConfig.logError(e); System.gc();
						return null;
					} catch (Exception e) {
						AppConfig.logError(e);
						return null;
					}
				} else
					return null;
			}

			@Override
			public Rect getDrawableBounds(String imageSrc, boolean noCache) {
				if (FileUtils2.exists(imageSrc)) {
					try {
						InputStream is = FileUtils2.openInputStream(imageSrc);
						Rect r;
						if (imageSrc.toLowerCase().endsWith(".svg")) {
							SVG svg = SVG.getFromInputStream(is);
							// An SVG with no declared width (-1) gets an empty rect; otherwise the
							// size is rounded up, so 10.2 by 5.5 gives 11 by 6.
							if (svg.getDocumentWidth()!=-1)
								r = new Rect(0, 0, (int) Math.ceil(svg.getDocumentWidth()), (int)Math.ceil(svg.getDocumentHeight()));
							else
								r = new Rect(0, 0, 0, 0);
						} else
						    r = AppConfig.getImageBounds(is, true, false);
						is.close();
						// As with the drawable, bounds are scaled unless noCache is set.
						return noCache ? r : AppConfig.scaleBounds(r);
					} catch (OutOfMemoryError e) {
						AppConfig.logError(e); System.gc();
						return null;
					} catch (Exception e) {
						AppConfig.logError(e);
						return null;
					}
				}else
					return null;
			}};
		return drawableProvider;
	}
	
	@Override
	public int getChapterStart(int index) {
		if (index<0 || index>=getChapters().size())
			return 0;
		
		// Sums the sizes of the chapters before index: sizes 100, 250 and 80 give 350 for index 2.
		int offset = 0;
		for (int i=0; i<index; i++) 
			offset += getChapters().get(i).size;
		return offset;
	}

	@Override
	public String readFile(String srcFile) {
		// The argument is not used; the first chapter's text is returned.
		return getChapterText(0);
	}
	

	@Override
	public long getTotalLength() {
		// A stored length of 0 or less triggers a recount, so an empty book is counted again on
		// each call.
		if (length<=0) {
			length = 0;
			for (Chapter item: getChapters()) 
				length += item.size;
		}
		
		return length;
	}
	
	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public String getFontFile(String fontFamily, int fontStyle) {
		return null;
	}

	@Override
	public String getCoverPath() {
		return null;
	}

	public boolean isCached() {
		return cached;
	}

	@Override
	public boolean isLoaded() {
		return ready;
	}

	@Override
	public String getBookPath() {
		return path;
	}
}
