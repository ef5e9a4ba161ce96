/*
 * Gates access to SecondActivity behind a server-supplied configuration and a share counter.
 * onCreate binds the views, restores the stored share count and starts loadAppConfig, which posts
 * the package name and sub_bundle. The reply either opens SecondActivity directly or reveals the
 * hidden buttons, sets the share threshold and may show a notice dialog. The share button compares
 * mShareCount with mNeedShareCount: below the threshold it opens a share chooser and counts one
 * share, and at or above it launches SecondActivity with configuration values as extras. The
 * contact and group buttons open profile cards through startQQ, and the counter text is redrawn on
 * every resume.
 */
package com.almevo.dlvideo;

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

import com.almevo.dlvideo.Bean.AppConfigBean;
import com.almevo.dlvideo.utils.CommonUtils;
import com.socks.okhttp.plus.OkHttpProxy;
import com.socks.okhttp.plus.callback.OkCallback;
import com.socks.okhttp.plus.parser.OkJsonParser;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Button mBtContactAuthor; // 联系作者
    private Button mBtJoinGroup;     // 加入群聊
    private Button mBtShare;         // 分享app

    private RelativeLayout baseLayout;

    private TextView mTvShareCount;  // 分享次数显示
    private TextView tvShareNote;    // share prefix

    /**
     * Stays 0 until configViews or a share click parses share_count, so without a valid value any
     * stored count already meets the threshold.
     */
    private int mNeedShareCount; // 需要分享的次数
    /**
     * Loaded in initData from the activity preferences key ShareCount and written back under the
     * same key by hasShared.
     */
    private int mShareCount;  // 当前分享次数
    /**
     * Null until loadAppConfig succeeds; the click listeners read it without a check and rely on
     * their buttons staying invisible until configViews runs.
     */
    private AppConfigBean.DataBean mAppConfig; //App配置数据

    /**
     * Endpoint prefix; loadAppConfig appends the action name appconfig.
     */
    private static String BASE_URL = "https://control.config.example/index.php?s=/api/api/";
    /**
     * Read from the APK by CommonUtils in initData and sent as a parameter of the config request.
     */
    private static String sub_bundle;
    /**
     * Created in initData, so it exists before loadAppConfig shows it and before onDestroy
     * dismisses it.
     */
    private ProgressDialog pd;


    // 程序生命周期控制函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏颜色
        Window window = this.getWindow();
        window.setStatusBarColor(this.getResources().getColor(R.color.colorToolbar));

        //显示主窗口
        setContentView(R.layout.activity_main);
        //初始化数据和UI
        initData();
        // initData must run first, because initView attaches listeners to buttons that initData
        // looks up.
        initView();


        // The request is asynchronous; until its callback runs, the buttons stay invisible and the
        // progress dialog is on screen.
        loadAppConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the counter, so a share counted by hasShared while the chooser was open is
        // visible on return.
        updateShareCount();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with this activity in loadAppConfig before the screen is torn
        // down.
        OkHttpProxy.cancel(this);
        pd.dismiss();
        super.onDestroy();
    }

    // 数据初始化
    @SuppressLint("WrongViewCast")
    private void initData() {
        mBtContactAuthor = findViewById(R.id.bt_contact);
        mBtJoinGroup = findViewById(R.id.bt_join);
        mBtShare = findViewById(R.id.bt_share);
        mTvShareCount = findViewById(R.id.tvShareCount);
        tvShareNote = findViewById(R.id.tx_share_note);

        // Defaults to 0 on first launch.
        mShareCount = getPreferences(MODE_PRIVATE).getInt("ShareCount", 0);
        sub_bundle = CommonUtils.readSubBundleFromAPK(this);
        baseLayout = findViewById(R.id.layout_main_base);
        // 设置控件可见性
        tvShareNote.setVisibility(View.INVISIBLE);
        mTvShareCount.setVisibility(View.INVISIBLE);

        pd=new ProgressDialog(this);

    }

    // 初始化UI
    private void initView() {
        // 联系作者
        mBtContactAuthor.setOnClickListener(new OnContactAuthorListener());
        // Hidden until configViews calls showViews; an invisible button receives no clicks, which
        // keeps its listener from reading the still-null mAppConfig.
        mBtContactAuthor.setVisibility(View.INVISIBLE);
        // 加入交流群
        mBtJoinGroup.setOnClickListener(new OnJoinGroupListener());
        mBtJoinGroup.setVisibility(View.INVISIBLE);
        // 分享设置
        mBtShare.setOnClickListener(new OnShareListener());
        mBtShare.setVisibility(View.INVISIBLE);

        // Fills the hidden counter text early; with mNeedShareCount still 0 it reads as n/0.
        updateShareCount();
    }

    private void showViews() {
        mBtContactAuthor.setVisibility(View.VISIBLE);
        mBtJoinGroup.setVisibility(View.VISIBLE);
        mBtShare.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only from the successful config callback, after mAppConfig has been checked for null.
     */
    private void configViews() {

        tvShareNote.setVisibility(View.VISIBLE);
        mTvShareCount.setVisibility(View.VISIBLE);

        showViews();

        // 需要分享的次数
        if (!TextUtils.isEmpty(mAppConfig.getShare_count()) && TextUtils.isDigitsOnly(mAppConfig.getShare_count())) {
            mNeedShareCount = Integer.parseInt(mAppConfig.getShare_count());
        }
        // 显示分享信息
        updateShareCount();

        // 处理弹窗消息
        if ("1".equals(mAppConfig.getIs_alert())) {
            // is_alert must be exactly the string "1"; null or any other value skips the dialog.
            showAlert();
        }
    }

    private void showAlert() {

        // is_alert_cancel "1" adds a cancel button; in both branches the positive button opens the
        // group card.
        if ("1".equals(mAppConfig.getIs_alert_cancel())) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // DoNothing
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 加入群聊
                            MainActivity.startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
                        }
                    })
                    .create();
            // Back presses and outside touches cannot close it, so the user has to pick a button.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 加入群聊
                            MainActivity.startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    // 更新分享次数显示
    private void updateShareCount() {
        String sShareCount = "您已经分享 " + mShareCount + "/" + mNeedShareCount + "次";
        // The text before the counts is five characters plus a space, and it ends with one
        // character, so count covers the space and the n/m part. With 2 of 3 shares the text is 10
        // characters long and count is 4, so the span covers indices 5 to 8 and colors " 2/3" but
        // not the final character.
        int count = sShareCount.length() - 6;
        SpannableString spannableString = new SpannableString(sShareCount);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFB265"));
        spannableString.setSpan(colorSpan, 5, 5 + count, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTvShareCount.setText(spannableString);
    }

    // 已经分享了一次
    private void hasShared() {
        // Increments in memory first so that the next updateShareCount shows it, then persists
        // with apply, which writes in the background.
        mShareCount += 1;

        SharedPreferences pre = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt("ShareCount", mShareCount);
        editor.apply();
    }

    // 加载APP配置
    private void loadAppConfig() {
        // Dismissed in both callbacks and again in onDestroy.
        pd.show();
        String url = BASE_URL + "appconfig";
        // tag(this) ties the request to this activity so that onDestroy can cancel it.
        OkHttpProxy.post()
                .url(url)
                .tag(this)
                .addParams("sub_bundle", sub_bundle)
                .addParams("bundle", getPackageName())
                .enqueue(new OkCallback<AppConfigBean>(new OkJsonParser<AppConfigBean>() {
                }) {
                    @Override
                    public void onSuccess(int code, AppConfigBean configBean) {
                        mAppConfig = configBean.getData();
                        // A reply without data goes through onFailure, so the user sees the same
                        // toast and the dialog closes.
                        if (mAppConfig == null) {
                            onFailure(new IllegalStateException("no config data"));
                            return;
                        }

                        String openStatus = configBean.getData().getControl_open();
                        // Only the exact string "0" skips this screen and opens SecondActivity
                        // without extras; null or any other value configures the buttons here.
                        if (openStatus != null && openStatus.equals("0")) {
                            // Open SecondActivity
                            Intent it = new Intent(MainActivity.this, SecondActivity.class);
                            startActivity(it);
                        } else {
                            configViews();
                        }
                        pd.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Toast.makeText(MainActivity.this, "加载配置失败", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }
                });

    }

    // 打开QQ会话或资料卡
    public static void startQQ(Context mContext, int type, String qqnum) {
        // A null or blank number shows the not-open toast, and nothing is launched.
        if (qqnum == null) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();
            return;
        }
        if (qqnum.trim().length() == 0) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = null;
        // Type 1 builds a chat link, 2 a personal profile card and 3 a group card; the callers
        // here pass 2 for cs_qq and 3 for group_qq.
        switch (type) {
            case 1:
                url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqnum;
                break;
            case 2:
                url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum + "&card_type=person&source=qrcode";
                break;
            case 3:
                url = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum + "&card_type=group&source=qrcode";
                break;
            default:
                break;
        }

        if (isQQClientAvailable(mContext)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Callers pass the application context, which is not an activity, so the new-task
                // flag is needed to start an activity from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
                // Any launch error, such as no app handling the scheme, ends in a toast instead of
                // a crash.
                Toast.makeText(mContext, "打开QQ失败，请联系作者。", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
        }

    }

    // 是否安装QQ
    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks only for basic package info; the loop returns true at the first package
        // named com.tencent.mobileqq.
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

    // 分享QQ
    public void shareQQ(Context mContext) {
        // Returns before any intent is built, so a missing client never counts as a share.
        if (!isQQClientAvailable(mContext)) {
            Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mAppConfig.getShare_content());
        sendIntent.setType("text/plain");

        try {
            // Points the send intent at one activity of that package, then wraps it in a chooser.
            sendIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent chooserIntent = Intent.createChooser(sendIntent, "选择分享途径");
            if (chooserIntent != null) {
                mContext.startActivity(chooserIntent);
                // The share is counted as soon as the chooser starts; whether the user completes
                // it is not checked.
                hasShared();
            }
        } catch (Exception e) {
            // If starting the chooser throws, the explicit send intent is started directly and no
            // share is counted.
            mContext.startActivity(sendIntent);
        }

    }


    class OnAdListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    // 联系作者
    class OnContactAuthorListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Type 2 opens a personal profile card for cs_qq.
            MainActivity.startQQ(getApplicationContext(), 2, mAppConfig.getCs_qq());
        }
    }

    // 加入聊天
    class OnJoinGroupListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MainActivity.startQQ(getApplicationContext(), 3, mAppConfig.getGroup_qq());
        }
    }

    // 分享设置
    class OnShareListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Re-parses share_count on every click, using the same digit rule as configViews.
            if (!TextUtils.isEmpty(mAppConfig.getShare_count()) && TextUtils.isDigitsOnly(mAppConfig.getShare_count())) {
                mNeedShareCount = Integer.parseInt(mAppConfig.getShare_count());
            }
            //放行
            if (mShareCount >= mNeedShareCount) {
                // Passes the group number, home URL, notice and the first ad image and link under
                // fixed string keys.
                Intent it = new Intent(MainActivity.this, SecondActivity.class);
                it.putExtra("GroupQQ", mAppConfig.getGroup_qq());
                it.putExtra("WebURL", mAppConfig.getHome_url());
                it.putExtra("Notice", mAppConfig.getNotice());
                it.putExtra("imageURL", mAppConfig.getAd_image1());
                it.putExtra("clickURL", mAppConfig.getAd_url1());
                startActivity(it);

            } else {
                shareQQ(MainActivity.this);
            }
        }
    }
}
