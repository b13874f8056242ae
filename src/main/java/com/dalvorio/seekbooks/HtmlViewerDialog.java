/*
 * Shows an HTML fragment in a WebView dialog styled like the reading page. The book view's style
 * template is filled with the current background and text colours and fixed margins, the current
 * chapter's css text is spliced in, and the result wraps the fragment. Views are bound and the
 * page is loaded from onCreate, and closing goes through dismiss, which also updates shared
 * AppConfig state.
 */
package com.dalvorio.seekbooks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvorio.components.MRBookView;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookBase;
import com.brirator.aaa.FileUtils2;

public class HtmlViewerDialog extends Dialog implements View.OnClickListener {
    public WebView webView;
    public String html;
    public View rootView;

    public HtmlViewerDialog(Context context, String html) {
        super(context, R.style.dialog_fullscreen);
        this.html = html;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.html_viewer, null);
        setContentView(rootView);
    }

    private void initViews() {
        rootView.findViewById(R.id.closeIv).setOnClickListener(this);
        webView = rootView.findViewById(R.id.web);
        webView.getSettings().setBuiltInZoomControls(true);
        loadHtml();
    }

    private void loadHtml() {
        String backgroundStyle = "background-color:";
        int bgColor = AppConfig.backgroundColor;
        // With a background image in use, the image's dominant colour replaces the plain
        // background colour.
        if (AppConfig.hasBackgroundImage && AppConfig.backgroundImage != null) {
            bgColor = FileUtils2.getDominantColor(AppConfig.backgroundImage);
        }
        backgroundStyle += FileUtils2.colorToHex(bgColor) + ";";

        // Fills the template placeholders: a 20 left margin and 0 on the other sides.
        String style = MRBookView.styleTemplate.replace("%BACKGROUND", backgroundStyle).replace("%COLOR", FileUtils2.colorToHex(AppConfig.textColor))
                .replace("%LEFT", "20").replace("%RIGHT", "0").replace("%TOP", "0").replace("%BOTTOM", "0");

        BookBase book = AppConfig.currentBook;
        if (null != book) {
            // Reads the css of the chapter at AppConfig.chapterIndex, so that index must be within
            // the current book's chapter list.
            String content = book.getChapters().get(AppConfig.chapterIndex).css;
            if (!FileUtils2.isBlank(content)) {
                // insert the chapter's extra markup right after the first tag of the template
                int insertPos = style.indexOf(">") + 1;
                style = style.substring(0, insertPos) + "\n" + content + "\n" + style.substring(insertPos);
            }
        }
        // The html field is replaced by the full document built from the fragment.
        html = "<html>" + style + "<body>" + html + "<body></html>";
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Besides closing, records in AppConfig that the viewer is open and saves the activity's
        // current curl mode.
        AppConfig.setViewerOpen(true);
        AppConfig.curlModeSaved = ActivityTxt.instance.isCurlMode;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.closeIv) {
            dismiss();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes the window to the app's dialog width and the content height, centred with a strong
        // dim, before the views are bound.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = AppConfig.getDialogWidth();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.85f;
        lp.gravity = Gravity.CENTER;

        initViews();
    }
}
