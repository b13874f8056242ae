/*
 * Shows a recharge picker with five fixed amounts and reports the chosen one to a
 * RechargeListener. getView inflates the layout and routes clicks from the five buttons and the
 * close image to onClick. onClick maps the clicked id to 100, 1000, 2000, 5000 or 10000, passes it
 * on, and then dismisses. show also raises a non-cancelable notice when DensityUtil.storeLevel is
 * at least 4.
 */
package com.dalvorio.wwtools.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.wwtools.R;

public class SelectChargeShuBi extends BaseDialog implements View.OnClickListener {
    TextView bt1;
    View base;
    private RechargeListener rechargeListener;

    /**
     * 充值对话框
     *
     * @param rechargeListener
     */

    public SelectChargeShuBi(Context context, RechargeListener rechargeListener) {
        super(context);
        this.rechargeListener = rechargeListener;
    }


    @Override
    protected int getDialogStyleId() {
        return DIALOG_COMMON_STYLE;
    }

    @Override
    protected View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.userinfo_racharge_dialog_layout2, null);
        v.findViewById(R.id.userinfo_recharge_del_img).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_bt1).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_bt2).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_bt3).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_bt4).setOnClickListener(this);
        v.findViewById(R.id.userinfo_recharge_bt5).setOnClickListener(this);
        base = v;
        bt1 = (TextView) v.findViewById(R.id.userinfo_recharge_bt1);
        return v;
    }


    @Override
    public void onClick(View v) {
        int moneyCount = 0;
        int id = v.getId();
        // Amounts are fixed by view id rather than read from tags; for example, bt4 reports 5000.
        if (id == R.id.userinfo_recharge_bt1)
            moneyCount = 100;
        else if (id == R.id.userinfo_recharge_bt2)
            moneyCount = 1000;
        else if (id == R.id.userinfo_recharge_bt3)
            moneyCount = 2000;
        else if (id == R.id.userinfo_recharge_bt4)
            moneyCount = 5000;
        else if (id == R.id.userinfo_recharge_bt5)
            moneyCount = 10000;
        else if (v.getId() == R.id.userinfo_recharge_del_img) {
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

    @Override
    public void show() {
        super.show();
        // The notice is raised after super.show. Because cancel is disabled and OK has no handler,
        // the notice closes only through its OK button.
        if (DensityUtil.storeLevel >= 4) {
            DensityUtil.alertDialog(context).setTitle("提示").setMessage("\n1.请不要进行大额充值\n\n2.充值后请尽快把书币用完(订阅VIP章节)\n\n3.如果充值后书币不能使用, 请联系我们客服(QQ:" + DensityUtil.qqNumber + ")\n")
                    .setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
