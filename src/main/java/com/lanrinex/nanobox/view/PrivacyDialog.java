/*
 * Builds a full-screen, non-cancelable dialog entirely in code, with a title, a WebView showing
 * the privacy text, and reject and agree buttons. The constructor sets the window up and fixes the
 * panel size. onCreate builds the view tree and loads either the given URL or a bundled asset.
 * Agreeing dismisses the dialog and calls OnAgreeListener. Rejecting dismisses it and finishes the
 * host Activity.
 */
package com.lanrinex.nanobox.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class PrivacyDialog extends Dialog {

	/**
	 * Loaded when the caller passes a null or empty htmlUrl.
	 */
	private final static String FILE_URL = "file:///android_asset/nano_privacy_policy.html";

	/**
	 * Called only on agree; reject has no callback.
	 */
	public interface OnAgreeListener {
		public void onAgree();
	}

    private static final String DIALOG_TITLE = "游戏用户协议和隐私政策";
    private static final String BUTTON_AGREE_TX = "同意";
    private static final String BUTTON_REJECT_TX = "拒绝";

	/**
	 * ARGB colour with alpha 0x77, so the panel behind the content is semi-transparent.
	 */
	private static final String DIALOG_BG_COLOR = "#77445566";
	private static final String SPLIT_LINE_COLOR = "#507298";
	private static final String BUTTON_AGREE_BG_COLOR = "#cba565";
	private static final String BUTTON_REJECT_BG_COLOR = "#35556e";
	/**
	 * TITLE_HEIGHT is in dp and is converted with dpToPxInt. The text sizes are passed to
	 * setTextSize, whose default unit is sp.
	 */
	private static final int TITLE_HEIGHT = 50;
	private static final int TITLE_TEXT_SIZE = 20;
	private static final int BUTTON_TEXT_SIZE = 18;

	private static final int DIALOG_CORNOR_RADIUS = 8;
	private static final int BUTTON_CORNOR_RADIUS = 8;

	/**
	 * Must be an Activity, because the reject handler casts it in order to finish it.
	 */
	private Context mContext;
	private String mHtmlUrl;
	private OnAgreeListener mAgreeListener;

	/**
	 * Panel size in pixels, computed once in the constructor. On a 1080x1920 screen this gives
	 * 972x1536.
	 */
	private int mWidth;
	private int mHeight;

	public PrivacyDialog(Context context, String htmlUrl, OnAgreeListener listener) {
		// The fullscreen translucent theme removes the standard frame, so only the custom panel is
		// visible.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		mHtmlUrl = htmlUrl;
		mAgreeListener = listener;

		// 必须勾选同意或拒绝之后才能正常关闭弹窗
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Without clearing the dim flag, the whole screen behind the dialog would be darkened on
		// top of the panel's own translucent background.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getDecorView().setBackgroundColor(getColor(android.R.color.transparent));

		mWidth = (int) (getScreenWidth(mContext) * 0.9);
		mHeight = (int) (getScreenHeight(mContext) * 0.8);
	}

	private int dpToPxInt(float dp) {
		float scale = mContext.getResources().getDisplayMetrics().density;
	    // Adding 0.5 rounds to the nearest pixel. At density 2.75, 5dp gives 13.75 + 0.5 = 14.25,
	    // which truncates to 14 px.
	    return (int) (dp * scale + 0.5f);
	}

	private int getColor(int color) {
        return mContext.getResources().getColor(color);
    }

	/**
	 * Returns 0 on failure, which would give the panel a zero size.
	 */
	public static int getScreenHeight(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return dm.heightPixels;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int getScreenWidth(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return dm.widthPixels;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Builds and shows the dialog in one call. A null or empty html falls back to the bundled
	 * asset.
	 */
	public static void show(Context context, String html, OnAgreeListener listener) {
		PrivacyDialog dlg = new PrivacyDialog(context, html, listener);
		dlg.show();
	}

	protected WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// A page with a certificate error is not loaded at all, so the WebView stays blank.
			handler.cancel(); // 证书错误时不加载页面内容
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading keeps every link inside this WebView, rather than
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}
	};


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup.LayoutParams llp;

        // 主容器
        LinearLayout layout = new LinearLayout(mContext);
        // The outer layout covers the whole screen and centres main_root, which has the fixed
        // mWidth x mHeight size.
        ViewGroup.LayoutParams layout_lp = new ViewGroup.LayoutParams(getScreenWidth(mContext), getScreenHeight(mContext));
        layout.setGravity(Gravity.CENTER);

        // 布局
        RelativeLayout main_root = new RelativeLayout(mContext);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPxInt(DIALOG_CORNOR_RADIUS));
        bg.setColor(Color.parseColor(DIALOG_BG_COLOR));
        main_root.setBackground(bg);
        llp = new ViewGroup.LayoutParams(mWidth, mHeight);

        // 标题
        TextView title = new TextView(mContext);
        // Generated IDs let the RelativeLayout rules below refer to the title, the buttons bar and
        // the centre line.
        title.setId(View.generateViewId());
        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPxInt(TITLE_HEIGHT));
        title.setGravity(Gravity.CENTER);
        title.setText(DIALOG_TITLE);
        title.setTextColor(getColor(android.R.color.white));
        title.setTextSize(TITLE_TEXT_SIZE);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // 按钮布局
        RelativeLayout buttons = new RelativeLayout(mContext);
        buttons.setId(View.generateViewId());
        RelativeLayout.LayoutParams buttons_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttons_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 中心线
        View line = new View(mContext);
        line.setId(View.generateViewId());
        // The centre line is 5 raw pixels wide, not dp, and has no background, so it is an
        // invisible anchor in the middle of the bar. Reject's right edge is aligned with it and
        // agree's left edge too, so with the 30dp margins on each side the two buttons sit about
        // 60dp apart around the centre.
        RelativeLayout.LayoutParams line_lp = new RelativeLayout.LayoutParams(5, dpToPxInt(TITLE_HEIGHT));
        line_lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // 拒绝
        Button reject = new Button(mContext);
        RelativeLayout.LayoutParams reject_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        reject_lp.addRule(RelativeLayout.ALIGN_RIGHT, line.getId());
        reject_lp.setMargins(0, dpToPxInt(5), dpToPxInt(30), dpToPxInt(5));
        GradientDrawable reject_bg = new GradientDrawable();
        reject_bg.setCornerRadius(dpToPxInt(BUTTON_CORNOR_RADIUS));
        reject_bg.setColor(Color.parseColor(BUTTON_REJECT_BG_COLOR));
        reject.setBackground(reject_bg);
        reject.setPadding(dpToPxInt(40), dpToPxInt(10), dpToPxInt(40), dpToPxInt(10));
        reject.setText(BUTTON_REJECT_TX);
        reject.setTextSize(BUTTON_TEXT_SIZE);
        reject.setTextColor(getColor(android.R.color.white));
        reject.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // 同意
        Button agree = new Button(mContext);
        RelativeLayout.LayoutParams agree_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        agree_lp.addRule(RelativeLayout.ALIGN_LEFT, line.getId());
        agree_lp.setMargins(dpToPxInt(30), dpToPxInt(5), 0, dpToPxInt(5));
        GradientDrawable agree_bg = new GradientDrawable();
        agree_bg.setCornerRadius(dpToPxInt(BUTTON_CORNOR_RADIUS));
        agree_bg.setColor(Color.parseColor(BUTTON_AGREE_BG_COLOR));
        agree.setBackground(agree_bg);
        agree.setPadding(dpToPxInt(40), dpToPxInt(10), dpToPxInt(40), dpToPxInt(10));
        agree.setText(BUTTON_AGREE_TX);
        agree.setTextSize(BUTTON_TEXT_SIZE);
        agree.setTextColor(getColor(android.R.color.white));
        agree.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));


        buttons.addView(line, line_lp);
        buttons.addView(reject, reject_lp);
        buttons.addView(agree, agree_lp);

        // 协议内容
        WebView web = new WebView(mContext);
        RelativeLayout.LayoutParams web_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The WebView fills the space between the title and the button bar, so both must be in
        // main_root for these rules to resolve.
        web_lp.addRule(RelativeLayout.ABOVE, buttons.getId());
        web_lp.addRule(RelativeLayout.BELOW, title.getId());
        web.setBackgroundColor(getColor(android.R.color.transparent));

        // 分割线
        View line1 = new View(mContext);
        // The divider lines are 1 raw pixel tall, inset 20dp on each side, one under the title and
        // one above the buttons.
        RelativeLayout.LayoutParams line1_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        line1.setBackgroundColor(Color.parseColor(SPLIT_LINE_COLOR));
        line1_lp.setMargins(dpToPxInt(20), 0, dpToPxInt(20), 0);
        line1_lp.addRule(RelativeLayout.BELOW, title.getId());

        // 分割线
        View line2 = new View(mContext);
        RelativeLayout.LayoutParams line2_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        line2.setBackgroundColor(Color.parseColor(SPLIT_LINE_COLOR));
        line2_lp.setMargins(dpToPxInt(20), 0, dpToPxInt(20), 0);
        line2_lp.addRule(RelativeLayout.ABOVE, buttons.getId());


        main_root.addView(title, title_lp);
        main_root.addView(buttons, buttons_lp);
        main_root.addView(web, web_lp);
        main_root.addView(line1, line1_lp);
        // The dividers are added last, so they are drawn over the edges of the WebView.
        main_root.addView(line2, line2_lp);

        layout.addView(main_root, llp);

        // layout_lp gives the outer layout the full screen size in pixels.
        setContentView(layout, layout_lp);

        // 加载html
        web.setWebViewClient(mWebViewClient);
        // A null or empty mHtmlUrl loads the bundled asset instead.
        if (TextUtils.isEmpty(mHtmlUrl)) {
			web.loadUrl(FILE_URL);
		} else {
			web.loadUrl(mHtmlUrl);
		}

        reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismisses the dialog, then finishes the host Activity, so rejecting ends that
				// screen.
				dismiss();
				((Activity) mContext).finish();
			}
        });

        agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismisses the dialog before notifying, and the listener may be null.
				dismiss();
				if (mAgreeListener != null) {
					mAgreeListener.onAgree();
				}
			}
		});
    }
}
