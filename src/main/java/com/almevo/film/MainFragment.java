/*
 * Shows an optional rounded ad image, an optional notice bar and a JavaScript-enabled WebView that
 * keeps link navigation inside itself. imageURL, clickURL and notice must be set through the
 * setters before the view is created, because onViewCreated reads them once through
 * showConfigViews. Values set later have no effect unless showConfigViews is called again.
 * newInstance stores its text under the "text" argument key.
 */
package com.almevo.film;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class MainFragment extends Fragment {
    private String imageURL;
    private String clickURL;
    private String notice;
    private TextView noticeTV;
    private ImageView adImageView;
    private WebView webView;
    private LinearLayout noticeLayout;

    public static MainFragment newInstance(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        MainFragment mainFragment = new MainFragment();
        mainFragment.setArguments(bundle);
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noticeTV = view.findViewById(R.id.tv_boardcast);
        adImageView = view.findViewById(R.id.im_ad);
        noticeLayout = view.findViewById(R.id.ly_notice);
        // Runs before the WebView lookup, since it needs only the three views found above.
        showConfigViews();
        webView = view.findViewById(R.id.wb_film);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("http://m.supdy.com/");
    }

    public void showConfigViews() {
        // A null or empty imageURL hides the image with GONE, so it takes no space in the layout.
        if (imageURL != null && imageURL.length() > 0) {
            adImageView.setVisibility(View.VISIBLE);
            // Rounds the corners by 5dp instead of clipping to an oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(getContext())
                    .load(imageURL)
                    .transform(transformation)
                    .into(adImageView);
            // The click listener is attached only when clickURL is non-empty; otherwise the image
            // shows but ignores taps.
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

    class OnAdClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens clickURL with ACTION_VIEW in whichever app handles that URI.
            Uri uri = Uri.parse(clickURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
