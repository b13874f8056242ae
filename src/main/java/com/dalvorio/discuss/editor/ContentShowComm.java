/*
 * Renders one stored comment item, parsed from JSON into a CommentContent, as text plus at most
 * one extra block chosen by its type: 1 for an image, 2 for a book card and 3 for a link. setText
 * must run first. It stores the Activity, the item and the expand state, then calls initView,
 * which looks up the child views, toggles each block's visibility, binds click handlers and ends
 * with initTheme. Images load through Glide into a target that checks a URL tag on the ImageView,
 * so a view reused for another item is not filled with an older result. When expanded is false,
 * long text is shown cut short with a "more" suffix, and taps are reported through
 * OnItemClickListener.
 */
package com.dalvorio.discuss.editor;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.baseapplication.been.discuss.CommentContent;
import com.dalvorio.baseapplication.tools.ClickUtil;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.shuhuang.ImageShowActivity;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.DiscussHelper;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.wang.avi.indicators.BallPulseIndicator;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.wang.avi.AVLoadingIndicatorView;

public class ContentShowComm extends RelativeLayout {
    private String commId;
    public TextView content;
    private ImageView img;
    private TextView bookName, bookAuthor;
    private SimpleDraweeView bookImg;
    private AVLoadingIndicatorView avi;
    private View imgLayout, linkLayout, inflate, bookLayout;
    private CommentContent commentContent;
    private OnItemClickListener mListener;
    /**
     * expanded defaults to true, but setText always overwrites it. isAdapter only decides whether
     * the image target's onStart shows the placeholder and spinner.
     */
    private boolean expanded = true, isAdapter = true;
    /**
     * The Activity passed to setText, used for Glide, for the finishing check and for the
     * shared-element transition in openImg.
     */
    private Activity context;

    private void initView() {
        int type = commentContent.getType();
        imgLayout = findViewById(R.id.content_editor_show_comm_img_layout);
        // At most one of the image, book and link blocks is visible, picked by the type; any other
        // type, such as the 0 set for plain text, hides all three.
        imgLayout.setVisibility(type == 1 ? VISIBLE : GONE);
        img = (ImageView) findViewById(R.id.content_editor_show_comm_img);
        avi = (AVLoadingIndicatorView) findViewById(R.id.avi);
        bookLayout = findViewById(R.id.content_editor_show_comm_book_layout);
        bookLayout.setVisibility(type == 2 ? VISIBLE : GONE);
        bookImg = (SimpleDraweeView) findViewById(R.id.content_editor_show_comm_bookic);
        bookName = (TextView) findViewById(R.id.content_editor_show_comm_bookname);
        bookAuthor = (TextView) findViewById(R.id.content_editor_show_comm_bookauthor);
        linkLayout = findViewById(R.id.content_editor_show_comm_link_layout);
        linkLayout.setVisibility(type == 3 ? VISIBLE : GONE);

        content = (TextView) findViewById(R.id.content_editor_show_comm_title);
        // Text is shown only when non-empty and is rendered through DiscussHelper.toHtml, so
        // markup inside it takes effect.
        content.setVisibility(StringTools.isNotEmpty(commentContent.getContent()) ? VISIBLE : GONE);
        if (StringTools.isNotEmpty(commentContent.getContent())) {
            content.setTag(commId);
            // Text is cut only when it is longer than 110 characters and expanded is false, and
            // the cut keeps the first 100 characters plus the suffix. For example, 150 characters
            // show 100, while 105 characters show in full.
            if (commentContent.getContent().length() > 110 && !expanded) {
                content.setText(DiscussHelper.toHtml(commentContent.getContent().substring(0, 100) + "...<small><font color='#55A772'> 查看更多</font></small>"));
                // The first tap on cut-short text flips expanded and calls notifyExpand; once
                // expanded, later taps on this view call onClick instead.
                ClickUtil.bindSingleClick(content, 200, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!expanded) {
                            expanded = true;
                            if (mListener != null)
                                mListener.notifyExpand();
                        } else {
                            if (mListener != null)
                                mListener.onClick();
                        }
                    }
                });
            } else {
                content.setText(DiscussHelper.toHtml(commentContent.getContent()));
            }
        }

        if (type == 1) {
            // The image block is a CardView; its corner radius and elevation are set below
            // according to the loaded image's size.
            CardView cardView = findViewById(R.id.content_editor_show_comm_img_layout);
            avi.setIndicator(new BallPulseIndicator());
            avi.setIndicatorColor(DiscussHelper.night ? 0xff404040 : 0xffe1e1e1);
            avi.setVisibility(VISIBLE);
            cardView.setCardBackgroundColor(DiscussHelper.getItemBackColor());
            DensityUtil.log(commentContent.getUrl());
            img = (ImageView) findViewById(R.id.content_editor_show_comm_img);
            final String url = commentContent.getUrl();
            // The URL is stored as a tag keyed by the image's own id, and the load callback
            // compares against it to tell whether the view still shows this item.
            img.setTag(R.id.content_editor_show_comm_img, url);
            // No load starts when the Activity is missing, finishing or destroyed, and in that
            // case the spinner made visible above stays on.
            if (!isFinish(context)) {
                Glide.with(context).load(commentContent.getUrl())
                        .placeholder(R.drawable.background_comm_item_img)
                        .error(R.drawable.background_comm_item_img)
                        .into(new SimpleTarget<GlideDrawable>() {
                            // Set once an image has been applied, so a later onStart of this
                            // target no longer puts the placeholder back.
                            boolean isReady;

                            @Override
                            public void onResourceReady(GlideDrawable imageResource, GlideAnimation<? super GlideDrawable> imageTransition) {
                                // the view may have been rebound to another URL while loading;
                                // that URL's own load fills it, so this result leaves it alone
                                if (url != null && !url.equals(img.getTag(R.id.content_editor_show_comm_img))) return;
                                ViewGroup.LayoutParams params = img.getLayoutParams();
                                if (url == null || img.getTag(R.id.content_editor_show_comm_img) == null || !url.equals(img.getTag(R.id.content_editor_show_comm_img))) {
                                    img.setImageDrawable(null);
                                } else {
                                    isReady = true;
                                    int width = imageResource.getIntrinsicWidth();
                                    int height = imageResource.getIntrinsicHeight();
                                    int maxW = img.getWidth();
                                    // Before layout the view's width is 0, so 70% of the screen
                                    // width is used instead; for example, a 1080 px wide screen
                                    // gives 756.
                                    if (maxW == 0) {
                                        maxW = getContext().getResources().getDisplayMetrics().widthPixels * 70 / 100;
                                    }
                                    // Small images keep their own height, top-aligned on a flat
                                    // card. For example, 200 wide by 250 high qualifies when
                                    // d(200) is below maxW, since 250 < 300. An image 200 wide by
                                    // 400 high fails the 1.5 ratio and instead wraps its content
                                    // in a rounded, raised card.
                                    if (DensityUtil.d(width) < maxW && height < width * 1.5) {
                                        params.height = DensityUtil.d(height);
                                        img.setScaleType(ImageView.ScaleType.FIT_START);
                                        cardView.setRadius(DensityUtil.df(0));
                                        cardView.setCardElevation(0);
                                    } else {
                                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        cardView.setRadius(DensityUtil.df(2));
                                        cardView.setCardElevation(DensityUtil.df(1));
                                    }
                                    img.setImageDrawable(imageResource);
                                    // The click that opens the full-screen viewer is bound only
                                    // after the image has been applied.
                                    ClickUtil.bindSingleClick(img, 500, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openImg();
                                        }
                                    });
                                }
                                // Runs on both branches, so the spinner is hidden even when the
                                // drawable was cleared.
                                img.setLayoutParams(params);
                                avi.setVisibility(GONE);
                                cardView.requestLayout();
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                                // With isAdapter false, the current drawable and spinner state are
                                // left unchanged while loading.
                                if (isAdapter && !isReady) {
                                    img.setImageResource(R.drawable.background_comm_item_img);
                                    avi.setVisibility(VISIBLE);
                                }
                            }
                        });
            }
        } else if (type == 2) {
            bookImg.setImageURI(commentContent.getBookIc());
            bookName.setText(commentContent.getBookName());
            bookAuthor.setText(commentContent.getBookAuthor());
            // A blocked title replaces the cover and both text fields with a blocked notice. The
            // click handler below checks the same list, so a blocked book never opens.
            if (DensityUtil.bookInBlockList(commentContent.getBookName())) {
                bookImg.setImageURI("");
                bookName.setText("书籍已被屏蔽");
                bookAuthor.setText("书籍已被屏蔽");
            }
            bookName.setTextColor(DiscussHelper.getItemTextColor());
            bookAuthor.setTextColor(DiscussHelper.getItemSubTextColor());
            if (DiscussHelper.night)
                bookLayout.setBackgroundResource(R.drawable.shuhuang_main_book_back_night);
            ClickUtil.bindSingleClick(bookLayout, 500, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DensityUtil.bookInBlockList(commentContent.getBookName())) {
                        // Opens the book page by route path using the item's fields; intro is
                        // passed as empty.
                        ARouter.getInstance().build("/discuss/BookMainActivity").
                                withString("bookId", commentContent.getBookId()).
                                withString("name", commentContent.getBookName()).
                                withString("author", commentContent.getBookAuthor()).
                                withString("pic", commentContent.getBookIc()).
                                withString("intro", "").navigation();
                    }
                }
            });
        } else if (type == 3) {
            TextView link = findViewById(R.id.content_editor_show_comm_link);
            // Only the displayed text is cut to 20 characters plus an ellipsis; a click still
            // opens the full link.
            link.setText(commentContent.getLink().length() > 20 ? commentContent.getLink().substring(0, 20) + "..." : commentContent.getLink());
            ClickUtil.bindSingleClick(linkLayout, 500, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscussHelper.openWebUrl(getContext(), commentContent.getLink(), "");
                }
            });
        }
        initTheme();
    }

    /**
     * Returns true when the context is null, is not an Activity (the cast throws and the exception
     * is caught), is finishing, or, from API 17 on, is destroyed; otherwise it returns false.
     */
    private boolean isFinish(Context context) {
        boolean result = false;
        try {
            Activity activity = (Activity) context;
            if (activity == null || activity.isFinishing()) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= 17) {
                result = activity.isDestroyed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openImg() {
        Intent intent = new Intent(getContext(), ImageShowActivity.class);
        intent.putExtra("url", commentContent.getUrl());
        intent.putExtra("des", "");
        Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(context, img, "photo").toBundle();
        getContext().startActivity(intent, bundle);
    }

    /**
     * Uses the views found by initView, so it can only run after setText; in day mode the book
     * card background is left unchanged.
     */
    public void initTheme() {
        content.setHintTextColor(DiscussHelper.getItemSubTextColor());
        content.setTextColor(DiscussHelper.getItemTextColor());
        bookName.setTextColor(DiscussHelper.getItemTextColor());
        bookAuthor.setTextColor(DiscussHelper.getItemSubTextColor());
        if (DiscussHelper.night)
            bookLayout.setBackgroundResource(R.drawable.shuhuang_main_book_back_night);
    }

    // Releases the loaded image and shows the placeholder again
    public void recycleBitmap() {
        // Glide.clear cancels any pending request for img, so that load cannot overwrite the
        // placeholder set next.
        Glide.clear(img);
        img.setImageResource(R.drawable.background_comm_item_img);
        avi.setVisibility(VISIBLE);
    }

    public void setAdapter(boolean adapter) {
        isAdapter = adapter;
    }

    /**
     * The raw string is parsed as JSON. If it does not parse into a CommentContent, it is kept as
     * plain text of type 0, so only the text block can show. Each call rebinds the whole view from
     * the new item.
     */
    public void setText(Activity act, String commId, String content, boolean expanded, OnItemClickListener mListener) {
        this.context = act;
        commentContent = JsonTools.toObject(content, CommentContent.class);
        if (commentContent == null) {
            commentContent = new CommentContent();
            commentContent.setType(0);
            commentContent.setContent(content);
        }
        this.commId = commId;
        this.mListener = mListener;
        this.expanded = expanded;
        initView();
    }

    /**
     * Host callbacks: notifyExpand fires when cut-short text is tapped, and onClick fires for taps
     * on long text once it is expanded.
     */
    public interface OnItemClickListener {
        void onClick();

        void notifyExpand();
    }

    /**
     * The constructors only call super; nothing is looked up or bound until setText runs.
     */
    public ContentShowComm(Context context) {
        super(context);
    }

    public ContentShowComm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentShowComm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentShowComm(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
