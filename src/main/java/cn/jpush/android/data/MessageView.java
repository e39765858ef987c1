/*
 * Builds a full-screen message card in code. The card is a bordered column holding a title bar
 * with icon and title, a scrollable content area with header, info lines, a randomized tile row,
 * footer, body text and picture, and a bar with two buttons. Asset names and label texts are read
 * by index from the strings table, which the static initializer fills before any constructor runs.
 * loadPage later swaps the content area for a WebView, hides the title bar and start button and
 * shows the action button, whose listener comes from setConfirmListener; destroyWebView releases
 * that page.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.PushWebViewClient;
import cn.jpush.android.ui.WebViewCallback;
import cn.jpush.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class MessageView extends LinearLayout {

	private Context context;
	private LinearLayout outerLayout;
	private LinearLayout titleBar;
	private LinearLayout buttonBar;
	private LinearLayout contentLayout;
	private LinearLayout bottomLayout;
	private LinearLayout imageLayout;

	private Button startButton;
	private Button actionButton;
	private TextView headerView;
	private TextView titleView;
	private TextView footerView;
	private TextView bodyTextView;
	private TextView firstInfoView;
	private TextView secondInfoView;
	private TextView thirdInfoView;

	ImageView iconView;
	private WebView webView;
	private ScrollView scrollView;
	/**
	 * Pixel width of the screen; the constructor halves it for each button.
	 */
	private int screenWidth;
	/**
	 * Display density, used only to turn the picture's 220 by 300 size into pixels; other sizes in
	 * the constructor are raw pixels.
	 */
	private float screenScale;
	private PushMessage info;
	
	ImageView imageView;
	Bitmap imageBitmap;
	Bitmap spareBitmap;
	Handler handler = new MessageViewHandler(this);

	/**
	 * Both tile bitmaps stay null when their assets fail to load, and buildPatternRow then sets
	 * null on those image views.
	 */
	private Bitmap tileBitmap = null;
	private Bitmap altTileBitmap = null;
	/**
	 * Row of patterns, picked at random once per view in the constructor.
	 */
	private int patternIndex = 0;

	private static final String[] strings;

	/** The name under which a page's script reaches {@link cn.jpush.android.ui.WebViewCallback}. */
	public static String getBridgeName() {
		// Same entry that loadPage passes to addJavascriptInterface, so the two stay in step.
		return strings[2];
	}

	/** Whether a page at url may reach the bridge: one over https or from a local file; a plain http page could be changed on its way. */
	public static boolean allowsBridge(String url) {
		return URLUtil.isHttpsUrl(url) || URLUtil.isFileUrl(url);
	}

	/**
	 * Each row gives, for the two tiles after the fixed three, which bitmap to show: 0 for
	 * tileBitmap, 1 for altTileBitmap.
	 */
	int[][] patterns = {{0, 0}, {1, 1}, {0, 1}};

	public MessageView(Context context, PushMessage pushMessage) {
		
		super(context, null);
		
		Logger.verbose();
		this.context = context;
		this.info = pushMessage;
		this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		this.screenScale = this.context.getResources().getDisplayMetrics().density;

		try {
        	// Both tiles load inside one try, so an IOException on the first asset skips the
        	// second and leaves both null; the error is swallowed so the view still builds.
        	try (InputStream tile = this.context.getAssets().open(strings[8])) {
        		tileBitmap = BitmapFactory.decodeStream(tile);
        	}
        	try (InputStream altTile = this.context.getAssets().open(strings[10])) {
        		altTileBitmap = BitmapFactory.decodeStream(altTile);
        	}
      } catch (IOException ioException) {
      }
    	
    	Random random = new Random();
    	// nextInt(3) gives 0, 1 or 2, one per row of patterns.
    	patternIndex = random.nextInt(patterns.length);

    	// This fill-both params object sizes both this view and outerLayout before the variable is
    	// reused for other children.
    	LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	this.setLayoutParams(layoutParam);
    	this.setOrientation(LinearLayout.VERTICAL);
    	this.setPadding(5, 5, 5, 5);

    	outerLayout = new LinearLayout(this.context);
    	outerLayout.setOrientation(LinearLayout.VERTICAL);
    	outerLayout.setGravity(Gravity.CENTER);
    	outerLayout.setPadding(1, 1, 1, 1);
    	// One-pixel padding over a gray background draws a thin border around everything inside.
    	outerLayout.setBackgroundColor(Color.rgb(117, 117, 117));
    	this.addView(outerLayout, layoutParam);

    	// Fixed 75 pixels high, not scaled by density; the icon inside is 72 by 72 pixels.
    	LinearLayout.LayoutParams barLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 75);
    	titleBar = new LinearLayout(this.context);
    	titleBar.setBackgroundColor(Color.rgb(0, 160, 200));
    	titleBar.setPadding(5, 5, 5, 5);
    	titleBar.setOrientation(LinearLayout.HORIZONTAL);
    	titleBar.setGravity(Gravity.CENTER);
    	outerLayout.addView(titleBar, barLayoutParam);

    	LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(72, 72);
    	iconView = new ImageView(this.context);
    	iconView.setScaleType(ScaleType.FIT_XY);
    	
    	// A missing asset or undecodable data, for which decodeStream returns null, leaves the
    	// icon empty instead of failing construction.
    	try (InputStream asset = this.context.getAssets().open(strings[6])) {
    		Bitmap loadedBitmap = BitmapFactory.decodeStream(asset);
    		if(loadedBitmap != null) {
    			iconView.setImageBitmap(loadedBitmap);
    		}
    	} catch (IOException ioException) {
    		
    	}

    	titleBar.addView(iconView, iconLayoutParam);
    	
    	layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	titleView = new TextView(this.context);
    	titleView.setMaxEms(10);
    	titleView.setMaxLines(1);
    	titleView.setSingleLine(true);
    	titleView.setTextColor(Color.BLACK);
    	titleView.setPadding(15, 0, 0, 0);
    	titleView.setTextSize(20);
    	titleBar.addView(titleView, layoutParam);

    	layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	scrollView = new ScrollView(this.context);
    	// Weight 1 lets the scroll view take the height left between the title bar and the button
    	// bar.
    	layoutParam.weight = 1;
    	outerLayout.addView(scrollView, layoutParam);

    	layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	contentLayout = new LinearLayout(this.context);
    	contentLayout.setOrientation(LinearLayout.VERTICAL);
    	scrollView.addView(contentLayout, layoutParam);

    	LinearLayout.LayoutParams headerLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	headerLayoutParam.setMargins(0, 1, 0, 0);
    	headerView = new TextView(this.context);
    	headerView.setPadding(20, 5, 0, 5);
    	headerView.setBackgroundColor(Color.rgb(229, 229, 229));
      headerView.setText(strings[5]);
      headerView.setTextColor(Color.BLACK);
      headerView.setTextSize(15);
    	contentLayout.addView(headerView, headerLayoutParam);

    	LinearLayout.LayoutParams infoLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	infoLayoutParam.setMargins(0, 1, 0, 0);
    	LinearLayout infoLayout = new LinearLayout(this.context);
    	infoLayout.setBackgroundColor(Color.rgb(247, 248, 249));
    	infoLayout.setGravity(Gravity.CENTER);
    	contentLayout.addView(infoLayout, infoLayoutParam);
 
    	// One params object shared by all three info lines.
    	layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	imageParam.weight = 1;
    	
    	LinearLayout infoColumn = new LinearLayout(this.context);
    	infoColumn.setOrientation(LinearLayout.VERTICAL);
    	// imageParam has weight 1, so the info column takes the width the bottom layout leaves in
    	// the row.
    	infoLayout.addView(infoColumn, imageParam);
    	
    	firstInfoView = new TextView(this.context);
    	firstInfoView.setPadding(20, 10, 5, 5);
    	firstInfoView.setTextColor(Color.BLACK);
    	firstInfoView.setTextSize(12);
    	infoColumn.addView(firstInfoView, layoutParam);

    	secondInfoView = new TextView(this.context);
    	secondInfoView.setPadding(20, 5, 5, 5);
    	secondInfoView.setTextColor(Color.BLACK);
    	secondInfoView.setTextSize(12);
    	infoColumn.addView(secondInfoView, layoutParam);

    	thirdInfoView = new TextView(this.context);
    	thirdInfoView.setPadding(20, 5, 5, 10);
    	thirdInfoView.setTextColor(Color.BLACK);
    	thirdInfoView.setTextSize(12);
    	infoColumn.addView(thirdInfoView, layoutParam);
    	
    	LinearLayout.LayoutParams bottomLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	imageParam.weight = 1;
    	bottomLayout = new LinearLayout(this.context);
    	bottomLayout.setOrientation(LinearLayout.VERTICAL);
    	bottomLayout.setGravity(Gravity.CENTER);
    	bottomLayout.setPadding(0, 0, 100, 0);
    	infoLayout.addView(bottomLayout, bottomLayoutParam);
    	
    	// Must follow the bitmap loads and the patternIndex choice above, since buildPatternRow
    	// reads both.
    	buildPatternRow(bottomLayout);
    	
    	footerView = new TextView(this.context);
		
		footerView.setBackgroundColor(Color.rgb(229, 229, 229));
		footerView.setTextSize(15);
		footerView.setPadding(20, 5, 5, 5);
		footerView.setTextColor(Color.BLACK);
		footerView.setText(strings[3]);
		
    	// Reuses headerView's params object, so header and footer share the 1-pixel top margin and
    	// any change to it affects both.
    	contentLayout.addView(footerView, headerLayoutParam);

    	LinearLayout.LayoutParams footerLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	footerLayoutParam.setMargins(0, 1, 0, 0);
    	bodyTextView = new TextView(this.context);
    	bodyTextView.setBackgroundColor(Color.rgb(247, 248, 249));
    	bodyTextView.setTextSize(12);
    	bodyTextView.setPadding(20, 20, 20, 20);
		bodyTextView.setTextColor(Color.BLACK);

    	contentLayout.addView(bodyTextView, footerLayoutParam);
    	
    	LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

    	imageLayout = new LinearLayout(this.context);
    	imageLayout.setOrientation(LinearLayout.VERTICAL);
    	imageLayout.setGravity(Gravity.CENTER);
    	imageLayout.setPadding(0, 20, 0, 0);

    	contentLayout.addView(imageLayout, imageLayoutParam);

    	// At density 2.0 the picture is 440 by 600 pixels.
    	LinearLayout.LayoutParams imageViewParam = new LinearLayout.LayoutParams(
    			(int)(220 * screenScale), (int)(300 * screenScale));
    	
  	imageView = new ImageView(this.context);
  	imageView.setScaleType(ScaleType.FIT_XY);
    	
  	try (InputStream asset = this.context.getAssets().open(strings[7])) {
  		Bitmap loadedBitmap = BitmapFactory.decodeStream(asset);
  		if(loadedBitmap != null) {
  			imageView.setImageBitmap(loadedBitmap);
  		}
  	} catch (IOException ioException) {
  		
  	}
  
   	imageLayout.addView(imageView, imageViewParam);
   	
   	LinearLayout.LayoutParams buttonBarLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    buttonBar = new LinearLayout(this.context);
    buttonBar.setBackgroundColor(Color.rgb(0, 160, 200));
    buttonBar.setPadding(5, 5, 5, 5);
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    buttonBar.setGravity(Gravity.CENTER);
	outerLayout.addView(buttonBar, buttonBarLayoutParam);

	int halfWidth = screenWidth / 2;
    // Both buttons share this params object, each half the screen width; a 1080-pixel screen gives
    // 540 each.
    LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(halfWidth, LayoutParams.WRAP_CONTENT);
    startButton = new Button(this.context);
    startButton.setText(strings[9]);  
    buttonBar.addView(startButton, buttonLayoutParam);

    actionButton = new Button(this.context);
    actionButton.setText(strings[4]);  
    buttonBar.addView(actionButton, buttonLayoutParam);

	}

	/**
	 * Adds a horizontal tile row and then a text line to bottomInfoLayout. With tileBitmap loaded
	 * the row starts with three copies of it, then two tiles chosen by patterns[patternIndex];
	 * patternIndex 2 gives {0, 1}, so tileBitmap then altTileBitmap.
	 */
	private void buildPatternRow(LinearLayout bottomInfoLayout) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout tiles = new LinearLayout(context);
		tiles.setOrientation(LinearLayout.HORIZONTAL);
		tiles.setGravity(Gravity.CENTER);
		
		bottomInfoLayout.addView(tiles, param);

		if(tileBitmap != null) {
    		for(int i = 0; i<3; i++) {
    			ImageView tile = new ImageView(context);
    			tile.setImageBitmap(tileBitmap);
    			tiles.addView(tile, param);
    		}
    	}
    	
    	int[] pattern = patterns[patternIndex];
    	
    	if(pattern.length == 2) {
    		
    		ImageView first = new ImageView(context);
    		first.setImageBitmap(pattern[0] == 0 ? tileBitmap : altTileBitmap);
    		tiles.addView(first, param);

    		ImageView second = new ImageView(context);
    		second.setImageBitmap(pattern[1] == 0 ? tileBitmap : altTileBitmap);
    		tiles.addView(second, param);
    		
    	} else {
    		for(int i = 0; i<2; i++) {
    			ImageView tile = new ImageView(context);
    			tile.setImageBitmap(altTileBitmap);
    			tiles.addView(tile, param);
    		}
    	}
    	
    	Random random = new Random();

    	TextView text = new TextView(context);
    	text.setPadding(10, 5, 5, 5);
    	text.setTextSize(15);

    	// nextInt(2000) yields 0 to 1999, so the number shown runs from 200 to 2199, followed by
    	// strings[11]; a draw of 750 shows 950.
    	text.setText("" + (random.nextInt(2000)+200) + strings[11]);
    	bottomInfoLayout.addView(text, param);

	}
	
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{  
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Each call discards the content area's children and builds a new WebView for url. Only that
	 * latest WebView is kept for destroyWebView.
	 */
	public final void loadPage(String url, boolean validate, boolean disposeOnFinish) {
		new StringBuilder(strings[1]).append(url).toString();
		Logger.verbose();
		
	    if(contentLayout != null) {
	    	titleBar.setVisibility(GONE);
	    	contentLayout.removeAllViews();

	    	LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	webViewParam.weight = 1;

	    	webView = new WebView(context);

	    	// Clearing the cache and LOAD_NO_CACHE make each load fetch the page instead of
	    	// reading a cached copy.
	    	webView.clearCache(true);
	    	webView.getSettings().setJavaScriptEnabled(true);

	    	webView.getSettings().setDefaultTextEncodingName(strings[0]);
	    	webView.getSettings().setSupportZoom(true);
	    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    	// The bridge gets the context and this view's message and is added before loadUrl so
	    	// the first page already sees it; a url failing allowsBridge loads without it.
	    	if (allowsBridge(url)) {
	    		webView.addJavascriptInterface(new WebViewCallback(context, info), strings[2]);
	    	}
	    	webView.setWebViewClient(new PushWebViewClient(info));
	    	webView.loadUrl(url);
	    	webView.requestFocus();
	    	contentLayout.addView(webView, webViewParam);
	    	
	    	startButton.setVisibility(GONE);
	    	actionButton.setVisibility(VISIBLE);
	    }
	}
	
	/**
	 * Releases only the WebView from the most recent loadPage; before any loadPage it does
	 * nothing.
	 */
	public final void destroyWebView() {
		if(webView != null) {
			webView.destroy();
		}
	}

	/**
	 * The action button is the second button in the bar, the one loadPage makes visible.
	 */
	public final void setConfirmListener(View.OnClickListener listener) {
		if(actionButton != null) {
			actionButton.setOnClickListener(listener);
		}
	}

	// Decodes the obfuscated string table.
	static {
		// Entries are read by index 0 to 11 throughout the class, so their order must not change.
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
	}

	/**
	 * Each char is XORed with one of five keys chosen by index % 5; position 7 gives 7 % 5 = 2, so
	 * key 18.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 40;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
