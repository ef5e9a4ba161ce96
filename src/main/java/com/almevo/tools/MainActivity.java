/*
 * Drives the start screen: it restores a locally saved share count, posts the package name and
 * sub_bundle to the appconfig endpoint, and then either jumps to SecondActivity when control_open
 * is "0" or reveals three buttons. mAppConfig, filled in by the network callback, is the state
 * every listener reads. The buttons stay invisible until it is set, so they can only be clicked
 * after a successful load. The share button acts as a gate: it opens a QQ share and counts it
 * until the persisted count reaches share_count, and after that it starts SecondActivity with
 * config values as extras. All QQ links go through startQQ, which first checks that QQ is
 * installed.
 */
package com.almevo.tools;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almevo.film.Bean.AppConfigBean;
import com.almevo.tools.utils.CommonUtils;
import com.socks.okhttp.plus.OkHttpProxy;
import com.socks.okhttp.plus.callback.OkCallback;
import com.socks.okhttp.plus.parser.OkJsonParser;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * loadAppConfig appends "appconfig" to this prefix to form the request URL.
     */
    private static String BASE_URL = "https://control.example/index.php?s=/api/api/";

    /**
     * Static, and filled in initData before loadAppConfig sends it as the sub_bundle parameter.
     */
    private static String sub_bundle;
    /**
     * Persisted under "ShareCount" in this activity's private preferences. Only hasShared
     * increments it.
     */
    private int mShareCount;
    /**
     * Stays 0 until a valid share_count arrives, so before that any saved count already meets the
     * requirement.
     */
    private int mNeedShareCount;
    /**
     * Null until loadAppConfig succeeds. The listeners dereference it without a check.
     */
    private AppConfigBean.DataBean mAppConfig;
    /**
     * Created in initData, shown while the config loads, and dismissed on every callback outcome
     * and in onDestroy.
     */
    private ProgressDialog pd;
    private Button mBtContactAuthor;
    private Button mBtJoinGroup;
    private Button mBtShare;
    private TextView mTvShareCount;
    private RelativeLayout baseLayout;
    private TextView tvShareNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏颜色
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorToolbar));

        setContentView(R.layout.activity_main);
        // The order matters. initData binds the views and creates pd. initView needs the bound
        // buttons and mTvShareCount. loadAppConfig calls pd.show, so it must run last.
        initData();
        initView();
        loadAppConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label on return, for example from the share chooser after hasShared has
        // raised the count.
        updateShareCount();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with this activity, so a late response does not touch a
        // destroyed screen.
        OkHttpProxy.cancel(this);
        pd.dismiss();
        super.onDestroy();
    }

    @SuppressLint("WrongViewCast")
    private void initData() {
        //绑定组件
        mBtContactAuthor = findViewById(R.id.bt_contact);
        mBtJoinGroup = findViewById(R.id.bt_join);
        mBtShare = findViewById(R.id.bt_share);
        mTvShareCount = findViewById(R.id.tvShareCount);
        tvShareNote = findViewById(R.id.tx_share_note);

        // A fresh install starts at 0.
        mShareCount = getPreferences(MODE_PRIVATE).getInt("ShareCount", 0);
        sub_bundle = CommonUtils.readSubBundleFromAPK(this);//读出渠道信息
        baseLayout = findViewById(R.id.layout_main_base);

        //隐藏（获取配置后才显示）
        tvShareNote.setVisibility(View.INVISIBLE);
        mTvShareCount.setVisibility(View.INVISIBLE);

        pd = new ProgressDialog(this);

    }

    private void initView() {
        //联系作者
        mBtContactAuthor.setOnClickListener(new OnContactAuthorListener());
        mBtContactAuthor.setVisibility(View.INVISIBLE);

        //加群
        mBtJoinGroup.setOnClickListener(new OnJoinGroupListener());
        mBtJoinGroup.setVisibility(View.INVISIBLE);

        //分享
        mBtShare.setOnClickListener(new OnShareListener());
        mBtShare.setVisibility(View.INVISIBLE);

        // Fills the label early, e.g. "2/0" with a saved count of 2, while it is still invisible.
        updateShareCount();
    }

    /**
     * 显示控件
     */
    private void showViews() {
        mBtContactAuthor.setVisibility(View.VISIBLE);
        mBtJoinGroup.setVisibility(View.VISIBLE);
        mBtShare.setVisibility(View.VISIBLE);
    }

    /**
     * 配置控件
     */
    private void configViews() {
        //显示控件
        tvShareNote.setVisibility(View.VISIBLE);
        mTvShareCount.setVisibility(View.VISIBLE);
        showViews();

        //赋值
        if (!TextUtils.isEmpty(mAppConfig.getShare_count()) && TextUtils.isDigitsOnly(mAppConfig.getShare_count()))
            mNeedShareCount = Integer.parseInt(mAppConfig.getShare_count());
        updateShareCount();

        //是否弹出提示
        if ("1".equals(mAppConfig.getIs_alert()))
            showAlert();

    }

    /**
     * 警告窗口
     */
    private void showAlert() {
        // Both branches build a non-cancelable dialog whose confirm button opens the config's QQ
        // group. Only this branch adds a do-nothing cancel button.
        if ("1".equals(mAppConfig.getIs_alert_cancel())) {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //取消则不做任何操作
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 更新分享次数
     */
    private void updateShareCount() {
        // The span starts at index 5, the space after the five-character prefix, and ends one
        // character before the trailing 次. For counts 2 and 3 the text "您已经分享 2/3次" has 10
        // characters, so len is 4 and the span 5..9 colours " 2/3".
        String shareContent = "您已经分享 " + mShareCount + "/" + mNeedShareCount + "次";
        int len = shareContent.length() - 6;
        SpannableString spannableString = new SpannableString(shareContent);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFB265"));
        spannableString.setSpan(colorSpan, 5, len + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTvShareCount.setText(spannableString);
    }


    /**
     * 增加共享记录
     */
    private void hasShared() {
        // Called as soon as the share chooser starts, so a share counts even if the user backs out
        // without sending.
        mShareCount++;

        //保存
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ShareCount", mShareCount);
        // apply writes asynchronously. The in-memory count is already updated, so the label and
        // the gate see it at once.
        editor.apply();
    }

    /**
     * 从服务器加载配置
     */
    private void loadAppConfig() {
        //显示Progress
        pd.show();
        String url = BASE_URL + "appconfig";

        //服务器请求
        OkHttpProxy.post()
                .url(url)
                .tag(this)
                .addParams("sub_bundle", sub_bundle)
                .addParams("bundle", this.getPackageName())
                .enqueue(new OkCallback<AppConfigBean>(
                        new OkJsonParser<AppConfigBean>() {
                        }
                ) {
                    @Override
                    public void onSuccess(int code, AppConfigBean configBean) {
                        // The value is stored before the null check, so a failed parse still
                        // leaves mAppConfig null.
                        mAppConfig = configBean.getData(); //赋值
                        if (mAppConfig == null) {
                            onFailure(new IllegalStateException("no config data"));
                            return;
                        }
                        String openStatus = configBean.getData().getControl_open();

                        // This activity is not finished, so pressing back from SecondActivity
                        // returns here with the buttons still hidden.
                        if (openStatus != null && openStatus.equals("0")) {
                            Intent it = new Intent(MainActivity.this, SecondActivity.class);
                            startActivity(it);
                        } else {
                            //配置控件
                            configViews();
                        }
                        //关闭ProgressDialog
                        pd.dismiss();

                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // After a failure the buttons stay hidden and nothing retries.
                        Toast.makeText(MainActivity.this, "加载配置失败", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                });
    }


    /**
     * 打开QQ
     *
     * @param mContext 上下文
     * @param type     类型 1 发送消息 2 添加好友 3 进群
     * @param qqnum    QQ号
     */
    public static void startQQ(Context mContext, int type, String qqnum) {
        // Both a null and a blank number show the same "function not open" toast, and no intent is
        // built.
        if (qqnum == null) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();
        } else if (qqnum.trim().length() == 0) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();
        } else {
            String url = null;
            // Type 1 opens a chat, 2 a personal card and 3 a group card. Any other type leaves url
            // null, so Uri.parse throws inside the try below and the failure toast is shown.
            switch (type) {
                case 1:
                    url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqnum;
                    break;
                case 2:
                    url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum
                            + "&card_type=person&source=qrcode";
                    break;
                case 3:
                    url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum
                            + "&card_type=group&source=qrcode";
                default:
                    break;
            }
            if (isQQClientAvailable(mContext)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is required because callers pass getApplicationContext(), which is
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "打开QQ失败，请联系作者。", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * 判断qq是否在手机上存在
     */
    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Scans every installed package for QQ's package name. A null list counts as not
        // installed.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 直接QQ分享
     *
     * @param mContext 上下文
     */
    public void shareQQ(Context mContext) {
        if (MainActivity.isQQClientAvailable(mContext)) {
            final String QQ_Package = "com.tencent.mobileqq";
            final String QQ_Activity = "com.tencent.mobileqq.activity.JumpActivity";
            Intent sendIntent = new Intent();
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mAppConfig.getShare_content());
            sendIntent.setType("text/plain");
            try {
                // Targets QQ's JumpActivity directly and wraps it in a chooser. hasShared runs
                // only when this path starts without an exception.
                sendIntent.setClassName(QQ_Package, QQ_Activity);
                Intent chooserIntent = Intent.createChooser(sendIntent, "选择分享途径");
                if (chooserIntent != null) {
                    mContext.startActivity(chooserIntent);
                    hasShared();
                }
            } catch (Exception e) {
                // This fallback launches the explicit intent without a chooser and does not count
                // the share.
                mContext.startActivity(sendIntent);
            }
        } else {
            Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 联系作者
     */
    class OnContactAuthorListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Opens the customer-service number as a personal card (type 2).
            startQQ(getApplicationContext(), 2, mAppConfig.getCs_qq());
        }
    }

    /**
     * 加群
     */
    class OnJoinGroupListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Opens the config's group number as a group card (type 3).
            startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
        }
    }

    /**
     * 分享监听器
     */
    class OnShareListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // share_count is re-parsed on every click, so the gate uses the loaded config even if
            // configViews kept an earlier value.
            if (!TextUtils.isEmpty(mAppConfig.getShare_count()) && TextUtils.isDigitsOnly(mAppConfig.getShare_count()))
                mNeedShareCount = Integer.parseInt(mAppConfig.getShare_count());

            // With a count of 2 and a requirement of 3 this shares. After the third share is
            // counted, the next click opens SecondActivity.
            if (mShareCount >= mNeedShareCount) {
                // The extra keys "GroupQQ", "WebURL", "Notice", "imageURL" and "clickURL" are what
                // SecondActivity receives from this path.
                Intent it = new Intent(MainActivity.this, SecondActivity.class);
                it.putExtra("GroupQQ", mAppConfig.getGroup_qq());
                it.putExtra("WebURL", mAppConfig.getHome_url());
                it.putExtra("Notice", mAppConfig.getNotice());
                it.putExtra("imageURL", mAppConfig.getAd_image1());
                it.putExtra("clickURL", mAppConfig.getAd_url1());
                startActivity(it);
            } else {
                //分享
                shareQQ(MainActivity.this);

            }

        }
    }

    /**
     * 广告回调
     */
    class OnAdListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

        }
    }
}
