/*
 * Shows a five-button recharge picker whose amounts depend on the max passed in, and reports the
 * chosen amount to a RechargeListener. getView inflates the layout, wires the clicks and sets
 * default tags of 1, 10, 20, 50 and 100. The constructor then hides panels and overwrites tags
 * according to the range of max, and refreshes the labels from the tags. A button click reports
 * its tag times 100, and every click dismisses the dialog.
 */
package com.dalvorio.wwtools.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.wwtools.R;

public class SelectChargeAmount extends BaseDialog implements View.OnClickListener {
    TextView chargeButton1;
    TextView chargeButton2;
    TextView chargeButton3;
    TextView chargeButton4;
    TextView chargeButton5;
    View base;
    private RechargeListener rechargeListener;

    int min, max;

    public SelectChargeAmount(Context context, RechargeListener rechargeListener, int min, int max) {
        super(context);
        this.rechargeListener = rechargeListener;

        // Relies on base and the button fields already being set when super returns, otherwise
        // findViewById here throws. Example, max 300: the first two panels are hidden and buttons
        // 3 to 5 become 1, 2 and 5.
        if (max <= 500) {
            base.findViewById(R.id.amount1Panel).setVisibility(View.GONE);
            base.findViewById(R.id.amount2Panel).setVisibility(View.GONE);
            chargeButton3.setTag(Integer.valueOf(1));
            chargeButton4.setTag(Integer.valueOf(2));
            chargeButton5.setTag(Integer.valueOf(5));
        } else if (max <= 1000) {
            base.findViewById(R.id.amount1Panel).setVisibility(View.GONE);
            chargeButton2.setTag(Integer.valueOf(1));
            chargeButton3.setTag(Integer.valueOf(2));
            chargeButton4.setTag(Integer.valueOf(5));
            chargeButton5.setTag(Integer.valueOf(10));
        } else if (max <= 5000) {
            base.findViewById(R.id.amount5Panel).setVisibility(View.GONE);
        } else {
            // min is clamped to 100..1000, and button 1 shows min / 100 by integer division. For
            // example, min 250 gives tag 2, so a click on it reports 200; min 1000 also hides the
            // first panel.
            if (min < 100) min = 100;
            if (min > 1000) min = 1000;
            if (min >= 1000) base.findViewById(R.id.amount1Panel).setVisibility(View.GONE);
            chargeButton1.setTag(Integer.valueOf(min / 100));
        }
        this.min = min;
        this.max = max;
        // Must run after the tags change, because getView already set the labels from the default
        // tags.
        setAmmoutText();
    }

    private void setAmmoutText() {
        // Each label is built from its tag, so it matches the value onClick multiplies.
        chargeButton1.setText("￥" + chargeButton1.getTag());
        chargeButton2.setText("￥" + chargeButton2.getTag());
        chargeButton3.setText("￥" + chargeButton3.getTag());
        chargeButton4.setText("￥" + chargeButton4.getTag());
        chargeButton5.setText("￥" + chargeButton5.getTag());
    }

    @Override
    protected int getDialogStyleId() {
        return DIALOG_COMMON_STYLE;
    }

    @Override
    protected View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.userinfo_racharge_dialog_layout, null);
        base = v;
        chargeButton1 = (TextView) v.findViewById(R.id.userinfo_recharge_bt1);
        chargeButton2 = (TextView) v.findViewById(R.id.userinfo_recharge_bt2);
        chargeButton3 = (TextView) v.findViewById(R.id.userinfo_recharge_bt3);
        chargeButton4 = (TextView) v.findViewById(R.id.userinfo_recharge_bt4);
        chargeButton5 = (TextView) v.findViewById(R.id.userinfo_recharge_bt5);

        chargeButton1.setOnClickListener(this);
        chargeButton2.setOnClickListener(this);
        chargeButton3.setOnClickListener(this);
        chargeButton4.setOnClickListener(this);
        chargeButton5.setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_del_img).setOnClickListener(this);
        // Default amounts, which stay unchanged when max is between 1001 and 5000.
        chargeButton1.setTag(Integer.valueOf(1));
        chargeButton2.setTag(Integer.valueOf(10));
        chargeButton3.setTag(Integer.valueOf(20));
        chargeButton4.setTag(Integer.valueOf(50));
        chargeButton5.setTag(Integer.valueOf(100));
        setAmmoutText();
        return v;
    }


    @Override
    public void onClick(View v) {
        int moneyCount = 0;
        // Compares against the five fields by identity; the reported value is the tag times 100,
        // so tag 20 reports 2000.
        if (v == chargeButton1 || v == chargeButton2 || v == chargeButton3 || v == chargeButton4 || v == chargeButton5) {
            moneyCount = ((Integer) v.getTag()) * 100;
        } else if (v.getId() == R.id.userinfo_recharge_del_img) {
            // The close image dismisses without calling the listener.
            dismiss();
            return;
        }
        // A null listener is allowed; the dialog still closes.
        if (null != rechargeListener)
            rechargeListener.recharge(moneyCount);
        dismiss();

    }

    public interface RechargeListener {
        void recharge(int money);
    }

}
