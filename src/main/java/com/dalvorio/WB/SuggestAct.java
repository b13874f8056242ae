/*
 * Shows a book recommendation screen in two stages: first a tag cloud, then a swipeable card
 * slider with details of the centred book. Suggest.suggestBooks delivers author names, which fill
 * the cloud as text tags, and then a book list, which is kept in allBooks and swaps the cloud to
 * cover images of its first 20 entries. Pressing next collapses the cloud and opens the slider.
 * The slider cards, the info panel, bookDetail and addShelf all read the shared books list at
 * currentPosition. changeBooks moves to the next window of up to 10 books from allBooks, tracked
 * by curSuggest.
 */
package com.dalvorio.WB;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.baseapplication.been.BookAndDiscuss;
import com.dalvorio.discuss.tools.AnimalTools;
import com.dalvorio.discuss.DiscussHelper;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.brirator.aaa.AppConfig;
import com.bumptech.glide.Glide;
import com.brirator.aaa.FileUtils2;
import com.moxun.tagcloudlib.view.TagCloudView;
import com.moxun.tagcloudlib.view.TagsAdapter;
import com.ramotion.cardslider.CardSliderLayoutManager;
import com.ramotion.cardslider.CardSnapHelper;
import com.xueyue.shuban.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SuggestAct extends SwipeBaseHeaderActivity {
    TextView title, hintView;
    View back, progress, next, addShelf, base, bar, change, funcLay;
    View bookLay; //推荐书籍展示的框
    View tagLay; //标签展示的框
    RecyclerView slideRv; //滚动的书籍列表
    TagCloudView tagClound; //标签云
    CardSliderLayoutManager layoutManger;
    /**
     * Index into books of the card whose details are shown; bookDetail and addShelf act on this
     * index.
     */
    int currentPosition;
    /**
     * Full list from Suggest, set once in afterGetBooks and read in windows by selectSuggestBooks.
     */
    ArrayList<BookAndDiscuss> allBooks;
    /**
     * List currently on screen: the first 20 books for the cover cloud, then each slider window of
     * up to 10. The adapters read this field live, so replacing it needs a notify.
     */
    ArrayList<BookAndDiscuss> books;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base class has set an 80 dp swipe edge, so this screen narrows swipe-back
        // to a 20 dp strip.
        SwipeBackHelper.getCurrentPage(this).setSwipeEdge(AppConfig.dp2px(20));
        setStatusBar(DiscussHelper.getStatusBarBackColor(), false);
        setContentView(R.layout.suggest_book);

        title = findViewById(butterknife.R.id.title);
        hintView = findViewById(R.id.tvb);
        back = findViewById(R.id.back);
        progress = findViewById(R.id.ProgressBar);
        change = findViewById(R.id.change);
        next = findViewById(R.id.next);
        addShelf = findViewById(R.id.addShelf);
        base = findViewById(R.id.base);
        bar = findViewById(R.id.title_layout);
        funcLay = findViewById(R.id.funcLay);
        bookLay = findViewById(R.id.bookLay);
        tagLay = findViewById(R.id.tagLay);
        tagClound = (TagCloudView) findViewById(R.id.tag_cloud);

        // Everything but the hint and the tag layout starts hidden. The bar stays invisible, still
        // taking space, until books fail to arrive or the slider opens.
        bar.setVisibility(View.INVISIBLE);
        change.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        tagClound.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        bookLay.setVisibility(View.GONE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.setBackgroundColor(DiscussHelper.getStatusBarBackColor());
        base.setBackgroundColor(DiscussHelper.getToolbarBackColor());

        // The first callback receives authors for the text cloud and the second receives the
        // books.
        Suggest.suggestBooks(this, (itags) -> {
            // 标签列表已获取，这里可展示
            afterGetAuthors(itags);
        }, (list) -> {
            //书籍列表已获取
            progress.setVisibility(View.GONE);
            afterGetBooks(list);
        });
    }

    private void afterGetAuthors(ArrayList<Suggest.Author> authors) {
        int size = authors.size();
        String[] tags = new String[size];
        for (int i=0; i<size; i++) {
            tags[i] = authors.get(i).name;
        }
        // Author names become plain text tags; duplicate names appear as separate tags.
        TextTagsAdapter ttada = new TextTagsAdapter(tags);
        tagClound.setAdapter(ttada);
        tagClound.setBackgroundColor(DiscussHelper.getToolbarBackColor());
        AnimalTools.doExpand(tagClound, 1, null);
    }

    private void afterGetBooks(ArrayList<BookAndDiscuss> list) {
        // With fewer than 20 books no recommendation is offered: the bar is revealed and the
        // screen stays on the tag cloud.
        if (list.size()<20) {
            FileUtils2.showToast(this, "暂时无法做出推荐, 请稍后再试");
            bar.setVisibility(View.VISIBLE);
            return;
        }

        // Collapsing and re-expanding the cloud covers the swap from author tags to the cover tags
        // set below.
        AnimalTools.doCollapse(tagClound, 0, new AnimalTools.AfterAnimate() {
            @Override
            public void onDone() {
                AnimalTools.doExpand(tagClound, 1, null);
            }
        });
        switchToNextIndicator();
        allBooks = list;
        // Must run before the ViewTagsAdapter is set, because that adapter sizes itself from
        // books.
        selectTagBooks();

        ViewTagsAdapter vtada = new ViewTagsAdapter();
        tagClound.setAdapter(vtada);

        // Next is only visible once switchToNextIndicator has finished fading the hint out.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces books with the first slider window before the book layout expands.
                initBookLay();

                //收起标签, 显示图书
                AnimalTools.doCollapse(tagLay, 0, new AnimalTools.AfterAnimate() {
                    @Override
                    public void onDone() {
                        bar.setVisibility(View.VISIBLE);
                        AnimalTools.doExpand(bookLay, 1, null);
                    }
                });
            }
        });
    }

    private void initBookLay() {
        change.setVisibility(View.VISIBLE);
        selectSuggestBooks();
        slideRv = findViewById(R.id.slideRv);
        slideRv.setAdapter(new SliderAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position set in SliderCard.setContent; a card that was
                // never bound has none.
                if (v.getTag() == null)
                    return;

                // Taps are ignored mid-animation, so the active position read next has settled.
                if (layoutManger.isSmoothScrolling())
                    return;

                int active = layoutManger.getActiveCardPosition();
                if (active == RecyclerView.NO_POSITION)
                    return;

                int clickPosition = slideRv.getChildAdapterPosition(v);
                // Tapping the centred card opens its details. Tapping another card scrolls it to
                // the centre and updates the panel at once, without waiting for the idle scroll
                // state.
                if (clickPosition == active)
                    bookDetail(v);
                // else slide to the clicked card
                else {
                    slideRv.smoothScrollToPosition(clickPosition);
                    onActiveCardChange(clickPosition);
                }
            }
        }));
        slideRv.setHasFixedSize(true);
        slideRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once a fling or drag settles, the active card is read again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onActiveCardChange();
                }
            }
        });

        // The layout manager comes from the RecyclerView's layout and must be a
        // CardSliderLayoutManager; the handlers above only use it after this assignment.
        layoutManger = (CardSliderLayoutManager) slideRv.getLayoutManager();
        CardSnapHelper snapHelper = new CardSnapHelper();
        // Snapping brings one card to rest as the active one.
        snapHelper.attachToRecyclerView(slideRv);

        currentPosition = 0;
        onActiveCardChange(0); //notify slide reset and change new book info
    }

    /**
     * Skips the refresh when scrolling ends on the card already shown, for example after a drag
     * that springs back.
     */
    private void onActiveCardChange() {
        int pos = layoutManger.getActiveCardPosition();
        if (pos == RecyclerView.NO_POSITION || pos == currentPosition)
            return;
        onActiveCardChange(pos);
    }

    private void onActiveCardChange(int pos) {
        currentPosition = pos;
        showBookInfo(pos);
    }

    public void changeBooks(View view) {
        // If no new window exists, the toast from selectSuggestBooks is the only effect and the
        // current books stay.
        if (!selectSuggestBooks())
            return;
        if (slideRv != null) {
            slideRv.getAdapter().notifyDataSetChanged();
        }

        // New books are bound first; the layout then collapses, returns to card 0 with its details
        // and expands again.
        AnimalTools.doCollapse(bookLay, 0, new AnimalTools.AfterAnimate() {
            @Override
            public void onDone() {
                slideRv.scrollToPosition(0);
                currentPosition = 0;
                onActiveCardChange(0); //notify slide reset and change new book info
                AnimalTools.doExpand(bookLay, 1, null);
            }
        });
    }

    /**
     * Start index in allBooks of the next slider window. It only grows, so earlier books are not
     * offered again.
     */
    int curSuggest = 0;
    private boolean selectSuggestBooks() {
        ArrayList<BookAndDiscuss> sbooks = new ArrayList<>();
        // Example with 27 books: windows 0-9 and 10-19, then 20-26 (7 books); a fourth call finds
        // none. With 23 books the third window holds 3, is rejected, and curSuggest stays at 20.
        for (int i=curSuggest; i<curSuggest+10; i++) {
            if (i>=allBooks.size())
                break;
            sbooks.add(allBooks.get(i));
        }
        // A window of fewer than 5 books is refused without touching books or curSuggest.
        // initBookLay ignores the result, but its first call always gets 10 because afterGetBooks
        // requires 20.
        if (sbooks.size()<5) {
            FileUtils2.showToast(this, "这次的推荐没有更多书籍了");
            return false;
        }
        curSuggest+=sbooks.size();
        books = sbooks;

        AppConfig.log("suggest start", curSuggest, allBooks.size());
        return true;
    }

    private void selectTagBooks() {
        books = new ArrayList<>();
        // afterGetBooks guarantees at least 20 books, so this takes exactly the first 20, the same
        // books the first slider window later shows.
        for (int i=0; i<20; i++) {
            if (i>=allBooks.size())
                break;
            books.add(allBooks.get(i));
        }
    }

    private void showBookInfo(int i) {
        final BookAndDiscuss bd = books.get(i);
        AppConfig.log("switch to", i, bd.getBookName());

        // Author in bold large text, then meta and intro, each after a blank line and only when
        // present, rendered as HTML.
        String str = "<b><big>"+bd.getBookAuthor()+"</big></b>";
        String meta = DiscussHelper.createBookMetaText(bd,false);
        if (!FileUtils2.isEmpty(meta))
            str+="<br><br>"+meta;
        String desc = bd.getBookIntro();
        if (!FileUtils2.isEmpty(desc))
            str+="<br><br>"+desc;

        ((TextView)findViewById(R.id.bookTv)).setText(bd.getBookName());
        ((TextView)findViewById(R.id.authorTv)).setText(Html.fromHtml(str));
        // A tmp of -1 marks a book already added by addShelf, so the button stays hidden when that
        // card is shown again.
        addShelf.setVisibility(bd.tmp==-1?View.GONE:View.VISIBLE);
    }

    /**
     * Card adapter over books. The item count follows the field, so changeBooks notifies after
     * replacing it.
     */
    class SliderAdapter extends RecyclerView.Adapter<SliderCard> {
        private final View.OnClickListener listener;

        public SliderAdapter(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        @Override
        public void onBindViewHolder(SliderCard holder, int position) {
            holder.setContent(position);
        }

        @Override
        public SliderCard onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.suggest_book_item, parent, false);

            // Each card forwards its clicks to the handler from initBookLay, passing the card view
            // so that handler can read its tag and adapter position.
            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(view);
                    }
                });
            }
            return new SliderCard(view);
        }
    }

    // show author names as text tags
    class TextTagsAdapter extends TagsAdapter{
        private List<String> dataSet = new ArrayList<>();

        public TextTagsAdapter(String... data) {
            dataSet.clear();
            // Names are copied into the adapter's own list.
            Collections.addAll(dataSet, data);
        }

        @Override
        public int getCount() {
            return dataSet.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSet.get(position);
        }

        @Override
        public View getView(final Context context, final int position, ViewGroup parent) {
            TextView tv = new TextView(context);
            int pad = AppConfig.dp2px(4);
            tv.setPadding(pad,pad,pad,pad);
            tv.setTextSize(13);
            tv.setText(dataSet.get(position));
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking a name tag only logs its position.
                    AppConfig.log("Click", position);
                }
            });
            tv.setTextColor(0xFFFFFFFF);
            return tv;
        }

        @Override
        public int getPopularity(int position) {
            // Popularity depends only on position and cycles 0-6; for example, tag 9 gets 2.
            return position % 7;
        }

        @Override
        public void onThemeColorChanged(View view, int themeColor,float alpha) {
            // Text tags take the cloud's theme colour as their background.
            view.setBackgroundColor(themeColor);
        }
    }

    // show book covers as tags
    class ViewTagsAdapter extends TagsAdapter{
        @Override
        public int getCount() {
            // Reads the shared books field, so this cloud shows whatever list books currently
            // holds.
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; getView reads books by position.
            return null;
        }

        @Override
        public View getView(Context context, int position, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.suggest_book_item, parent, false);
            ImageView cover = view.findViewById(R.id.iv_book);
            Glide.with(context).load(books.get(position).getBookIcn())
                    .placeholder(R.mipmap.book_icon_default)
                    .error(R.mipmap.book_icon_default)
                    .fallback(R.mipmap.book_icon_default)
                    .into(cover);
            return view;
        }

        @Override
        public int getPopularity(int position) {
            // Cover popularity cycles 0-4 by position.
            return position % 5;
        }

        @Override
        public void onThemeColorChanged(View view, int themeColor, float alpha) {
            // Cover tags fade with the cloud's alpha instead of taking the theme colour.
            view.setAlpha(alpha);
        }
    }

    class SliderCard extends RecyclerView.ViewHolder{
        View base;
        ImageView bookCover;

        public SliderCard(View itemView) {
            super(itemView);
            base = itemView;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.findViewById(R.id.cardView)
                    .getLayoutParams();
            // Height is 200 dp and width is 70 percent of it in whole pixels; for example, a 600
            // px height gives a 420 px width.
            lp.width = (lp.height = AppConfig.dp2px(200)) * 70 / 100;
            lp.leftMargin = AppConfig.dp2px(0);
            lp.rightMargin = AppConfig.dp2px(4);
            bookCover = itemView.findViewById(R.id.iv_book);
        }

        void setContent(int position) {
            // The position tag is what the slider click handler checks.
            base.setTag(position);
            // Each bind reports the book to Suggest.addToUseBooks, so a card rebound after
            // scrolling reports it again.
            Suggest.addToUseBooks(books.get(position));
            Glide.with(slideRv.getContext()).load(books.get(position).getBookIcn())
                    .placeholder(R.mipmap.book_icon_default)
                    .error(R.mipmap.book_icon_default)
                    .fallback(R.mipmap.book_icon_default)
                    .into(bookCover);
        }
    }

    /**
     * Fades the hint out over one second, then removes it and fades the next button in over
     * another second. Only onAnimationEnd acts.
     */
    private void switchToNextIndicator() {
        hintView.animate().alpha(0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hintView.setVisibility(View.GONE);
                next.setVisibility(View.VISIBLE);
                next.animate().alpha(1f).setDuration(1000l);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public void bookDetail(View v) {
        // Uses currentPosition rather than the view. From the slider's click handler this is the
        // active card.
        final BookAndDiscuss bd = books.get(currentPosition);
        DiscussHelper.showShuPing(this, bd.getBookName(), bd.getBookAuthor(), null, null);
    }

    //搜索书籍
    public void searchBook(View view) {

    }

    public void addShelf(View v) {
        final BookAndDiscuss bd = books.get(currentPosition);
        // The book is wrapped with its name and author, and the activity is attached as context
        // before the shelf call.
        DiscussHelper.LOCAL_BOOK lb = new DiscussHelper.LOCAL_BOOK(bd.getBookName(), bd.getBookAuthor(), null);
        lb.context = this;
        DiscussHelper.bookAndDiscussToShelf(lb, bd, new DiscussHelper.ResultInterface() {
            @Override
            public void done(boolean success, Object msg) {
                // On success the button hides and the book gets tmp -1, so showBookInfo keeps the
                // button hidden for it.
                if (success) {
                    addShelf.setVisibility(View.GONE);
                    books.get(currentPosition).tmp = -1;
                }
            }
        });
    }
}
