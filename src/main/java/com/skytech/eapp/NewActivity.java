/*
 * Opens a page in its own activity, using a vertical layout that holds an optional title bar above
 * a WebView. The title bar is built from the JSON in the "title" extra, and the WebView loads the
 * "url" extra. The bar is a coloured RelativeLayout with the title text centred and a back label
 * on the left that finishes the activity.
 */
package com.skytech.eapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lansavo.fta.guangdong.R;

/**
 * 新窗口：按 title 的 JSON 画标题栏，下方 WebView 打开 url
 */
public class NewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        JSONObject title = JSONObject.parseObject(getIntent().getStringExtra("title"));
        // The bar appears only when the JSON parses and isShow is the string "1"; otherwise the
        // WebView is the layout's only child.
        if (title != null && "1".equals(title.getString("isShow"))) {
            // titleHeight is in dp. With density 2.0, a value of 44 gives 88 px, and the cast
            // drops any fraction.
            int height = (int) (title.getIntValue("titleHeight") * getResources().getDisplayMetrics().density);
            layout.addView(titleBar(title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());//链接在本窗口内打开
        // A height of 0 with weight 1 gives the WebView all the space left under the bar.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private View titleBar(JSONObject title) {
        RelativeLayout bar = new RelativeLayout(this);
        // bgColor must be a string that Color.parseColor accepts, such as #d01515, or building the
        // bar throws. The same holds for both text colours read in label.
        bar.setBackgroundColor(Color.parseColor(title.getString("bgColor")));

        TextView titleView = label(title, "title", "titleColor", "titleFont");
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleView, titleParams);

        // This label is added after the title, so the title is child 0 of the bar and this label
        // is child 1.
        TextView back = label(title, "backTitle", "backColor", "backFont");
        back.setGravity(Gravity.CENTER_VERTICAL);
        if ("Default".equals(title.getString("backImage"))) {
            back.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back, 0, 0, 0);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bar.addView(back, backParams);
        return bar;
    }

    private TextView label(JSONObject title, String textKey, String colorKey, String fontKey) {
        TextView label = new TextView(this);
        label.setText(title.getString(textKey));
        label.setTextColor(Color.parseColor(title.getString(colorKey)));
        // A bare float size is taken as sp, so a value of 20 becomes 20 times the scaled density
        // in pixels.
        label.setTextSize(title.getFloatValue(fontKey));
        return label;
    }
}
