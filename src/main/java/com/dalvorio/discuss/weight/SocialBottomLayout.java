/*
 * A bottom action bar for an article, with share, dic, collection, comment-scroll and comment
 * buttons plus comment and dic counts. onFinishInflate binds the buttons by id from the inflated
 * children, so the layout must contain all of them. Clicks are filtered, debounced and turned into
 * one of the type constants passed to OnSocialAction. The selected state of the dic and collection
 * buttons, which the owner sets, decides whether the toggle or the undo value is sent. Counts pass
 * through exchange, which shortens large numbers with a suffix.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvorio.baseapplication.tools.VibratorTool;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.DiscussHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class SocialBottomLayout extends RelativeLayout implements View.OnClickListener {

    private View share;
    private View dic;
    private View coll;
    private View commScroll;
    private View comm;
    private TextView commNumText;
    private TextView dicNumText;
    private int commNum;
    private OnSocialAction onSocialAction;
    /**
     * Once enable() sets this to true, onClick ignores every click; nothing here sets it back.
     */
    private boolean enable = false;
    /**
     * Time of the last accepted click, used for the 200 ms debounce.
     */
    private long clickTime;
    private int clickNum = 1;
    public static final int SHARE = 0;
    public static final int DIC = 2;
    public static final int COLLECTION = 1;
    public static final int SCROLL = 3;
    public static final int COMM = 4;

    /**
     * These negative values are the undo counterparts of DIC (2) and COLLECTION (1).
     */
    public static final int UN_DIC = -2;
    public static final int UN_COLLECTION = -1;

    public SocialBottomLayout(Context context) {
        super(context);
    }

    public SocialBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SocialBottomLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        share = findViewById(R.id.discuss_article_share_bt);
        dic = findViewById(R.id.discuss_article_dic_bt);
        coll = findViewById(R.id.discuss_article_collection_bt);
        commScroll = findViewById(R.id.discuss_article_comm_scroll);
        comm = findViewById(R.id.discuss_article_comm_bt);

        commNumText = findViewById(R.id.discuss_article_comm_num);
        dicNumText = findViewById(R.id.discuss_article_dic_num);

        share.setOnClickListener(this);
        dic.setOnClickListener(this);
        coll.setOnClickListener(this);
        commScroll.setOnClickListener(this);
        comm.setOnClickListener(this);

        initTheme();
        // Comes after initTheme because setBackground can take padding from the drawable; a later
        // initTheme call does not clear that padding again.
        comm.setPadding(0, 0, 0, 0);
    }

    /**
     * Reads DiscussHelper's night flag and toolbar colour on each call, so calling it again
     * restyles the bar.
     */
    public void initTheme() {
        setBackgroundColor(DiscussHelper.getToolbarBackColor());
        if (DiscussHelper.night) {
            comm.setBackground(getResources().getDrawable(R.drawable.comm_back_night));
        } else {
            comm.setBackground(getResources().getDrawable(R.drawable.comm_back));
        }
    }

    public void enable() {
        enable = true;
    }

    public void enableComm(boolean enable) {
        comm.setEnabled(enable);
    }

    public void setOnSocialAction(OnSocialAction onSocialAction) {
        this.onSocialAction = onSocialAction;
    }

    @Override
    public void onClick(View v) {
        if (enable) {
            return;
        }
        if (null == onSocialAction) {
            return;
        }

        int id = v.getId();

        long millis = System.currentTimeMillis();
        // A click less than 200 ms after the last accepted one is dropped without updating
        // clickTime. For example, clicks at 0, 150 and 250 ms give accepted, dropped, accepted.
        if (millis - clickTime < 200) {
            return;
        }
        clickTime = millis;
        clickNum = 1;
        if (id == R.id.discuss_article_share_bt) {
            onSocialAction.action(SHARE);
        } else if (id == R.id.discuss_article_collection_bt) {
            // The current selected state picks the value sent, but this view never changes that
            // state; the owner calls setColl after handling the action.
            if (coll.isSelected()) {
                onSocialAction.action(UN_COLLECTION);
            } else {
                onSocialAction.action(COLLECTION);
            }
            VibratorTool.shakeShort(getContext());
        } else if (id == R.id.discuss_article_dic_bt) {
            if (dic.isSelected()) {
                onSocialAction.action(UN_DIC);
            } else {
                onSocialAction.action(DIC);
            }
            VibratorTool.shakeShort(getContext());
        } else if (id == R.id.discuss_article_comm_scroll) {
            onSocialAction.action(SCROLL);
        } else if (id == R.id.discuss_article_comm_bt) {
            onSocialAction.action(COMM);
        }
    }


    public void setColl(boolean selected) {
        coll.setSelected(selected);
    }

    public void showColl(boolean show) {
        coll.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Stores num as the base that addCommNumText increments.
     */
    public void setCommNumText(int num) {
        this.commNum = num;
        commNumText.setText(exchange(num));
    }

    public void addCommNumText() {
        // Pre-increments, so the shown count includes the new comment; for example, 999 becomes
        // 1000 and shows as 1k.
        commNumText.setText(exchange(++commNum));
    }


    public void setDic(boolean selected) {
        dic.setSelected(selected);
    }

    public void setDicNumText(int num) {
        // A selected dic button never shows an empty count: a 0 is displayed as 1. Only the
        // display changes.
        if(num == 0 && dic.isSelected()) {
            num = 1;
        }
        dicNumText.setText(exchange(num));
    }

    /**
     * Unlike setDicNumText, this shows num as given, so 0 yields empty text even when the button
     * is selected.
     */
    public void setDic(boolean selected, int num) {
        dic.setSelected(selected);
        dicNumText.setText(exchange(num));
    }

    /**
     * Values up to 999 show as plain digits, and 0 or less shows as empty text. Larger values are
     * divided by a power of ten, which BigDecimal divides exactly. The result is formatted with
     * DecimalFormat's default half-even rounding in the default locale. For example, 1250 gives
     * 1.25, shown as 1.2k; 12345 shows as 1.2w; and 2500000 shows as 2m, because the m pattern
     * keeps no decimals.
     */
    private String exchange(int nums) {
        if (nums <= 0) {
            return "";
        }
        BigDecimal big = new BigDecimal(nums);
        String num = "";
        if (nums >= 1000000) {
            BigDecimal divided = big.divide(new BigDecimal(1000000));
            num = new DecimalFormat("###").format(divided) + "m";
        } else if (nums >= 10000) {
            BigDecimal divided = big.divide(new BigDecimal(10000));
            num = new DecimalFormat("###.#").format(divided) + "w";
        } else if (nums >= 1000) {
            BigDecimal divided = big.divide(new BigDecimal(1000));
            num = new DecimalFormat("###.#").format(divided) + "k";
        } else {
            num = nums + "";
        }

        return num;
    }

    public interface OnSocialAction {
        void action(int type);
    }
}
