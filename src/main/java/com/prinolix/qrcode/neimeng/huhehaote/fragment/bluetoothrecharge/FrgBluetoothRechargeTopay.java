/*
 * Reads a Bluetooth (BLE) stored-value card, lets the user pick an amount and a payment way, sends
 * a unified pay request, and after payment writes the recharge onto the card and reports the
 * outcome. onViewCreated builds the views, starts a background HandlerThread and checks Bluetooth,
 * location permission and GPS before scanning. Blocking card and server calls run on mBackHandler;
 * each posts its result code to mHandler as BLEREAD, LOGIN, BLERECHARGE, SHOW_WRITE_ERROR or
 * FRESH_BLE_LIST, and mHandler updates the UI. mCardInfo is shared between the two threads: the
 * background thread fills it, and the main thread reads it once the message arrives. Recharge runs
 * in this order: bluetoothCardLogin, then onClickBleRecharge on LOGIN success, then a write and
 * re-read whose balance is checked in BLERECHARGE.
 */
package com.prinolix.qrcode.neimeng.huhehaote.fragment.bluetoothrecharge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnera.card.CardApi;
import com.ralnera.mpscard.BleExchange;
import com.ralnera.mpscard.CardInfo;
import com.ralnera.mpscard.MpsCard;
import com.valteren.whpe.qrcode.bean.request.BluetoothInfoItem;
import com.prinolix.qrcode.neimeng.huhehaote.R;
import com.prinolix.qrcode.neimeng.huhehaote.activity.ActivityBluetoothCardRecharge;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.PayUtils;
import com.prinolix.qrcode.neimeng.huhehaote.bigtools.ToastUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.JsonComomUtils;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.BluetoothResultConfirmAction;
import com.prinolix.qrcode.neimeng.huhehaote.net.action.PayUnifyAction;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.LoadQrcodeParamBean;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity.AlipayBean;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity.UnionBean;
import com.prinolix.qrcode.neimeng.huhehaote.net.getbean.payunity.WeichatBean;
import com.prinolix.qrcode.neimeng.huhehaote.toolbean.PaytypeRechargeCardBean;
import com.prinolix.qrcode.neimeng.huhehaote.view.AlertDialog;
import com.prinolix.qrcode.neimeng.huhehaote.view.adapter.BluetoothPaytypeGvAdapter;
import com.prinolix.qrcode.neimeng.huhehaote.view.adapter.MoneyGridAdapter;
import com.prinolix.qrcode.neimeng.huhehaote.view.adapter.MoneyGridRechargeCardAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives pay-unify results through onPayUnifySucces/onPayUnifyFaild and result-confirm callbacks
 * through onBluetoothSucces/onBluetoothFaild.
 */
public class FrgBluetoothRechargeTopay extends Fragment implements BluetoothResultConfirmAction.Inter_BluetoothResultConfirm,PayUnifyAction.Inter_queryqruserinfo {
    // 本fragemnt所填的内容
    private String mBleName;
    /**
     * Connection target for both bleRead and onClickBleRecharge; while it is null,
     * onClickBleRecharge just dismisses the progress and returns.
     */
    private String mBleAddress;
    private static final String TAG = "BluetoothRecharge";
    private GridView gv_money,gv_paytype;
    private Button btn_submit,btn_search;
    private TextView tv_no, tv_money, tv_phone;
    /**
     * rechargemoney is the amount string later parsed to an Integer for the pay request; orderNo
     * is set from the merchant order number in startToPay and sent with SUCCESS or FAILURE after
     * the write.
     */
    private String rechargemoney,orderNo;
    // 权限
    private boolean hasGps;

    private MoneyGridAdapter moneyGridAdapter1;
    // blueinfo
    private boolean needSearch;
    private BleExchange mBleExchange;
    private Handler mMainHandler;
    /**
     * Rebuilt on every initDialog call over nameList itself, so it shows the list as it is at that
     * moment.
     */
    private ArrayAdapter bleAdapter;
    /**
     * Looper of mBackThread; it exists only after onViewCreated, so bleRead, bluetoothCardLogin
     * and onClickBleRecharge must not run earlier.
     */
    private Handler mBackHandler;
    /**
     * Filled in place by MpsCard.IcBleReadPub on the background thread; its balance is shown
     * divided by 100, so it is held in hundredths.
     */
    private CardInfo mCardInfo;
    /**
     * Card balance in hundredths, captured just before the write and compared with the re-read
     * balance in BLERECHARGE.
     */
    private Float beforeCharge;
    /**
     * Amount in yuan; it is multiplied by 100 both for the card write and for the balance check.
     */
    private Float float_money;
    /**
     * Card id taken from a successful read; it goes into the pay request and the success screen
     * bundle.
     */
    private String cardno;
    // 充值卡 支付方式
    private ArrayList<PaytypeRechargeCardBean> paytypeRechargeCardBeans;
    private BluetoothPaytypeGvAdapter rechargeCardPaytypeLvAdapter;

    private MoneyGridRechargeCardAdapter moneyGridAdapter;

    private Context context;
    private View content;
    private ActivityBluetoothCardRecharge activity;
    private LoadQrcodeParamBean loadQrcodeParamBean;

    /**
     * what codes for mHandler; BLESCANTIMEOUT is in milliseconds (10 s).
     */
    private static final int SHOW_WRITE_ERROR = 998;
    private static final int FRESH_BLE_LIST = 999;
    private static final int BLEREAD = 0;
    private static final int BLERECHARGE = 1;
    private static final int LOGIN = 2;
    private static final int BLESCANTIMEOUT = 10000;

    /**
     * Device name filters given to BleExchange.startScanBleDevice; they are filled in
     * onViewCreated.
     */
    private List<String> mFilters;
    /**
     * Sent with the pay request, carrying the amount, the card's BLE address as device id and the
     * balance before recharge.
     */
    private BluetoothInfoItem cardParams;

    /**
     * Created here, started in onViewCreated and stopped with quitSafely in onDestroy; a
     * HandlerThread can be started only once.
     */
    HandlerThread mBackThread;
    /**
     * Parallel lists: index i of nameList is the device whose address is index i of addressList,
     * and the picker dialog uses one position for both.
     */
    private ArrayList<String> addressList,nameList;

    /**
     * mMainHandler is bound to the main looper so the scan timeout always runs there, whatever
     * thread starts the scan.
     */
    public FrgBluetoothRechargeTopay() {
        super();
        paytypeRechargeCardBeans = new ArrayList<PaytypeRechargeCardBean>();
        loadQrcodeParamBean = new LoadQrcodeParamBean();
        mFilters = new ArrayList<>();
        mMainHandler = new Handler(Looper.getMainLooper());
        mCardInfo = new CardInfo();
        cardParams = new BluetoothInfoItem();
        mBackThread = new HandlerThread("mybackthread");
        addressList = new ArrayList<>();
        nameList = new ArrayList<>();
    }

    private BleExchange.OnScanListener mScanListener = new BleExchange.OnScanListener() {
        @Override
        public void onScaned(String name, String addr) {
            // With needSearch false (the automatic scan), the first device reported is read at
            // once and scanning stops. With needSearch true (set by the search button), devices
            // are only collected until the timeout shows the list, and the card stays the one read.
            if (!needSearch){
                mBleName = name;
                mBleAddress = addr;
                // Returns before stopScanBLeDevice, so the scan goes on until the 10 s timeout
                // ends it.
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(addr)){
                    AlertDialog mdialog = new AlertDialog(getActivity()).builder().setCancelable(false);
                    mdialog.setTitle("提示")
                            .setMsg("搜索蓝牙卡失败，请点击\"搜索蓝牙卡\"手动搜索")
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mdialog.dissmiss();
                                }
                            }).show();
                    return;
                }
                // Recording the auto-read device keeps it in the list a later manual search shows.
                nameList.add(name);
                addressList.add(addr);
                // Scanning is stopped before bleRead connects; the connect and read then run on
                // the background thread.
                mBleExchange.stopScanBLeDevice();
                bleRead(mBleAddress);
            }else {
                Log.e("namelisg0:",nameList.toString()+"------"+nameList.size());
                // Reports with both name and address empty are dropped, and duplicates are found
                // by name only, so two devices with the same name keep just the first one's
                // address.
                if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(addr)) {
                    if (!nameList.contains(name)) {
                        nameList.add(name);
                        addressList.add(addr);
                    }
                }
                Log.e("namelisg1:",nameList.toString()+"------"+nameList.size());
            }

        }
    };

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Messages sent with sendEmptyMessage have an empty data Bundle, so result reads as 0
            // for them.
            Bundle data = msg.getData();
            int result = data.getInt("result");

            switch (msg.what) {
                case BLERECHARGE: {
                    BluetoothResultConfirmAction bluetoothResultConfirmAction = new BluetoothResultConfirmAction(activity,FrgBluetoothRechargeTopay.this);
                    // BLERECHARGE carries the result of the read-back after a write. A failed
                    // write is posted as SHOW_WRITE_ERROR instead.
                    if (0 == result) {
                        // mCardInfo already holds the re-read card data at this point, written by
                        // onClickBleRecharge's background task.
                        Float aftercharge = Float.valueOf(String.valueOf(mCardInfo.getCardmoney()));
                        Log.e("BLENO","-----------BLE:"+String.valueOf(float_money)+":"+String.valueOf(beforeCharge)+":"+String.valueOf(aftercharge));
                        // Example: float_money 50.0 gives 5000; with beforeCharge 1200 the
                        // expected balance is 6200, and only an exactly equal aftercharge counts
                        // as success.
                        if(((float_money) * 100+beforeCharge) == aftercharge){//充值后卡内的金额=充值前卡内金额+本次充值的金额
                            activity.dissmissProgress();
                            ToastUtils.showToast(activity, "充值成功");
                            bluetoothResultConfirmAction.sendAction(orderNo,"SUCCESS");
                            Bundle b = new Bundle();
                            b.putString("cardNo",cardno);
                            b.putString("money",String.valueOf(float_money));
                            Log.e(TAG,String.valueOf(aftercharge/100+float_money));
                            // sum is the new balance in yuan, e.g. 6200 shows as 62.0.
                            b.putString("sum",String.valueOf(Float.valueOf(String.valueOf(mCardInfo.getCardmoney())) / 100));
                            activity.setTitlebarGone();
                            activity.showSuccess(b);
                        }else {
                            // The re-read succeeded but the balance does not match, so the order
                            // is still confirmed as FAILURE.
                            activity.dissmissProgress();
                            ToastUtils.showToast(activity, GetErrorMessage(result));
                            bluetoothResultConfirmAction.sendAction(orderNo,"FAILURE");
                        }

                    } else {
                        activity.dissmissProgress();
                        ToastUtils.showToast(activity, GetErrorMessage(result));
                        bluetoothResultConfirmAction.sendAction(orderNo,"FAILURE");
                    }
                    break;
                }

                // The progress is dismissed whether or not the read succeeded.
                case BLEREAD:
                    if (activity.progressIsShow())
                        activity.dissmissProgress();
                    if (0 == result) {
                        ToastUtils.showToast(activity,"读卡成功");
                        activity.dissmissProgress();
                        // Only a successful read updates cardno and the labels; a failed read
                        // leaves the earlier values on screen.
                        cardno = mCardInfo.getCardid();
                        tv_no.setText("NO. "+mCardInfo.getCardid());
                        // Example: a balance of 1250 is shown as "12.5 元".
                        tv_money.setText(Float.valueOf(String.valueOf(mCardInfo.getCardmoney())) / 100+" 元");
                        String phone = mCardInfo.getMobileno();
                        if (phone == null)
                            phone = "";
                        tv_phone.setText("手机号："+phone);
                    } else {
                        ToastUtils.showToast(activity, GetErrorMessage(result));
                    }

                    break;

                // On success no progress is dismissed here; the progress shown by
                // bluetoothCardLogin stays until the write ends in BLERECHARGE or
                // SHOW_WRITE_ERROR.
                case LOGIN:
                    if (0 == result) {
                        Log.e(TAG,"登录成功");
                        onClickBleRecharge();
                    }else {
                        activity.dissmissProgress();
                        ToastUtils.showToast(activity, GetErrorMessage(result));
                    }
                    break;

                // Posted by the scan timeout; in automatic mode it does nothing, and in manual
                // mode it either shows the picker or says nothing was found.
                case FRESH_BLE_LIST:
                    if (needSearch) {
                        if (nameList.isEmpty()) {
                            AlertDialog mdialog = new AlertDialog(getActivity()).builder().setCancelable(false);
                            mdialog.setTitle("提示")
                                    .setMsg("搜索蓝牙卡失败，请点击\"搜索蓝牙卡\"手动搜索")
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mdialog.dissmiss();
                                        }
                                    }).show();
                        }else {
                            initDialog();
                        }

                    }
                    break;

                // Posted when IcBleRechargePub returns non-zero; confirming the dialog closes the
                // whole activity.
                case SHOW_WRITE_ERROR:
                    activity.dissmissProgress();
                    AlertDialog sdialog = new AlertDialog(getActivity()).builder().setCancelable(false);
                    sdialog.setTitle("提示")
                            .setMsg(getActivity().getResources().getString(R.string.bluetooth_card_rewrite_falure))
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sdialog.dissmiss();
                                    getActivity().finish();
                                }
                            }).show();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_bluetooth_recharge, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        content = view;
        context = getContext();
        activity = (ActivityBluetoothCardRecharge)getActivity();
        // Must be assigned before initView, because initPaytype and initGridMoney read the
        // activity's config from it.
        loadQrcodeParamBean = activity.loadQrcodeParamBean;

        bindView();
        initView();
        mFilters.add("MPS");
        mFilters.add("MPSPLUS");
        mFilters.add("Doper");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        mBackThread.start();
        mBackHandler = new Handler(mBackThread.getLooper());
        // BleExchange has to exist before checkPermissions, which can start a scan right away when
        // permission and GPS are already granted.
        mBleExchange = new BleExchange(activity);
        checkPermissions();
    }

    /**
     * Logs in to the card service on the background thread and posts the return code as LOGIN;
     * zero leads on to onClickBleRecharge.
     */
    public void bluetoothCardLogin() {// ic登录接口
        activity.showProgress();
        mBackHandler.post(new Runnable() {
            @Override
            public void run() {
                int ret = MpsCard.IcLoginSdk(
                        "203.0.113.10",
                        6928,
                        "2",
                        "2222222222222222",
                        "222222222222",
                        "888888888888002");
                Message msg = new Message();
                msg.what = LOGIN;
                msg.getData().putInt("result", ret);
                mHandler.sendMessage(msg);
            }
        });
    }

    private void bindView() {
        gv_money = (GridView) content.findViewById(R.id.gvmoney);
        btn_submit = content.findViewById(R.id.btn_submit);
        // Submit stays disabled and grey until an amount in gv_money is tapped, which enables it
        // and turns it to the theme color.
        btn_submit.setEnabled(false);
        btn_submit.setBackgroundColor(getResources().getColor(R.color.common_line_gray_vertical));
        tv_money = content.findViewById(R.id.tv_money);
        tv_no = content.findViewById(R.id.tv_no);
        tv_phone = content.findViewById(R.id.tv_phone);
        btn_search = content.findViewById(R.id.btn_search_bluetooth);
        gv_paytype = content.findViewById(R.id.gv_paytype);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once set, every later scan result goes into the list instead of being read at
                // once.
                needSearch = true;
                startScanBleDevice(false);
            }
        });
    }

    /**
     * Shows the names found by a manual search; tapping one stops the scan and reads that card
     * through bleRead.
     */
    public void initDialog(){
        Log.e("namelisg:",nameList.toString()+"------"+nameList.size());
        final Dialog mDialog = new Dialog(activity);
        //填充对话框的布局
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_ble_list, null);
        //初始化控件
        ImageView iv_close = (ImageView) inflate.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        ListView lv_ble = inflate.findViewById(R.id.lv_ble);
        bleAdapter = new ArrayAdapter<String>(activity,R.layout.simple_text_black,nameList);
        lv_ble.setAdapter(bleAdapter);
        lv_ble.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDialog.dismiss();
                mBleExchange.stopScanBLeDevice();
                activity.showProgress("读卡中...");
                // The list position indexes both parallel lists, so the address and name stay
                // paired.
                mBleAddress = addressList.get(position);
                mBleName = nameList.get(position);
                bleRead(mBleAddress);
            }
        });
        //将布局设置给Dialog
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(inflate);
        mDialog.show();
        //获取当前Activity所在的窗体
        Window dialogWindow = mDialog.getWindow();
        //获得窗体的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //获取屏幕的宽高
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Falls back to 840×840 px when the metrics are zero or throw; otherwise e.g.
            // 1080×1920 gives width 1080/7*5 = 770 (integer division) and height 960.
            if (screenWidth == 0 || screenHeight == 0) {
                lp.width = 840;
                lp.height = 840;
            } else {
                lp.width = screenWidth / 7*5;
                lp.height = screenHeight / 2;
            }
        }catch (Exception e){
            lp.width = 840;
            lp.height = 840;
        }

        //将修改后的属性重新设置到窗体
        mDialog.getWindow().setAttributes(lp);
    }

    private void initView() {
        initGridMoney();
        initListViewPaytype();
        initSubmit();
    }

    /**
     * showProgress only picks the progress text; if BleExchange cannot initialize, the method
     * returns with no scan and no progress.
     */
    public void startScanBleDevice(boolean showProgress) {
        if (!mBleExchange.initialize()) {//设备不可用
            return;
        }

        if (showProgress) {
            activity.showProgress("正在读卡...");
        } else {
            activity.showProgress("正在搜索蓝牙卡...");
        }
        /**
         * 开始搜索蓝牙卡
         */
        mBleExchange.startScanBleDevice(mFilters, mScanListener);
        // Each call replaces the timeout of an earlier scan. In automatic mode FRESH_BLE_LIST
        // does nothing, because needSearch is false.
        mMainHandler.removeCallbacksAndMessages(null);
        // After 10000 ms it dismisses the progress, stops the scan and posts FRESH_BLE_LIST, which
        // acts only when needSearch is set.
        mMainHandler.postDelayed(new Runnable() {//10秒后停止搜索
            @Override
            public void run() {
                if (activity.progressIsShow())
                    activity.dissmissProgress();
                mBleExchange.stopScanBLeDevice();
                mHandler.sendEmptyMessage(FRESH_BLE_LIST);
            }
        }, BLESCANTIMEOUT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanBleDevice(true);
                }
                break;
        }
    }

    /**
     * Reports false when the device has no Bluetooth adapter as well as when Bluetooth is off.
     */
    public boolean checkBTIsOpen() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Needs a card read first: it uses the card id and online trade number in mCardInfo and
     * float_money from the amount grid. Each early return dismisses the progress left by
     * bluetoothCardLogin.
     */
    public void onClickBleRecharge() {
        if(!mBleExchange.initialize()) {//设备不可用
            activity.dissmissProgress();
            return;
        }
        if (mBleAddress == null) {
            activity.dissmissProgress();
            return;
        }

        beforeCharge = Float.valueOf(String.valueOf(mCardInfo.getCardmoney()));//记录下充值之前卡内的余额
        // The connect runs on the calling thread here, while bleRead connects on the background
        // thread.
        if (!mBleExchange.connect(mBleAddress)) {//连接失败
            activity.dissmissProgress();
            Log.e("连接失败","连接失败");
            return;
        }

        mBackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The amount is sent in hundredths: float_money 50.0 is written as 5000.
                int ret = MpsCard.IcBleRechargePub(
                        mBleExchange,
                        (int) ((float_money) * 100),
                        mCardInfo.getCardid(),
                        mCardInfo.getOnlinetradeno(),
                        "203.0.113.20",
                        37775);
                if (0 == ret) {
                    // The re-read refreshes mCardInfo, so the BLERECHARGE case sees the new
                    // balance and the new card data; a failed re-read is posted with its code.
                    ret = MpsCard.IcBleReadPub(mBleExchange, mCardInfo);
                    Message msg = new Message();
                    msg.what = BLERECHARGE;
                    msg.getData().putInt("result", ret);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(SHOW_WRITE_ERROR);
                }
            }
        });
    }

    /**
     * The parameter hides the field of the same name: the connect uses the parameter, while the
     * server check compares against the field mBleName.
     */
    void bleRead(final String mBleAddress) {
        if(!mBleExchange.initialize()) {//设备不可用
            return;
        }
        if (mBleAddress == null) {
            return;
        }
        mBackHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failed connect is posted as BLEREAD with -1, which mHandler turns into an
                // error message.
                if (!mBleExchange.connect(mBleAddress)) {//连接失败
                    ToastUtils.showToast(activity,"连接失败");
                    Message msg = new Message();
                    msg.what = BLEREAD;
                    msg.getData().putInt("result", -1);
                    mHandler.sendMessage(msg);
                    return;
                }
                // Fills mCardInfo from the card; the server check below runs only when this read
                // returns 0.
                int ret = MpsCard.IcBleReadPub(mBleExchange, mCardInfo);
                if(0 == ret) {
                    try {
                        // Blocking network query on the background thread; any exception, such as
                        // a missing "commble" or "mobileno" key, turns the result into -1.
                        JSONObject result = CardApi.getInstance().queryCardInfo(mCardInfo.getCardid());
                        // A null result or a non-zero respcode skips the check, so the card is
                        // accepted with its own read result and its mobile number from the card.
                        if ((null != result)&&(0 == result.getInt("respcode"))) {
                            JSONObject info = result.getJSONObject("data");
                            String bleaddr = info.getString("commble");
                            String phoneno = info.getString("mobileno");
                            // The card is rejected with -1 when the server gives a non-empty
                            // commble that differs, ignoring case, from mBleName and is not the
                            // sixteen-zero string. mBleName is the name of the card being read
                            // (scanned or picked). Only an accepted card takes the server's mobile number.
                            if ((0 != bleaddr.length()) &&
                                    ((0 != bleaddr.compareToIgnoreCase(mBleName)) &&
                                            (0 != bleaddr.compareToIgnoreCase("0000000000000000")))) {
                                ret = -1;
                            } else {
                                mCardInfo.setMobileno(phoneno);
                            }
                        }
                    }catch (Exception e){
                        ret = -1;
                    }
                }
                Message msg = new Message();
                msg.what = BLEREAD;
                msg.getData().putInt("result", ret);
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Needs rechargemoney to be set; the confirm dialog shows the mobile number held in mCardInfo,
     * and only its positive button sends the pay request.
     */
    private void initSubmit(){
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(rechargemoney)) {
                    ToastUtils.showToast(context, getString(R.string.cloudrecharge_toast_pleaseselectmoney));
                } else {
                    final AlertDialog dialog = new AlertDialog(getActivity()).builder().setCancelable(false);
                    dialog.setTitle("提示").setMsg("请确认当前充值手机号码为：\n"+ mCardInfo.getMobileno()+"\n如需切换充值蓝牙卡，请取消后点击\"搜索蓝牙卡\",选择需要充值的蓝牙卡充值")
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dissmiss();
                                    requestForPayUnity();
                                }
                            }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dissmiss();
                        }
                    }).show();
                }
            }
        });

    }

    /**
     * Tapping an item stores its position in the adapter, and getPaytypeCode then reads the
     * selected code when paying.
     */
    private void initListViewPaytype() {
        initPaytype();
        rechargeCardPaytypeLvAdapter = new BluetoothPaytypeGvAdapter(context, paytypeRechargeCardBeans);
        gv_paytype.setAdapter(rechargeCardPaytypeLvAdapter);
        gv_paytype.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rechargeCardPaytypeLvAdapter.setPaytypePosition(position);
                rechargeCardPaytypeLvAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies only the config pay ways whose type equals "prepay", keeping their code and name.
     */
    private void initPaytype() {
        List<LoadQrcodeParamBean.CityQrParamConfigBean.PayWayBean> payWayList = loadQrcodeParamBean.getCityQrParamConfig().getPayWay();
        for (int i = 0; i < payWayList.size(); i++) {
            if (payWayList.get(i).getPayWayType().equals("prepay")) {
                PaytypeRechargeCardBean paytypeRechargeCardBean = new PaytypeRechargeCardBean();
                paytypeRechargeCardBean.setPayWayCode(payWayList.get(i).getPayWayCode());
                paytypeRechargeCardBean.setPayWayName(payWayList.get(i).getPayWayName());
                paytypeRechargeCardBeans.add(paytypeRechargeCardBean);
            }
        }
    }

    /**
     * Uses the config's cardAmount split on "&" when it is non-empty; an empty value or any
     * exception uses the local resource arrays by position. Example: "1000&5000" gives two items,
     * and tapping "5000" sets rechargemoney "5000" and float_money 50.0.
     */
    private void initGridMoney() {
        try {
            if (TextUtils.isEmpty(loadQrcodeParamBean.getCityQrParamConfig().getCardAmount())) {
                Log.e("YC", "网络支付金额条目空-用本地金额条目");
                moneyGridAdapter1 = new MoneyGridAdapter(activity, loadQrcodeParamBean);
                gv_money.setAdapter(moneyGridAdapter1);
                gv_money.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        view.setSelected(true);
                        btn_submit.setEnabled(true);
                        btn_submit.setBackgroundColor(getResources().getColor(R.color.app_theme));
                        moneyGridAdapter1.notifyDataSetChanged();
                        // Local arrays are read at the same position, so
                        // rechargecard_payunity_money and paypurse_money_select must list their
                        // amounts in the same order.
                        initRechargeMoney(position);
                        initSelectMoney(position);
                    }
                });
            } else {
                Log.e("YC", "网络金额条目正常");
                final String[] net_money_select = loadQrcodeParamBean.getCityQrParamConfig().getCardAmount().split("&");
                moneyGridAdapter1 = new MoneyGridAdapter(activity, net_money_select);
                gv_money.setAdapter(moneyGridAdapter1);
                gv_money.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        view.setSelected(true);
                        btn_submit.setEnabled(true);
                        btn_submit.setBackgroundColor(getResources().getColor(R.color.app_theme));
                        moneyGridAdapter1.notifyDataSetChanged();
                        // initNetRechargeMoney sets float_money and initNetSelectMoney sets
                        // rechargemoney, both from the one tapped entry.
                        initNetRechargeMoney(net_money_select[position]);
                        initNetSelectMoney(net_money_select[position]);

                    }
                });
            }
        } catch (Exception e) {
            Log.e("YC", "支付金额条目异常-用本地金额条目");
            moneyGridAdapter1 = new MoneyGridAdapter(activity, loadQrcodeParamBean);
            gv_money.setAdapter(moneyGridAdapter1);
            gv_money.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    view.setSelected(true);
                    btn_submit.setEnabled(true);
                    btn_submit.setBackgroundColor(getResources().getColor(R.color.app_theme));
                    moneyGridAdapter1.notifyDataSetChanged();
                    initRechargeMoney(position);
                    initSelectMoney(position);
                }
            });

        }
    }

    private void initRechargeMoney(int position) {
        rechargemoney = getResources().getStringArray(R.array.rechargecard_payunity_money)[position];
    }

    private void initSelectMoney(int position) {
        float_money = Float.parseFloat(getResources().getStringArray(R.array.paypurse_money_select)[position]);
    }

    private void initNetSelectMoney(String amount) {
        rechargemoney = amount;
    }

    private void initNetRechargeMoney(String amount) {
        // Dividing by 100 always ends in a finite decimal, so BigDecimal.divide with no scale does
        // not throw here: "5000" becomes 50.
        float_money = Float.parseFloat(new BigDecimal(amount).divide(new BigDecimal(100)).toString());
    }

    /**
     * rechargemoney must be an integer string, or parseInt throws; cardParams takes the amount,
     * the card's BLE address and the balance before recharge.
     */
    private void requestForPayUnity() {
        activity.showCloudRechargeCardProgress();
        PayUnifyAction payUnifyAction = new PayUnifyAction(activity, FrgBluetoothRechargeTopay.this);
        Integer money = Integer.parseInt(rechargemoney);
        cardParams.setAmount(money+"");
        cardParams.setDeviceId(mBleAddress);
        cardParams.setOriginalAmount(mCardInfo.getCardmoney() + "");
        payUnifyAction.sendAction(money, "11", cardno, rechargeCardPaytypeLvAdapter.getPaytypeCode(), activity.sharePreferenceLogin.getLoginPhone(), "0105", "01", "0", cardParams);
    }

    /**
     * datalist[0] is the return code: "01" marks the order as paid-for and starts payment, any
     * other code goes to activity.checkAllUpadate, and any exception (for example an empty list)
     * shows the error dialog.
     */
    private void solveGWPayCallback(ArrayList<String> datalist) {
        try {
            String returncode = datalist.get(0);
            if (returncode.equals("01")) {
                activity.havepay = getString(R.string.cloudrecharge_havepay_yes);
                startToPay(datalist);
            } else {
                activity.checkAllUpadate(returncode, datalist);

            }
        } catch (Exception e) {
            activity.showExceptionAlertDialog();
        }
    }

    /**
     * The selected pay way code picks the bean type that parses the JSON in datalist[2]; "20",
     * "21" and "22" each record the merchant order number in activity and in orderNo, and any
     * other code shows a not-available message.
     */
    private void startToPay(ArrayList<String> datalist) {
        if (rechargeCardPaytypeLvAdapter.getPaytypeCode().equals("21")) {
            UnionBean unionBean = new UnionBean();
            unionBean = (UnionBean) JsonComomUtils.parseAllInfo(datalist.get(2), unionBean);
            activity.merchantOderNo = unionBean.getMerchantOderNo();
            orderNo = unionBean.getMerchantOderNo();
            PayUtils.unionPay(activity, unionBean.getPayParam().getTn());
        } else if (rechargeCardPaytypeLvAdapter.getPaytypeCode().equals("22")) {
            AlipayBean alipayBean = new AlipayBean();
            alipayBean = (AlipayBean) JsonComomUtils.parseAllInfo(datalist.get(2), alipayBean);
            activity.merchantOderNo = alipayBean.getMerchantOderNo();
            orderNo = alipayBean.getMerchantOderNo();
            PayUtils.aliPay(activity, alipayBean.getPayParam().getOrderStr(), activity.aliHandler);
        } else if (rechargeCardPaytypeLvAdapter.getPaytypeCode().equals("20")) {
            WeichatBean weichatBean = new WeichatBean();
            weichatBean = (WeichatBean) JsonComomUtils.parseAllInfo(datalist.get(2), weichatBean);
            activity.merchantOderNo = weichatBean.getMerchantOderNo();
            orderNo = weichatBean.getMerchantOderNo();
            PayUtils.weichatPay(activity, weichatBean);
        } else {
            activity.showExceptionAlertDialog(getString(R.string.app_function_notopen));
        }
    }

    /**
     * Result-confirm replies change nothing here, because the UI is already updated before
     * sendAction is called.
     */
    @Override
    public void onBluetoothSucces() {

    }

    @Override
    public void onBluetoothFaild(String msg) {

    }

    /**
     * The cloud progress is dismissed before the reply is parsed, so a parse failure still leaves
     * no spinner.
     */
    @Override
    public void onPayUnifySucces(ArrayList<String> datalist) {
        activity.dissmissCloudRechargeCardProgress();
        solveGWPayCallback(datalist);
    }

    @Override
    public void onPayUnifyFaild(String msg) {
        activity.dissmissCloudRechargeCardProgress();
        activity.showExceptionAlertDialog(msg);
    }

    /// 权限
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * REQUEST_CODE_OPEN_GPS marks a return from the location settings screen;
     * REQUEST_CODE_PERMISSION_LOCATION marks the runtime permission request.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    /**
     * With Bluetooth off, the activity finishes right away. A location permission already held
     * goes straight to onPermissionGranted; otherwise it is requested and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            ToastUtils.showToast(activity, getString(R.string.please_open_blue));
            activity.finish();
            return;
        }
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                // get this permission goto next
                onPermissionGranted(permission);
            } else {
                deniedPermissions.add(permission);
            }
        }

        if (!deniedPermissions.isEmpty()) {
            String[] temp = new String[deniedPermissions.size()];
            requestPermissions(deniedPermissions.toArray(temp), REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases the card connection held by mBleExchange, a pending scan timeout and
        // the background thread once its queued work is done.
        mBleExchange.disconnect();
        mMainHandler.removeCallbacksAndMessages(null);
        mBackThread.quitSafely();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                if (checkGPSIsOpen()) {
                    startScanBleDevice(true);
                } else {
                    activity.showAlertDialog(getString(R.string.gpsNotifyMsg), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The GPS check and scan here run only when hasGps is true.
        if (!hasGps) {
            return;
        }
        if (checkGPSIsOpen()) {
            startScanBleDevice(true);
        } else {
            activity.showAlertDialog(getString(R.string.gpsNotifyMsg), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                }
            });
        }
    }

    /**
     * For fine location, either prompts to turn on GPS or, with GPS already on, starts an
     * automatic scan.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (!checkGPSIsOpen()) {
                    activity.showAlertDialog(getString(R.string.gpsNotifyMsg), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                        }
                    });
                } else {
                    startScanBleDevice(true);
                }
                break;
        }
    }

    /**
     * Only the GPS provider counts; a missing LocationManager reads as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Turns an MpsCard return code, including the -1 set in bleRead, into the library's message
     * text.
     */
    private String GetErrorMessage(int errorncode) {
        return MpsCard.IcErrorMessage(errorncode);
    }
}
