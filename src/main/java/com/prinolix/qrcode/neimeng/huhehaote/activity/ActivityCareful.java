/*
 * A form for the senior-card annual review that collects the cardholder's name, ID number and card
 * number. On submit, the fields are checked in order and the request is sent with type "OLD".
 * Result "01" shows a success dialog whose button finishes the activity. Any other code goes to
 * checkAllUpadate, and a failed request shows a fixed failure dialog that also finishes the
 * activity.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.IDUtils;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.ToastUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.JsonComomUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.CardCarefulAction;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.CardCarefulBean;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.LoadQrcodeParamBean;
import com.prinolix.qrcode.neimeng.huhehaote.parent.NormalTitleActivity;

import java.util.ArrayList;

public class ActivityCareful extends NormalTitleActivity implements View.OnClickListener,CardCarefulAction.Inter_cardcareful{

    public LoadQrcodeParamBean loadQrcodeParamBean=new LoadQrcodeParamBean();
    private Button btn_submit;
    private EditText et_name;
    private EditText et_idcard;
    private EditText et_card;

    private String name;
    private String idcard;
    private String card;


    @Override
    protected void afterLayout() {
        super.afterLayout();
    }

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
        loadQrcodeParamBean=(LoadQrcodeParamBean) JsonComomUtils.parseAllInfo(sharePreferenceParam.getParamInfos(),loadQrcodeParamBean);
    }

    @Override
    protected void setActivityLayout() {
        super.setActivityLayout();
        setContentView(R.layout.activity_cardcareful);
    }

    @Override
    protected void onCreateInitView() {
        super.onCreateInitView();
        setTitle("老年卡年审");
        // btn_submit is bound in onCreatebindView, so the listener can only be set after that
        // method has run.
        btn_submit.setOnClickListener(this);
    }

    @Override
    protected void onCreatebindView() {
        super.onCreatebindView();
        et_name=findViewById(R.id.et_name);
        et_idcard=findViewById(R.id.et_idcard);
        et_card=findViewById(R.id.et_oldcard);

        btn_submit=findViewById(R.id.btn_submit);
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_submit){
            // The inputs are stored in fields so requestCheck can send them without reading the
            // views again.
            name=et_name.getText().toString();
            idcard=et_idcard.getText().toString();
            card=et_card.getText().toString();

            // The checks run in order (name, then ID, then card), and the first failure shows a
            // toast and returns without sending anything.
            if(TextUtils.isEmpty(name)){
                ToastUtils.showToast(this,"请输入持卡人姓名");
                return;
            }
            // An ID number that is empty or rejected by IDUtils.isID stops the submit.
            if(TextUtils.isEmpty(idcard)||!IDUtils.isID(idcard)){
                ToastUtils.showToast(this,"请输入正确的身份证号");
                return;
            }
            if(TextUtils.isEmpty(card)){
                ToastUtils.showToast(this,"请输入卡号");
                return;
            }
            // Only the last 16 characters are kept. For example, a 19-character input
            // "1234567890123456789" becomes substring(3, 19), which is "4567890123456789".
            if(card.length()>16){
                card=card.substring(card.length()-16,card.length());
            }
            requestCheck();

        }
    }
    private void requestCheck(){
        showProgress();
        // The progress indicator is shown first and is dismissed in both callbacks.
        new CardCarefulAction(this,this).sendAction("OLD",name,idcard,card);
    }

    @Override
    public void onCarefulSucces(ArrayList<String> response) {
        dissmissProgress();
        try {
            String getCode = response.get(0);
            if (getCode.equals("01")) {
                //查询返回成功
                CardCarefulBean cardCarefulBean =new CardCarefulBean();
                cardCarefulBean =(CardCarefulBean) JsonComomUtils.parseAllInfo(response.get(2), cardCarefulBean);
                // The success dialog's button finishes the activity, so the user leaves the form
                // after confirming.
                showTitleAlertDialog("审核成功", "您的卡片已通过审核，剩余刷卡次数720次，请先在车辆上进行补登！", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                //其他返回码预留
                checkAllUpadate(getCode, response);
            }
        } catch (Exception e) {
            // A short response list or a parse error shows the generic exception dialog.
            showExceptionAlertDialog();
        }
    }

    @Override
    public void onCarefulFaild(String err) {
        dissmissProgress();
        // Any request failure shows this fixed message instead of err, and confirming it finishes
        // the activity.
        showTitleAlertDialog("审核失败", "请前往公交窗口或者致电IC卡中心电话0123-4567890，核实资料后重新提交！", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
