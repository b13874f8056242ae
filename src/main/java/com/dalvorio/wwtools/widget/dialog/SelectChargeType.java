/*
 * Payment-method dialog for a fixed amount in fen: taps on the balance, wx or zfb rows go to the
 * RechargeListener with that amount, and the close icon dismisses the dialog. The base constructor
 * calls getView, which inflates the layout, wires the clicks and keeps the root in base. After
 * super() returns, the constructor uses base to print the amount and to show or hide the balance
 * row.
 */
package com.dalvorio.wwtools.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.wwtools.R;

/**
 * 选择支付方式：账户余额、微信或支付宝。选择后由调用者决定是否关闭对话框（余额不足时可以另选）
 */
public class SelectChargeType extends BaseDialog implements View.OnClickListener {
    public TextView balanceTv;
    /**
     * Given no initializer, because an initializer would run after super() and wipe the view that
     * getView already stored here.
     */
    private View base;
    private final int count;
    private final RechargeListener rechargeListener;

    /**
     * @param count       金额（分）
     * @param showBalance 是否可以用账户余额支付
     */
    public SelectChargeType(Context context, int count, RechargeListener rechargeListener, boolean showBalance) {
        super(context);
        this.count = count;
        this.rechargeListener = rechargeListener;
        ((TextView) base.findViewById(R.id.charge_type_amount)).setText("￥" + count / 100);
        // GONE also removes the row from layout, so the remaining choices close up.
        base.findViewById(R.id.charge_type_balance).setVisibility(showBalance ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getDialogStyleId() {
        return DIALOG_COMMON_STYLE;
    }

    @Override
    protected View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.select_charge_type, null);
        base = v;
        balanceTv = (TextView) v.findViewById(R.id.charge_type_balance);
        balanceTv.setOnClickListener(this);
        v.findViewById(R.id.charge_type_wx).setOnClickListener(this);
        v.findViewById(R.id.charge_type_zfb).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_del_img).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Every pay choice passes on the amount fixed at construction.
        int id = v.getId();
        if (id == R.id.userinfo_recharge_del_img) dismiss();
        else if (id == R.id.charge_type_balance) rechargeListener.rechargeBalance(count);
        else if (id == R.id.charge_type_wx) rechargeListener.rechargeWX(count);
        else if (id == R.id.charge_type_zfb) rechargeListener.rechargeZFB(count);
    }

    /**
     * Callbacks for the three payment choices, each given the amount in fen.
     */
    public interface RechargeListener {
        void rechargeBalance(int count);

        void rechargeWX(int count);

        void rechargeZFB(int count);
    }
}
