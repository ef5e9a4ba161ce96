/*
 * Turns a pasted share link into a direct video URL and downloads it. The radio buttons set
 * mVideoType, which picks one of four parser endpoints. getVideoRealPath sends the encoded link
 * there, and parseHtml copies the result from the returned HTML into mDownloadUrl and the second
 * text field. The download button requires that URL, asks for external storage write permission,
 * queues a DownloadManager request to an MD5-named file and registers a receiver that reports when
 * that one download finishes. The notice and ad image come from values set through the setters
 * before the view is created.
 */
package com.almevo.dlvideo;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.socks.okhttp.plus.OkHttpProxy;
import com.socks.okhttp.plus.callback.OkCallback;
import com.socks.okhttp.plus.parser.OkTextParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainFragment extends Fragment {

    private Button mBtnGetVideo; //解析视频
    private Button mBtnDownload; //下载视频
    private EditText etSourceURL; //源视频URL
    private EditText etDownloadURL; // 视频真实下载地址

    private RadioButton rbDouyin;   //抖音
    private RadioButton rbHuoshan;  // 火山
    private RadioButton rbKuaishou; // 快手
    private RadioButton rbMiaopai;  // 秒拍
    private RxPermissions rxPermissions;
    private ProgressDialog pd;
    /**
     * Appended to the external storage root; getVideoFile creates this folder if it is missing.
     */
    private static String DOWNLOADPATH = "/download";
    /**
     * Ranges from 0 to 3 in radio button order; the default 0 matches the first button, which
     * initData checks.
     */
    private int mVideoType; //视频类型

    /**
     * Set only by parseHtml; downloadVideo and getVideoFile both derive the file name from it.
     */
    private String mDownloadUrl; //视频下载地址
    private String mVideoURL;
    /**
     * The id returned by enqueue, compared with the id carried by each completion broadcast.
     */
    private long downloadReference;
    /**
     * Non-null only while a download is awaited; the receiver clears it itself so that
     * onDestroyView does not unregister it a second time.
     */
    private BroadcastReceiver broadcastReceiver;

    //公告相关
    private LinearLayout noticeLayout;
    private TextView noticeTV;
    private ImageView adImageView;

    /**
     * These three are set through the setters and read once by showConfigViews during
     * onViewCreated, so they must be set before the view is created.
     */
    private String imageURL;
    private String clickURL;
    private String notice;


    /**
     * Stores text in the arguments bundle under the key text.
     */
    public static MainFragment newInstance(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        MainFragment mainFragment = new MainFragment();
        mainFragment.setArguments(bundle);
        return mainFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The notice views are looked up before showConfigViews, which uses them.
        noticeTV = view.findViewById(R.id.tv_boardcast);
        adImageView = view.findViewById(R.id.im_ad);
        noticeLayout = view.findViewById(R.id.ly_notice);

        showConfigViews();

        // initView must come before initData, because initData attaches listeners to the views
        // that initView finds.
        initView(view);
        initData();
    }

    @Override
    public void onDestroyView() {
        // Cancels parser requests tagged with this fragment and unregisters a receiver that is
        // still waiting for its download.
        OkHttpProxy.cancel(this);
        pd.dismiss();
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }

    public void showConfigViews() {
        // A null or empty image URL hides the ad view; the click listener is added only when
        // clickURL is non-empty as well.
        if (imageURL != null && imageURL.length() > 0) {
            adImageView.setVisibility(View.VISIBLE);
            // Rounds the corners by 5 dp without making the image oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(getContext()).load(imageURL).transform(transformation).into(adImageView);
            if (clickURL != null && clickURL.length() > 0) {
                adImageView.setOnClickListener(new OnAdClickedListener());
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }

        if (notice != null && notice.length() > 0) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeTV.setText(notice);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }

    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    private void initData() {

        mBtnGetVideo.setOnClickListener(new OnGetVideoListener());
        mBtnDownload.setOnClickListener(new OnDownloadVideo());

        rbDouyin.setOnClickListener(new OnChooseTypeListener());
        // Checking the first button matches the default mVideoType of 0 without running the
        // listener.
        rbDouyin.setChecked(true);
        rbHuoshan.setOnClickListener(new OnChooseTypeListener());
        rbKuaishou.setOnClickListener(new OnChooseTypeListener());
        rbMiaopai.setOnClickListener(new OnChooseTypeListener());

        //Ask For Permission
        rxPermissions = new RxPermissions(getActivity());
        pd = new ProgressDialog(getContext());

    }

    private void initView(View view) {

        mBtnGetVideo = view.findViewById(R.id.bt_getvideo);
        mBtnDownload = view.findViewById(R.id.bt_download);

        rbDouyin = view.findViewById(R.id.rb_douyin);
        rbHuoshan = view.findViewById(R.id.rb_huoshan);
        rbKuaishou = view.findViewById(R.id.rb_kuaishou);
        rbMiaopai = view.findViewById(R.id.rb_miaopai);

        etSourceURL = view.findViewById(R.id.et_source_url);
        etDownloadURL = view.findViewById(R.id.et_download_url);
    }

    //从服务器获取视频真实地址
    void getVideoRealPath(String videoUrl) {

        String baseURL;

        // Unknown types fall back to the same endpoint as type 0.
        switch (mVideoType) {
            case 0:
                baseURL = "http://video-parser.example/diy/douyin.php";
                break;
            case 1:
                baseURL = "http://video-parser.example/diy/huoshan.php";
                break;
            case 2:
                baseURL = "http://video-parser.example/diy/kuaishou.php";
                break;
            case 3:
                baseURL = "http://video-parser.example/diy/miaopai.php";
                break;
            default:
                baseURL = "http://video-parser.example/diy/douyin.php";
                break;
        }

        //Request
        pd.setMessage("正在解析...");
        pd.show();
        // 源地址作为查询参数需要编码
        try {
            // Encoding keeps characters such as & or = in the pasted link from splitting the
            // query; for example, a=1&b=2 becomes a%3D1%26b%3D2.
            baseURL = baseURL + "?url=" + URLEncoder.encode(videoUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            baseURL = baseURL + "?url=" + videoUrl;
        }
        // Tagged with the fragment so that onDestroyView can cancel it; OkTextParser delivers the
        // body as a plain string.
        OkHttpProxy.get().url(baseURL)
                .tag(this)
                .enqueue(new OkCallback<String>(new OkTextParser()) {
                    @Override
                    public void onSuccess(int code, String s) {
                        pd.dismiss();
                        parseHtml(s);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        pd.dismiss();
                        // Shows the exception message exactly as it is.
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }


    //解析HTML返回结果
    void parseHtml(String html) {
        Document doc = Jsoup.parse(html);
        // Only the first textarea named book_content counts, and its text is taken as the direct
        // video URL.
        Element elem = doc.select("textarea[name=book_content]").first();

        // When the element is absent, mDownloadUrl keeps its previous value.
        if (elem == null) {
            Toast.makeText(getContext(), "解析错误，请联系管理员", Toast.LENGTH_SHORT).show();
        } else {
            String sContent = elem.text();
            etDownloadURL.setText(sContent);
            mDownloadUrl = sContent;
        }
    }

    private void downloadVideo() {
        // 视频保存路径
        File videoFile = getVideoFile();
        Toast.makeText(getContext(), "开始下载", Toast.LENGTH_SHORT).show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownloadUrl));
        // The notification title uses the same MD5 name as the file, so a repeated URL maps to the
        // same path.
        request.setDestinationUri(Uri.fromFile(videoFile));
        request.setTitle(encodeMd5(mDownloadUrl)+".mp4");
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReference = downloadManager.enqueue(request);

        // Registered after enqueue, and the receiver ignores every id except downloadReference.
        registerDownLoadFinishReceiver();
    }

    // 获得文件对象
    private File getVideoFile(){
        String path = Environment.getExternalStorageDirectory().getPath() + DOWNLOADPATH;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdir creates only the last folder level below the storage root.
                dir.mkdir();
            }
        } catch (Exception e) {
            return null;
        }
        return new File(path + "/" + encodeMd5(mDownloadUrl) + ".mp4");
    }

    // MD5编码
    public static String encodeMd5(String data) {
        String s = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(data.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            StringBuffer buffer = new StringBuffer();
            for (int b : digest) {
                // Masking turns the signed byte into a value from 0 to 255, so -1 becomes 255 and
                // prints as ff; values below 16 print one digit, such as 10 as a, so a 0 is
                // prefixed to keep two digits per byte.
                int value = b & 0xff;
                String str = Integer.toHexString(value);
                if (str.length() == 1) {
                    str = "0" + str;
                }
                buffer.append(str);
            }
            s = buffer.toString();
        } catch (Exception e) {
            // On error the stack trace is printed and s is returned as it was initialized.
            e.printStackTrace();
        }
        return s;
    }


    private void registerDownLoadFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // DownloadManager broadcasts completion for every download, so ids other than
                // downloadReference are ignored; the default -1 covers a missing extra.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadReference != downloadId) {
                    return;
                }
                // Unregisters itself after its one download, and the null field tells
                // onDestroyView there is nothing left to unregister.
                getActivity().unregisterReceiver(this);
                broadcastReceiver = null;

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("温馨提示")
                        .setMessage("视频下载完成。请到系统Download文件夹下获取视频！")
                        .setPositiveButton("确定", null)
                        .create();
                dialog.setCancelable(false);
                dialog.show();
            }
        };
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    class OnDownloadVideo implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Requires a URL from parseHtml, so nothing can be downloaded before a link has been
            // parsed.
            if (mDownloadUrl == null || mDownloadUrl.length() == 0) {
                Toast.makeText(getContext(), "请先解析视频，获取真是地址", Toast.LENGTH_SHORT).show();
                return;
            }
            // Exceptions thrown while setting up the permission request are printed and swallowed.
            try {
                checkDownloadPermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //解析视频
    class OnGetVideoListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Get Source URL
            String sourceUrl = etSourceURL.getText().toString().trim();
            // The input is trimmed, so a link of only whitespace counts as empty.
            if (sourceUrl.length() == 0) {
                Toast.makeText(getContext(), "视频地址不能为空", Toast.LENGTH_SHORT).show();
            } else {
                getVideoRealPath(sourceUrl);
            }
        }
    }

    class OnChooseTypeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Reads whichever button is checked after the click; anything other than the first
            // three gives 3.
            if (rbDouyin.isChecked()) {
                mVideoType = 0;
            } else if (rbHuoshan.isChecked()) {
                mVideoType = 1;
            } else if (rbKuaishou.isChecked()) {
                mVideoType = 2;
            } else {
                mVideoType = 3;
            }

        }
    }

    //请求写入SDCard的权限
    private void checkDownloadPermission() throws Exception {
        // A granted permission emits true and starts downloadVideo; a denial only shows a toast.
        rxPermissions.request("android.permission.WRITE_EXTERNAL_STORAGE").subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    downloadVideo();
                } else {
                    Toast.makeText(getContext(), "没有下载权限，无法完成现在！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    class OnAdClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Attached only when clickURL is non-empty; opens it with any app that handles the
            // view action.
            Uri uri = Uri.parse(clickURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
