/*
 * Builds one row per EditorContent entry, stacked in this LinearLayout, from
 * content_editor_show_item. A row can show a Glide-loaded image, a book card for type 2, an image
 * caption and HTML text whose links are rerouted, each only when it has data. setList and
 * initTheme both rebuild every child from the list field through initView. Colors are read from
 * DiscussHelper at build time, so a theme change only shows after initTheme. Image sizing and the
 * tap-to-enlarge handler are attached later, once Glide delivers the bitmap, and openImg then
 * opens ImageShowActivity with a shared-element transition.
 */
package com.dalvorio.discuss.editor;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.baseapplication.tools.AcvitityUtils;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.ImageShowActivity;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.weight.MyImageView;
import com.dalvorio.discuss.DiscussHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.wang.avi.indicators.BallPulseIndicator;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class ContentShowView extends LinearLayout {

    /**
     * Entries for the rows. Assigning this field directly does not redraw; only setList or
     * initTheme rebuild from it.
     */
    public List<EditorContent> list;

    public ContentShowView(Context context) {
        super(context);
    }

    public ContentShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Clears all children and inflates one row per entry, in list order. Each optional part is
     * made visible only when its data is non-empty; every other part keeps the visibility the
     * layout gives it. A null list returns before anything is removed.
     */
    private void initView() {
        if (list == null) {
            return;
        }
        removeAllViews();

        for (final EditorContent editorContent : list) {
            // No parent is passed, so layout_ attributes on the item layout's root are not
            // applied, and addView gives the row this LinearLayout's default params.
            View view = LinearLayout.inflate(getContext(), R.layout.content_editor_show_item, null);
            final View bookLayout = view.findViewById(R.id.content_editor_item_show_book_layout);
            SimpleDraweeView bookIc = view.findViewById(R.id.content_editor_item_show_bookic);
            TextView imgDes = view.findViewById(R.id.content_editor_show_item_img_des);
            TextView content = view.findViewById(R.id.content_editor_show_item_text);
            TextView bookName = view.findViewById(R.id.content_editor_item_show_bookname);
            TextView bookAuthor = view.findViewById(R.id.content_editor_item_show_bookauthor);

            if (StringTools.isNotEmpty(editorContent.getImgUrl())) {
                final MyImageView img = view.findViewById(R.id.content_editor_show_item_img);
                final CardView imageLayout = view.findViewById(R.id.content_editor_show_item_img_layout);
                final AVLoadingIndicatorView avi = view.findViewById(R.id.avi);

                imageLayout.setCardBackgroundColor(DiscussHelper.night ? 0xFF363636 : 0xFFFFFFFF);

                avi.setIndicator(new BallPulseIndicator());
                avi.setIndicatorColor(DiscussHelper.night ? 0xFF404040 : 0xFFE1E1E1);

                // The Glide request starts only when AcvitityUtils.isFinish returns false for the
                // context. Otherwise the card is still shown below but keeps its loading
                // indicator.
                if (!AcvitityUtils.isFinish(getContext())) {
                    Glide.with(getContext()).load(editorContent.getImgUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            ViewGroup.LayoutParams params = img.getLayoutParams();

                            int resourceW = resource.getWidth();
                            int resourceH = resource.getHeight();

                            int width = img.getWidth();

                            // not laid out yet: assume 90% of the screen width
                            if (width == 0) {
                                // For a 1080-pixel-wide display this gives 1080 * 90 / 100 = 972,
                                // with integer division truncating.
                                width = getContext().getResources().getDisplayMetrics().widthPixels * 90 / 100;
                            }


                            // Example: a 400x500 bitmap passes the aspect test because 500 < 600.
                            // If DensityUtil.d(400) is also below width, the card gets height
                            // DensityUtil.d(500) with zero radius and elevation. A 400x700 bitmap
                            // fails the test (700 >= 600), so it gets WRAP_CONTENT height and a
                            // rounded, raised card.
                            if (DensityUtil.d(resourceW) < width && resourceH < 1.5 * resourceW) {
                                params.height = DensityUtil.d(resourceH);
                                imageLayout.setRadius(DensityUtil.df(0));
                                imageLayout.setCardElevation(0);
                            } else {
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                imageLayout.setRadius(DensityUtil.df(2));
                                imageLayout.setCardElevation(DensityUtil.df(1));
                            }

                            img.setImageBitmap(resource);
                            img.setLayoutParams(params);
                            avi.setVisibility(GONE);
                            imageLayout.requestLayout();

                            // The enlarge handler is bound only once the bitmap has arrived.
                            // Before loading, or if loading never completes, a tap on the image
                            // has no handler from this class.
                            ClickUtil.bindSingleClick(img, 500, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openImg(img, editorContent.getImgUrl());
                                }
                            });
                        }
                    });
                }

                // Shown right away, before the bitmap arrives, so the indicator stays visible
                // inside the card until onResourceReady hides it.
                imageLayout.setVisibility(VISIBLE);
            }

            // Type 2 entries get a book card. Tapping it routes to /discuss/BookMainActivity with
            // the entry's book fields and an empty intro.
            if (editorContent.getType() == 2) {
                bookLayout.setVisibility(VISIBLE);
                bookIc.setImageURI(editorContent.getBookIc());
                bookName.setText(editorContent.getBookName());
                bookAuthor.setText(editorContent.getBookAuthor());

                bookName.setTextColor(DiscussHelper.getItemTextColor());
                bookAuthor.setTextColor(DiscussHelper.getItemSubTextColor());
                ClickUtil.bindSingleClick(bookLayout, 200, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ARouter.getInstance().build("/discuss/BookMainActivity")
                                .withString("bookId", editorContent.getBookId())
                                .withString("name", editorContent.getBookName())
                                .withString("author", editorContent.getBookAuthor())
                                .withString("pic", editorContent.getBookIc())
                                .withString("intro", "")
                                .navigation();
                    }
                });
            }


            if (StringTools.isNotEmpty(editorContent.getImgDes())) {
                imgDes.setText(editorContent.getImgDes());
                imgDes.setVisibility(VISIBLE);
                imgDes.setHintTextColor(DiscussHelper.getItemSubTextColor());
                imgDes.setTextColor(DiscussHelper.getItemTextColor());
            }

            if (StringTools.isNotEmpty(editorContent.getContent())) {
                content.setText(DiscussHelper.toHtml(editorContent.getContent()));
                content.setVisibility(VISIBLE);
                content.setTextColor(DiscussHelper.getItemTextColor());

                // replace URL spans so links open through the app's own web view
                CharSequence text = content.getText();
                // The rewrite happens only when the text held by the TextView is a Spannable that
                // contains URLSpans.
                if (text instanceof Spannable) {
                    Spannable sp = (Spannable) content.getText();
                    URLSpan[] urls = sp.getSpans(0, text.length(), URLSpan.class);
                    if (urls.length > 0) {
                        // Without LinkMovementMethod, taps would not reach MyURLSpan.onClick.
                        content.setMovementMethod(LinkMovementMethod.getInstance());
                        SpannableStringBuilder style = new SpannableStringBuilder(text);
                        for (URLSpan url : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                            style.removeSpan(url);
                            // Positions are read from the original sp, because the span has just
                            // been removed from style and would no longer report positions there.
                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        content.setText(style);
                    }
                }
            }

            view.setBackgroundColor(DiscussHelper.getToolbarBackColor());
            addView(view);
        }
    }

    /**
     * Casts the context to Activity, so this view must live in an Activity context. The image view
     * is the shared element named "photo", and ImageShowActivity receives the url plus an empty
     * des.
     */
    @RequiresApi(api = 21)
    private void openImg(MyImageView img, String url) {
        Intent intent = new Intent(getContext(), ImageShowActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("des", "");
        ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), img, "photo");
        Bundle bundle = activityOptions.toBundle();
        getContext().startActivity(intent, bundle);
    }

    /**
     * Stands in for each URLSpan, so a tap calls DiscussHelper.openWebUrl with the stored URL and
     * an empty third argument instead of the default URLSpan handling.
     */
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            DiscussHelper.openWebUrl(getContext(), mUrl, "");
        }
    }

    /**
     * Reapplies the background color and rebuilds every row, so all colors taken from
     * DiscussHelper follow the current theme. Children are cleared here before initView, so a null
     * list leaves this view empty.
     */
    public void initTheme() {
        setBackgroundColor(DiscussHelper.getToolbarBackColor());
        removeAllViews();
        initView();
    }

    /**
     * Stores the reference and rebuilds at once. Passing null keeps the old rows on screen,
     * because initView returns before clearing.
     */
    public void setList(List<EditorContent> list) {
        this.list = list;
        initView();
    }
}
