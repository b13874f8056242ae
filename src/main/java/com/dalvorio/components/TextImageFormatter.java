/*
 * Turns chapter text into a spanned string in two passes. First, short 《…》 markers are removed and
 * attached as CaptionSpans over the CJK characters just before them. Then （name.jpg） references to
 * existing files are replaced by image spans. The second pass edits from the end backwards so
 * offsets taken from its snapshot stay valid.
 */
package com.dalvorio.components;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.dalvorio.staticlayout.DrawableSource;
import com.dalvorio.staticlayout.HtmlTextUtil;
import com.dalvorio.staticlayout.HtmlTextUtil.CaptionSpan;
import com.dalvorio.staticlayout.HtmlTextUtil.DrawableProvider;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.File;

public class TextImageFormatter {

	/**
	 * Built lazily by getImageLoader and shared by every image span this class creates.
	 */
	private static DrawableProvider imageLoader;

	public static CharSequence formatText(CharSequence text) {
		// exit if no image got
		String sText = text.toString();
		HtmlTextUtil.hasImageCaption = false;
		if ((sText.indexOf("《") != -1 && sText.indexOf("》") != -1)
				|| sText.indexOf(".jpg）") != -1) {
		} else
			return text;

		// to format text
		SpannableStringBuilder result = new SpannableStringBuilder();
		int start = 0, len = sText.length();
		String imgDesc = "";
		CaptionSpan imgNote = null;
		boolean hasNewChar = false;
		while (start < len) {
			int index1 = sText.indexOf("《", start + 1);
			if (index1 == -1)
				break;
			int index2 = sText.indexOf("》", index1);
			if (index2 == -1)
				break;
			// Only keys of 1 to 10 characters become captions; other bracket pairs are copied
			// through with their brackets.
			if (index2 - index1 > 1 && index2 - index1 < 12) {
				String key = sText.substring(index1 + 1, index2);
				// walk back over the CJK characters the caption belongs to
				int start2 = index1 - 1;
				// Walks left over at most key.length() CJK ideographs without passing start; for
				// 山水《风景》 the key has 2 characters, so start2 stops on 山 and the caption covers 山水.
				while (start2 > start) {
					start2--;
					if (index1 - start2 > key.length() || Character.UnicodeBlock.of(sText.charAt(start2)) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
						start2++;
						break;
					}
				}
				// add a line break once if the text has none yet
				if (!hasNewChar) {
					// At most one newline is added, before the first caption, and only if none has
					// been appended yet.
					boolean hasReturn = result.toString().indexOf("\n") != -1;
					if (!hasReturn)
						result.append("\n");
					hasNewChar = true;
				}

				// add some space if necessary
				imgDesc = "";

				// in the last line?
				if (imgNote != null && imgNote.end == result.length() && start + 1 == start2) {
					// Runs when the previous caption ends the output and this caption's characters
					// follow its 》 directly; space sums how far the previous caption's text and
					// the current key outrun twice their covered characters, so a 6-character key
					// over 2 characters adds 2.
					int space = 0;
					if (imgNote.text.length() > (imgNote.end - imgNote.start) * 2) {
						space += (imgNote.text.length() - (imgNote.end - imgNote.start) * 2);
					}

					// cur image title
					if (key.length() > (index1 - start2) * 2) {
						space += (key.length() - (index1 - start2) * 2);
					}

					if (space > 0) {
						// A space of 1 gives an ASCII space and 2 or 3 give one ideographic space;
						// larger values add space / 3 ideographic spaces after the ASCII one, so 7
						// gives one ASCII and two ideographic spaces.
						imgDesc = space == 2 || space == 3 ? "　" : " ";
						if (space > 3) {
							int len2 = space / 3;
							for (int i = 0; i < len2; i++)
								imgDesc += "　";
						}

						result.append(imgDesc);
					}
				}

				// Copies the text up to 《, so the key and its brackets are left out of the output.
				result.append(sText.substring(start == 0 ? start : start + 1, index1));

				// image title add end..
				imgNote = new CaptionSpan(key, imgDesc + sText.substring(start2, index1), result.length() - (index1 - start2),
						result.length());
				result.setSpan(imgNote, result.length() - (index1 - start2), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				HtmlTextUtil.hasImageCaption = true;
				start = index2;
			} else {
				result.append(sText.substring(start == 0 ? start : start + 1, index2 + 1));
				start = index2;
			}
		}
		result.append(sText.substring(start == 0 ? start : start + 1, len));

		sText = result.toString();
		len = sText.length();
		boolean imgLoaded = false;
		int editStart = len;
		// Scans backwards on a snapshot of result, so replacing a later reference never shifts the
		// offsets of earlier ones.
		while (len > 0) {
			int pos2 = sText.lastIndexOf(".jpg）", len);
			if (pos2 == -1)
				break;
			int pos1 = sText.lastIndexOf("（", pos2);
			if (pos1 == -1)
				break;
			// Moves pos2 from the dot of .jpg to the closing ）, so the substring after pos1 ends
			// with the extension.
			pos2 += 4;
			String src = FileUtils2.getParentPath(AppConfig.imageDir) + "/" + sText.substring(pos1 + 1, pos2);
			if (FileUtils2.fileExists(src)) {
				// look for the end "］"
				int end = sText.indexOf("］", pos2);
				// A ］ within 100 characters after and a ［ within 100 characters before widen the
				// replaced range; the ］ must lie before editStart, where the snapshot no longer
				// matches result.
				if (end != -1 && end - pos2 < 100 && end < editStart)
					pos2 = end;
				end = sText.lastIndexOf("［", pos1);
				if (end != -1 && pos1 - end < 100)
					pos1 = end;

				insertImageSpan(result, src, pos1, pos2 + 1);
				editStart = pos1;
				len = pos1;
				imgLoaded = true;
				continue;
			}
			len = pos1;
		}

		// reset all paragraph caption range
		if (imgLoaded) {
			// Insertions shifted the spans after the earliest edit, so their cached start and end
			// are refreshed from the builder.
			CaptionSpan[] imgEnds = result.getSpans(len, result.length(), CaptionSpan.class);
			for (CaptionSpan imgEnd : imgEnds) {
				imgEnd.start = result.getSpanStart(imgEnd);
				imgEnd.end = result.getSpanEnd(imgEnd);
			}
		}

		return result;
	}

	private static DrawableProvider getImageLoader() {
		if (imageLoader == null)
			imageLoader = new DrawableProvider() {
				@Override
				public Drawable getDrawable(String src, boolean addTurn) {
					if (!FileUtils2.fileExists(src))
						return null;
					try {
						Drawable drawable = AppConfig.loadDrawable(new File(src), 0, 0);

						int h = drawable.getIntrinsicHeight();
						int w = drawable.getIntrinsicWidth();
						// centre wide images and scale them down to the page width
						int drawW = AppConfig.pageView.getWidth();
						// Images wider than half the page are centred and capped at page width
						// with height scaled; on a 1000-wide page, 600x300 gives bounds
						// 200,0,800,300 and 2000x1000 gives 0,0,1000,500.
						if (w > drawW / 2) {
							drawable.setBounds(drawW > w ? (drawW - w) / 2 : 0, 0, drawW > w ? w + (drawW - w) / 2 : drawW, w > drawW ? h * drawW / w
									: h);
						} else
							drawable.setBounds(0, 0, w, h);
						Drawable drawable2 = AppConfig.toDisplayDrawable(drawable);
						return drawable2;
					} catch (OutOfMemoryError e) {
						AppConfig.logError(e);
						System.gc();
						return null;
					} catch (Exception e) {
						AppConfig.logError(e);
						return null;
					}
				}

				@Override
				public Rect getDrawableBounds(String src, boolean addTurn) {
					// Loads the whole drawable again just to read its bounds.
					Drawable d = getDrawable(src, false);
					return d != null ? d.getBounds() : null;
				}
			};
		return imageLoader;
	}

	private static void insertImageSpan(SpannableStringBuilder builder, String src, int start, int end) {
		try {

			// remove the text first
			builder.delete(start, end);

			// insert an '\n' before '\uFFFC' and an '\n' after '\uFFFC',
			// if needed. '\uFFFC' will not display on view.
			boolean addTurn = false;
			// Newlines are added only where needed so the object character sits on its own line.
			String imgLabel = start > 0 && builder.charAt(start - 1) != '\n' ? "\n" : "";
			imgLabel += "\uFFFC"; // OBJECT_REPLACEMENT_CHARACTER
			if (start < builder.length() && builder.charAt(start) != '\n')
				imgLabel += "\n";
			builder.insert(start, imgLabel);

			Drawable drawable = AppConfig.loadDrawable(new File(src), 0, 0);
			// A file that fails to load is shown with the unknown_image drawable instead.
			if (drawable == null)
				// image loader error
				drawable = AppConfig.getAppContext().getResources().getDrawable(R.drawable.unknown_image);

			// insert DrawableSource
			DrawableSource drawableSource = new DrawableSource(drawable, null, src, getImageLoader(), false, addTurn);
			builder.setSpan(drawableSource, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		} catch (Throwable e) {
			AppConfig.logError(e);
		}
	}

}
