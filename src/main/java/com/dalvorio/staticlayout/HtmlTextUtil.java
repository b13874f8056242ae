/*
 * Turns HTML into styled Spanned text for MRTextView and into plain strings for search. Both paths
 * first strip head, style and script elements with one regex. They then run the platform Html
 * parser with an image getter that only yields placeholders. fromHtml swaps each resulting
 * ImageSpan for a DrawableSource tied to the open book's DrawableProvider, while htmlToText keeps
 * only the characters. CaptionSpan is a replacement span that draws its covered text normally and
 * a half-size note centred above it.
 */
package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;

import com.brirator.aaa.AppConfig;

import java.io.File;
import java.util.regex.Pattern;

/**
 * HTML to the styled text that MRTextView shows, and to the plain text that searching reads. The
 * head, styles and scripts of a page are not text.
 */
public class HtmlTextUtil {
	/** Set while the text being shown carries caption spans. */
	public static boolean hasImageCaption;

	/**
	 * Loads the images of a book by their source; the flag is the caller's (no cache, or add a
	 * turn).
	 */
	public interface DrawableProvider {
		Drawable getDrawable(String src, boolean flag);

		Rect getDrawableBounds(String src, boolean flag);
	}

	/**
	 * A short note shown at half size above the characters it covers, like ruby. Two note
	 * characters fit over one character; the caller adds room for longer notes.
	 */
	public static class CaptionSpan extends LayoutReplacementSpan {
		public String key;
		public String text;
		public int start, end;

		public CaptionSpan(String key, String text, int start, int end) {
			this.key = key;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		/**
		 * Reports only the width of the covered characters, so the note above never widens the
		 * span. When fm is given it receives the paint's own metrics, so the line keeps the base
		 * font's height.
		 */
		@Override
		public int measure(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null)
				paint.getFontMetricsInt(fm);
			return Math.round(paint.measureText(text, start, end));
		}

		@Override
		public void draw(MRTextView tv, Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			// The covered text is drawn through the view first, then the note. The note uses half
			// the text size and is centred over the covered width, with its baseline at y plus
			// ascent; ascent is negative, so the note sits above the text. For a width of 40 and a
			// note width of 30, the note starts at x + 5.
			float width = paint.measureText(text, start, end);
			tv.drawText(canvas, text, start, end, x, y, paint);
			TextPaint small = new TextPaint(paint);
			small.setTextSize(paint.getTextSize() / 2);
			float keyWidth = small.measureText(key);
			canvas.drawText(key, x + (width - keyWidth) / 2, y + paint.ascent(), small);
		}
	}

	/**
	 * Case-insensitive and dot-all, with a lazy body, so each element ends at its own first
	 * closing tag. The backreference makes the closing name match the opening one, and \b keeps a
	 * tag such as header from matching head.
	 */
	private static final Pattern NOT_TEXT = Pattern.compile("(?is)<(head|style|script)\\b.*?</\\1\\s*>");

	private static final Html.ImageGetter NO_IMAGES = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String src) {
			// Every img becomes an ImageSpan that carries its source. This placeholder is never
			// shown: fromHtml replaces those spans and htmlToText keeps only the characters.
			return new ColorDrawable(0);
		}
	};

	private static String bodyOf(String html) {
		// Null HTML gives empty text rather than a failure in the matcher.
		return html == null ? "" : NOT_TEXT.matcher(html).replaceAll("");
	}

	/**
	 * Images become DrawableSource spans that the open book's provider loads when they are shown;
	 * without one, the source is read as an image file path. An image that cannot be had takes no
	 * room.
	 */
	public static Spanned fromHtml(String html) {
		// The result is copied into a builder so its image spans can be swapped in place.
		SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(bodyOf(html), Html.FROM_HTML_MODE_LEGACY, NO_IMAGES, null));
		// The provider is taken once, so every image in this text is bound to the same book.
		DrawableProvider provider = AppConfig.currentBook == null ? null : AppConfig.currentBook.getDrawableProvider();
		for (ImageSpan image : sb.getSpans(0, sb.length(), ImageSpan.class)) {
			int start = sb.getSpanStart(image), end = sb.getSpanEnd(image);
			String src = image.getSource();
			Drawable d = null;
			// A local image file is loaded here only when there is no provider; with a provider, d
			// stays null and loading is left to the DrawableSource when the image is shown.
			if (provider == null && src != null && new File(src).isFile()) {
				d = AppConfig.loadDrawable(new File(src), 0, 0);
				// A drawable with empty bounds is given its intrinsic size, so that it takes room
				// on its line.
				if (d != null && d.getBounds().isEmpty())
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}
			// The replacement span covers exactly the range of the removed ImageSpan.
			sb.removeSpan(image);
			sb.setSpan(new DrawableSource(d, null, src, provider, false, false), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	/**
	 * The text of fromHtml without loading images: each image is one object character.
	 */
	public static CharSequence htmlToText(String html) {
		// toString drops all spans, so each image is left as its single object character.
		return Html.fromHtml(bodyOf(html), Html.FROM_HTML_MODE_LEGACY, NO_IMAGES, null).toString();
	}

	/**
	 * The text of one chapter of the book at bookPath, as htmlToText gives it.
	 */
	public static CharSequence chapterHtmlToText(String html, String bookPath, int chapter) {
		return htmlToText(html);
	}
}
