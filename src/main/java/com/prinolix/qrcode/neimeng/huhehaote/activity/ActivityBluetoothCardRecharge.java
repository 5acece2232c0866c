/*
 * Hosts the bluetooth card recharge flow in one content frame, swapping between a to-pay fragment
 * and a success fragment, with frg_mark recording which one is current. While the to-pay fragment
 * is current, either a message to aliHandler or onStart with havepay set to the "yes" string
 * starts an order-status query by merchantOderNo. If that query returns exactly one order with
 * status "success", the to-pay fragment is told to run bluetoothCardLogin. The class also holds
 * location-permission and GPS helpers: permission results are forwarded to every attached
 * fragment, and a granted permission with GPS on starts the to-pay fragment's BLE scan.
 */
package com.prinolix.qrcode.neimeng.huhehaote.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.ToastUtils;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bluetoothrecharge.FrgBluetoothRechargeSuccess;
import com.prinolix.qrcode.neimeng.huhehaote.fragment.bluetoothrecharge.FrgBluetoothRechargeTopay;
import com.prinolix.qrcode.neimeng.huhehaote.net.JsonComomUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.QueryOrderPayAction;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.GetOrderPayBean;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.LoadQrcodeParamBean;
import com.prinolix.qrcode.neimeng.huhehaote.parent.NormalTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityBluetoothCardRecharge extends NormalTitleActivity implements QueryOrderPayAction.Inter_Queryorderpayinfo {

    //标识从哪个fragment过来
    public String frg_mark="";

    //是否需要重新发起订单支付查询
    public String havepay="0";
    //后台参数
    public LoadQrcodeParamBean loadQrcodeParamBean=new LoadQrcodeParamBean();
    //订单号
    public String merchantOderNo="";

    private FrgBluetoothRechargeTopay frgCloudRechargeCardTopay;//待支付
    private FrgBluetoothRechargeSuccess frgCloudRechargeCardSuccess;//充值成功
    /**
     * Any message runs the query, whatever its content, but only while the to-pay fragment is
     * current. The handler is created during field initialisation, so it is bound to the thread
     * that builds the activity.
     */
    public Handler aliHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(frg_mark.equals(getString(R.string.cloudrecharge_mark_frgCloudRechargeCardTopay))){
                //发起订单支付查询
                requestOrderRecharge();
            }
        }
    };

    @Override
    protected void afterLayout() {
        super.afterLayout();
    }

    @Override
    protected void beforeLayout() {
        super.beforeLayout();
        // The backend parameters saved in shared preferences are parsed before layout, so the
        // fragments can read loadQrcodeParamBean once they are created.
        loadQrcodeParamBean=(LoadQrcodeParamBean) JsonComomUtils.parseAllInfo(sharePreferenceParam.getParamInfos(),loadQrcodeParamBean);
    }

    @Override
    protected void setActivityLayout() {
        super.setActivityLayout();
        setContentView(R.layout.activity_cloudrechargecard);
    }

    @Override
    protected void onCreateInitView() {
        super.onCreateInitView();
        setTitle(getString(R.string.bluetooth_recharge));
        // Showing the to-pay fragment here also sets frg_mark, which the later query checks in
        // onStart and aliHandler depend on.
        showTopay();
    }

    @Override
    protected void onCreatebindView() {
        super.onCreatebindView();
        // rl_title and activity are only assigned here. setTitlebarGone, checkPermissions and
        // checkGPSIsOpen all use them, so those must not run before this method.
        rl_title=findViewById(R.id.rl_title);
        activity=this;
    }
    public void showTopay(){
        frg_mark=getString(R.string.cloudrecharge_mark_frgCloudRechargeCardTopay);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        frgCloudRechargeCardTopay=new FrgBluetoothRechargeTopay();
        fragmentTransaction.replace(R.id.fl_content,frgCloudRechargeCardTopay);
        fragmentTransaction.commitAllowingStateLoss();
    }
    public void showSuccess(){
        frg_mark=getString(R.string.cloudrecharge_mark_frgCloudRechargeCardSuccess);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        frgCloudRechargeCardSuccess=new FrgBluetoothRechargeSuccess();
        fragmentTransaction.replace(R.id.fl_content,frgCloudRechargeCardSuccess);
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Same as showSuccess() except that the given bundle becomes the success fragment's arguments.
     */
    public void showSuccess(Bundle bundle){
        frg_mark=getString(R.string.cloudrecharge_mark_frgCloudRechargeCardSuccess);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        frgCloudRechargeCardSuccess=new FrgBluetoothRechargeSuccess();
        frgCloudRechargeCardSuccess.setArguments(bundle);
        fragmentTransaction.replace(R.id.fl_content,frgCloudRechargeCardSuccess);
        fragmentTransaction.commitAllowingStateLoss();
    }
    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when the user returns from another app, so this checks whether a
        // payment result still needs to be fetched. It queries only when the to-pay fragment is
        // current and havepay matches the "yes" resource string.
        if(frg_mark.equals(getString(R.string.cloudrecharge_mark_frgCloudRechargeCardTopay))){
            //查看是否缺支付回调
            if(havepay.equals(getString(R.string.cloudrecharge_havepay_yes))){
                //发起订单支付查询
                Log.e("YC","微信支付回调");
                requestOrderRecharge();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    //发起订单支付查询
    private void requestOrderRecharge(){
        //控制是否支付回调
        havepay="0";
        // havepay has already been reset to "0", so a later onStart will not query the same order
        // again. Both branches send the same query; the only difference is that the progress
        // indicator is shown when it is not already visible.
        if(!progressIsShow()){
            showProgress();
            // The order is looked up by the "merchantOrderNo" field using merchantOderNo, which is
            // sent even when it is still the empty string.
            new QueryOrderPayAction(this,this).sendAction("gateway","merchantOrderNo",merchantOderNo);
        }else{
            new QueryOrderPayAction(this,this).sendAction("gateway","merchantOrderNo",merchantOderNo);
        }
    }
    public void showCloudRechargeCardProgress(){
        showProgress();
    }
    public void dissmissCloudRechargeCardProgress(){
        dissmissProgress();
    }
    @Override
    public void onQueryorderpaySucces(ArrayList<String> response) {
        dissmissProgress();
        try{
            String getCode=response.get(0);
            if(getCode.equals("01")){
                //查询成功
                GetOrderPayBean getOrderPayBean=new GetOrderPayBean();
                getOrderPayBean=(GetOrderPayBean)JsonComomUtils.parseAllInfo(response.get(2),getOrderPayBean);
                // The order count decides the outcome: 0 orders shows a failure toast, more than 1
                // shows the exception dialog, and exactly 1 goes on to the status check.
                if(getOrderPayBean.getOrderList().size()==0){
                    ToastUtils.showToast(this,getString(R.string.cloudrecharge_toast_cloud_failed));
                }else if(getOrderPayBean.getOrderList().size()>1){
                    //不允许有一个订单多个支付结果
                    showExceptionAlertDialog();
                }else{
                    // Only the exact status "success" continues the flow; any other status is just
                    // logged. frgCloudRechargeCardTopay was set by showTopay during
                    // onCreateInitView.
                    if(getOrderPayBean.getOrderList().get(0).getOrderStatus().equals("success")){
                        Log.e("YC","支付成功");
                        //充值订单支付成功;
                        frgCloudRechargeCardTopay.bluetoothCardLogin();
                    }else{
                        Log.e("YC","支付失败");
                    }
                }
            }else{
                // Any result code other than "01" is handed to the shared handler in the parent
                // activity.
                checkAllUpadate(getCode,response);
            }
        }catch (Exception e){
            // Missing response elements, a null order list or a parse error all end here with the
            // generic dialog.
            showExceptionAlertDialog();
        }
    }
    @Override
    public void onQueryorderpayFaild(String err) {
        dissmissProgress();
        showExceptionAlertDialog(err);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed and drops both fragment references.
        if(frgCloudRechargeCardSuccess!=null){
            frgCloudRechargeCardSuccess=null;
        }
        if(frgCloudRechargeCardTopay!=null){
            frgCloudRechargeCardTopay=null;
        }
    }

    @Override
    public void titleback(View v) {
        super.titleback(v);
        // Calls super.titleback first and then onBackPressed, which also clears the fragment
        // references.
        onBackPressed();
    }
    //---------------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------------
    private RelativeLayout rl_title;
    public void setTitlebarGone(){
        rl_title.setVisibility(View.GONE);
    }
    //---------------------------------------------------------------------------------------------------------------
    // 蓝牙
    //---------------------------------------------------------------------------------------------------------------
    private final static int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Every permission result is forwarded to the fragments with this code, whatever requestCode
     * the activity actually received.
     */
    private final static int REQUEST_CODE_PERMISSION_LOCATION = 2;

    private final static int BLESCANTIMEOUT = 10000;//扫描蓝牙设备
    private final static int BLERECHARGE = 1;//蓝牙充值
    private final static int BLEREAD = 0;//蓝牙读卡

    private Activity activity;
    /**
     * If bluetooth is off, the user gets a toast and the activity finishes before any permission
     * check. Permissions already granted are handled at once through onPermissionGranted, and the
     * missing ones are gathered for a single request.
     */
    private void checkPermissions() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            ToastUtils.showToast(activity, getString(R.string.please_open_blue));
            activity.finish();
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            } else {
                onPermissionGranted(perm);
            }
        }
        if (!needRequestPermissonList.isEmpty()) {//如果列表非空,则请求权限方法授权
            String[] array = needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]);
            ActivityCompat.requestPermissions(activity, array, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The to-pay fragment owns the BLE scan, so results are passed down to each non-null
        // attached fragment.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(REQUEST_CODE_PERMISSION_LOCATION, permissions, grantResults);
            }
        }
    }
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // With GPS off, a dialog offers to open the system location settings through
                // startActivityForResult with REQUEST_CODE_OPEN_GPS. With GPS on, the to-pay
                // fragment starts scanning with true.
                if (!checkGPSIsOpen()) {
                    // 定位未开启时提示用户去设置中打开
                    showAlertDialog(getString(R.string.gpsNotifyMsg), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                        }
                    });
                }else{
                    frgCloudRechargeCardTopay.startScanBleDevice(true);
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is treated the same as GPS being off.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
