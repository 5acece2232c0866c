/*
 * Shows a progress indicator once the layout is ready, then asks the server whether the logged-in
 * phone number already has an invite code bound, always sending the fixed type "01". The callback
 * chooses which of two fragments fills the content frame. Result "01" parses the JSON payload and
 * shows the fragment that receives the code under "CARDNO". Result "03" shows the other fragment
 * with empty arguments, and any other code goes to checkAllUpadate. A parse error shows a generic
 * alert, and a failed request shows the error text.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bindinvitecode.FrgBindInvitecodeHavecode;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bindinvitecode.FrgBindInvitecodeNotcode;
import com.prinolix.qrcode.neimeng.huhehaote.net.JsonComomUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.QueryBindInvitecodeAction;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.GetQueryBindInvitecodeBean;
import com.prinolix.qrcode.neimeng.huhehaote.parent.BackgroundTitleActivity;

import java.util.ArrayList;

public class ActivityBindInvitecode extends BackgroundTitleActivity implements
        QueryBindInvitecodeAction.Inter_QueryBindInvitevode{

    private FrgBindInvitecodeHavecode frgBindInvitecodeHavecode;
    private FrgBindInvitecodeNotcode frgBindInvitecodeNotcode;
    /**
     * A single bean instance is kept as the target that JsonComomUtils.parseAllInfo fills, and the
     * result is assigned back to this field.
     */
    private GetQueryBindInvitecodeBean getQueryBindInvitecodeBean=new GetQueryBindInvitecodeBean();
    private QueryBindInvitecodeAction queryBindInvitecodeAction;

    @Override
    protected void afterLayout() {
        super.afterLayout();
        // The progress indicator is shown before the request, and both callbacks dismiss it
        // whether the request succeeds or fails.
        showProgress();
        requestQueryBindInvitcode();
    }

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
    }

    @Override
    protected void setActivityLayout() {
        super.setActivityLayout();
        setContentView(R.layout.activity_bindinvitecode);
    }

    @Override
    protected void onCreateInitView() {
        super.onCreateInitView();
        setTitle(getString(R.string.bindinvitecode_title));
        setMyTitleColor(R.color.transparency);
    }

    @Override
    protected void onCreatebindView() {
        super.onCreatebindView();
    }

    public void requestQueryBindInvitcode(){
        queryBindInvitecodeAction=new QueryBindInvitecodeAction(this,this);
        // The query is keyed by the phone number stored at login, so it needs a stored login to
        // mean anything.
        queryBindInvitecodeAction.sendAction(sharePreferenceLogin.getLoginPhone(),"01");
    }

    /**
     * A state of 0 means the user already has a code and receives it as an argument; any other
     * state shows the no-code fragment. Every call creates a new fragment and replaces whatever
     * the frame holds, so repeated calls do not stack fragments.
     */
    public void showFrg(int state,String code){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(state==0){
            frgBindInvitecodeHavecode=new FrgBindInvitecodeHavecode();
            Bundle bundle=new Bundle();
            bundle.putString("CARDNO",code);
            frgBindInvitecodeHavecode.setArguments(bundle);
            fragmentTransaction.replace(R.id.fl_bindinvitecode_content,frgBindInvitecodeHavecode);
        }else{
            frgBindInvitecodeNotcode=new FrgBindInvitecodeNotcode();
            Bundle bundle=new Bundle();
            frgBindInvitecodeNotcode.setArguments(bundle);
            fragmentTransaction.replace(R.id.fl_bindinvitecode_content,frgBindInvitecodeNotcode);
        }
        // Committing with state loss allows the swap even when the response arrives after the
        // activity state was saved, at the cost of the swap being lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showInvitecodePrpgress(){
        showProgress();
    }

    public void dissmissInvitecodeProgress(){
        dissmissProgress();
    }

    @Override
    public void onQueryBindInvitevodeSucces(ArrayList<String> response) {
        dissmissProgress();
        try{
            // Index 0 of the response is the result code and index 2 is the JSON payload. A
            // shorter list throws here and ends in the catch block below.
            String code=response.get(0);
            if(code.equals("01")){
                //已受邀
                getQueryBindInvitecodeBean= (GetQueryBindInvitecodeBean)JsonComomUtils.parseAllInfo(response.get(2),getQueryBindInvitecodeBean);
                showFrg(0,getQueryBindInvitecodeBean.getCode());
            }else if(code.equals("03")){
                //未受邀
                showFrg(1,"");
            }else{
                checkAllUpadate(code,response);
            }
        }catch (Exception e){
            showExceptionAlertDialog();
        }
    }

    @Override
    public void onQueryBindInvitevodeFaild(String err) {
        dissmissProgress();
        showExceptionAlertDialog(err);
    }
}
