package com.ralreria.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.libs.drawable.ButtonDrawable;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.net.Downloader;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.libs.utils.DigestUtils;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.utils.ThreadUtils;
import com.ralreria.libs.widget.AutoResizeTextView;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModiPage extends FrameLayout implements SignalManager.SignalListener {
	
	public interface Delegate {
		public void onRateSelected(ModiPage view);
	}
	
	Delegate delegate;

	static final String TAG = ModiPage.class.getSimpleName();

	static final String FACEBOOK_URL = "https://www.facebook.com/examplevendor";
	static final String INSTAGRAM_URL = "https://instagram.com/examplevendor";
	static final String TWITTER_URL = "https://twitter.com/examplevendor";

	static final String EMAIL_ADDRESS =	"support@vendor.example";

	static final String PREFS_NAME_MODIPAGE = "modipage";
	static final String PREFS_NUM_NEW_ENTRY = "num_new_entry";
	/** Setting that points the news address at another server; the vendor's host by default. */
	public static final String PREFS_NEWS_HOST = "news_host";

	static final String SAVE_DIR = "modipage";
	
	int mDefaultItemHeight;
	int mDefaultItemPadding;
	
	int mIconPixelCount;
	
	Typeface mDefaultTypeface;
	Typeface mLightTypeface;
	
	String mAppName;
	
	PageLayout mMainPage;
	LinearLayout mSuggestContainer;
	
	PageLayout mNewsPage;
	
	FrameLayout mNewsButton;
	
	boolean mHasPremium;
	String mPremiumPackageName;

	String mSuggestionUrl;

	NewsFeedAdapter mNewsFeedAdapter;
	
	int mHighlightColor;
	int mNewsBubbleColor;

	Object mLockNews;
	Object mLockSuggest;
	
	//***************************************

	public ModiPage (Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		this.init();
	}
	
	private void init() {
		// The row height is the smaller of 8% of screen height and 1.5 times ppc. On a 1920 px
		// tall screen the first term is 153.6, and padding is 10% of the result, e.g. 150 gives
		// 15.
		mDefaultItemHeight  = (int)Math.min(0.08 * DeviceInfo.getScreenHeight(), 1.50 * DeviceInfo.ppc());
		mDefaultItemPadding = (int)(mDefaultItemHeight * 0.10);
		
		if (DeviceInfo.getMemoryClass() < 64)
			mIconPixelCount = -2;
		else
			mIconPixelCount = -1;
		
		mDefaultTypeface = FontUtils.getHeroTypeFace();
		mLightTypeface   = FontUtils.getHeroLightTypeFace();
		
		mAppName = null;
		
		mHasPremium = false;
		mPremiumPackageName = null;
		
		mSuggestionUrl = null;
		
		mHighlightColor = 0xFFCCCCCC;
		mNewsBubbleColor = 0xFFFF0000;
		
		mLockNews = new Object();
		mLockSuggest = new Object();
		
		this.setBackgroundColor(Color.parseColor("#FFF000"));
	}
	
	//***************************************
	
	View getMenuButton(String icon, String title, int height, int pad, OnClickListener clickListener) {
		LinearLayout ret = new LinearLayout (this.getContext());
		ret.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));

		ret.setOrientation(LinearLayout.HORIZONTAL);

		ret.setClickable(true);
		ret.setOnClickListener(clickListener);

		ButtonDrawable dr = new ButtonDrawable();
		// Same RGB as the highlight with alpha cleared, e.g. 0xFFCCCCCC becomes 0x00CCCCCC, so the
		// button fades from transparent to the highlight.
		dr.baseColor = 0x00FFFFFF & mHighlightColor;
		dr.toColor = mHighlightColor;

		ret.setBackgroundDrawable(dr);

		ImageView img = new ImageView (this.getContext());
		img.setLayoutParams(new LayoutParams(height, LayoutParams.MATCH_PARENT));
		img.setPadding(pad, pad, pad, pad);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		ReloadableBitmapDrawable imgDr = new ReloadableBitmapDrawable(icon);
		imgDr.maxPixelCount = mIconPixelCount;
		img.setImageDrawable(imgDr);

		TextView tv = new TextView(this.getContext());
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Triple left padding separates the title from the icon.
		tv.setPadding(pad * 3, pad, pad, pad);
		tv.setGravity(Gravity.CENTER);
		tv.setTypeface(mDefaultTypeface);

		// The title is sized in pixels at a quarter of the row height, so it scales with the row
		// rather than with the user font setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.25f);
		tv.setText(title);
		tv.setTextColor(this.getResources().getColor(R.color.modipage_default_text));
		
		ret.addView(img);
		ret.addView(tv);

		return ret;
	}
	
	//***************************************
	
	ArrayList<NewsItem> getNewsItemArrayFromJsonString (String s) {
		ArrayList<NewsItem> news = new ArrayList<NewsItem>();

		// Null or empty input gives an empty list. On malformed JSON, items parsed before the
		// error are kept.
		if (!TextUtils.isEmpty(s)) {
			try {
				JSONArray arr = new JSONArray(s);
				int N = arr.length();
				for (int i = 0; i < N; ++i) {
					JSONObject obj = arr.getJSONObject(i);
					news.add(new NewsItem(obj.getString("date"), obj.getString("title"), obj.getString("url")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return news;
	}
	
	String getNewsUrl() {
		StringBuilder url = new StringBuilder(getPreference().getString(PREFS_NEWS_HOST, "http://www.vendor.example")).append("/news/mobile_");

		AppKeys.AppStore store = AppKeys.getShared().appStore;
		if (store == null)
			store = AppKeys.AppStore.GooglePlay;

		switch (store) {
		case Amazon:
			url.append("amazon");
			break;
		case Samsung:
			url.append("samsung");
			break;
		default:
			url.append("android");
			break;
		}

		url.append(".json");

		return url.toString();
	}
	
	//***************************************

	static public File getCacheDir() {
		File ret = new File(FilePaths.getCacheDir(), "modipage");
		if (!ret.exists()) ret.mkdirs();
		return ret;
	}

	static public File getDownloadCacheDir() {
		File ret = new File(getCacheDir(), "downloads");
		if (!ret.exists()) ret.mkdirs();
		return ret;
	}

	static public String downloadJSONString(String urlStr) {
		if (TextUtils.isEmpty(urlStr))
			return null;

		Log.d(TAG, "download JSON string from: " + urlStr);

		String cacheName = DigestUtils.digestMD5(urlStr);
		String cacheUrl = "file://" + new File (getDownloadCacheDir(),cacheName).getAbsolutePath();
		
		String ret = null;
		try {
			String filename = Downloader.downloadFile(cacheUrl, urlStr, 3);
			// When the download yields no file name, the name for the tag is used instead, so an
			// earlier cached copy is still read.
			if (filename == null)
				filename = Downloader.fileNameForTag(cacheUrl);

			File cached = new File(filename);
			if (cached.exists()) {
				String encoding = "UTF-8";
				ret = FileUtils.readFileToString(cached, encoding).trim();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Null for an empty URL, a missing cache file, or any of the caught errors. Otherwise the
		// trimmed UTF-8 content.
		return ret;
	}

	//***************************************
	
	SharedPreferences getPreference() {
		return this.getContext().getSharedPreferences(PREFS_NAME_MODIPAGE, Context.MODE_PRIVATE);
	}

	File getSaveDirectory() {
		return this.getContext().getDir(SAVE_DIR, Context.MODE_PRIVATE);
	}

	static final String NEWS_FILE = "news.json";

	boolean saveNewsString(String newsString) {
		boolean ret = false;

		// The do/while(false) only lets break skip to the single return.
		do {
			if (TextUtils.isEmpty(newsString))
				break;

			File dir = getSaveDirectory();
			if (!dir.isDirectory())
				break;

			File out = new File(dir, NEWS_FILE);
			// The old file is removed first and a failed write is deleted too, so no partial file
			// is ever read back as news.
			if (out.exists())
				out.delete();

			OutputStream fout = null;
			Writer enc = null;
			try {
				try {
					fout = new FileOutputStream(out);
					enc = new OutputStreamWriter (fout, "UTF-8");
					enc.write(newsString);
					ret = true;
				} finally {
					IOUtils.closeQuietly(enc);
					IOUtils.closeQuietly(fout);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "Saved news json string to file? " + ret + " " + out.getName());
			if (!ret)
				out.delete();
		} while (false);

		return ret;
	}

	/**
	 * Null when the directory or file is missing or reading fails.
	 */
	String loadNewsString() {
		String ret = null;

		do {
			File dir = getSaveDirectory();
			if (!dir.isDirectory())
				break;

			File news = new File(dir, NEWS_FILE);
			if (!news.isFile())
				break;

			InputStream fin = null;
			try {
				try {
					fin = new FileInputStream(news);
					ret = IOUtils.toString(fin, "UTF-8");
				} finally {
					IOUtils.closeQuietly(fin);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while(false);

		return ret;
	}

	void loadSuggestedApps() {
		if (mSuggestContainer == null) {
			Log.e(TAG, "Cannot load suggested apps because mSuggestContainer is null");
			return;
		}

		final ModiPage self = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One suggestion download runs at a time. A second request waits rather than
				// running in parallel.
				synchronized (mLockSuggest) {
					String jsonString = downloadJSONString(mSuggestionUrl);
					if (!TextUtils.isEmpty(jsonString)) {
						ThreadUtils.getMainHandler().post(new Runnable() {
							final String jsonStr = jsonString;
							
							class RecommendationClickListener implements OnClickListener {
								final String packageName;
								
								RecommendationClickListener (String pName) {
									super();
									
									this.packageName = pName;
								}
								
								@Override
								public void onClick(View v) {
									AppKeys.gotoAppStore(self.getContext(), this.packageName);
									flurryTrackingOfModiPageRecommandationClicked(this.packageName);
								}
								
							};
							
							@Override
							public void run() {
								try {
									JSONArray json = new JSONArray(jsonStr);
									int[] selected = selectSuggestions(json, NUM_SUGGESTIONS);
									mSuggestContainer.removeAllViews();
									for (int i=0; i<NUM_SUGGESTIONS; ++i) {
										JSONObject rec = json.getJSONObject(selected[i]);
										String name = rec.getString("package");
										String url = rec.getString("iconURL");
										Log.d(TAG, url);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	void loadNews() {
		if (mNewsFeedAdapter == null) {
			Log.e(TAG, "Cannot load news because mNewsFeedAdapter is null");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Serializes overlapping loadNews runs and the reset in hideNewsBubble, so each
				// read-modify-write of PREFS_NUM_NEW_ENTRY finishes before another starts.
				synchronized (mLockNews) {
					String prevNewsJson = loadNewsString();

					String newNewsJson = downloadJSONString(getNewsUrl());
					// If the download fails, the saved copy is compared with itself, so the feed
					// still shows the last saved news.
					if (TextUtils.isEmpty(newNewsJson))
						newNewsJson = prevNewsJson;

					ArrayList<NewsItem> prevNewsArr = getNewsItemArrayFromJsonString(prevNewsJson);
					ArrayList<NewsItem> newNewsArr  = getNewsItemArrayFromJsonString(newNewsJson);

					// Compare and check how many entries are new.
					int prevCount = getPreference().getInt(PREFS_NUM_NEW_ENTRY, 0);

					for (NewsItem newItem : newNewsArr) {
						boolean hasCopy = false;
						for (NewsItem oldItem : prevNewsArr) {
							if (oldItem.sameAs(newItem)) {
								hasCopy = true;
								break;
							}
						}
						if (!hasCopy)
							prevCount++;
					}
					// Capped at the list size. With a stored 2, three unmatched items and a list
					// of 4, the count would be 5 and is stored as 4.
					if (prevCount > newNewsArr.size())
						prevCount = newNewsArr.size();
					getPreference().edit().putInt(PREFS_NUM_NEW_ENTRY, prevCount).commit();

					// The placeholder is added only after the count is stored, so it never counts
					// as a new entry. It is also never saved.
					if (newNewsArr.size() == 0) {
						NewsItem item = new NewsItem();
						item.setTitle(getResources().getString(R.string.modipage_no_news));
						newNewsArr.add(item);
					} else if (prevCount > 0) {
						// The file is rewritten only when something new arrived. Otherwise the
						// saved copy stays as the baseline for the next comparison.
						saveNewsString(newNewsJson);
					}

					Log.d(TAG, "New entries: " + prevCount + " | Number of news items " + newNewsArr.size());
					final int numNewEntry = prevCount;
					final ArrayList<NewsItem> news = newNewsArr;
					// The adapter and the bubble views are touched on the main thread only.
					ThreadUtils.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							mNewsFeedAdapter.setData(news);

							showNewsBubble(numNewEntry);
						}
					});
				}
			}
		}).start();
	}

	static final int NUM_SUGGESTIONS = 3;

	/**
	 * Picks numSuggestions indexes by weighted random draw without replacement. Negative weights
	 * count as zero, and if all weights together are under 0.01 every entry gets weight 1, so the
	 * draw becomes uniform.
	 */
	int[] selectSuggestions(JSONArray json, int numSuggestions) throws JSONException {
		int N = json.length();

		double[] weight = new double[N];
		double sum = 0;
		for (int i=0; i<N; ++i) {
			JSONObject rec = json.getJSONObject(i);
			double w = rec.getDouble("weight");
			if (w < 0)
				w = 0;
			weight[i] = w;
			sum += w;
		}
		if (sum < 0.01) {
			sum = 0;
			for (int i=0; i<N; ++i) {
				weight[i] = 1;
				sum += 1;
			}
		}

		int[] ret = new int[numSuggestions];
		for (int i=0; i<numSuggestions; ++i) {
			if (sum < 0.01) {
				for (int j=0; j<N; ++j) {
					if (weight[j] == 0) {
						weight[j] = 1;
						sum += 1;
					}
				}
			}
			// q falls in [0, sum) and the weights are subtracted in order until q reaches zero or
			// below. With weights 2, 1, 1 (sum 4) and q = 2.5, index 0 leaves 0.5 and index 1
			// leaves -0.5, so index 1 is picked.
			double q = Math.random() * sum;
			int n = 0;
			for (int j=0; j<N; ++j) {
				if (weight[j] <= 0)
					continue;
				q -= weight[j];
				if (q <= 0) {
					// Marking the picked weight negative and taking it out of sum means the same
					// index cannot be drawn again in a later round. In the example above, sum
					// drops to 3.
					sum -= weight[j];
					weight[j] = -1;
					n = j;
					break;
				}
			}
			Log.d(TAG, "Selected index " + n);
			ret[i] = n;
		}
		return ret;
	}
	
	//***************************************
	
	void setupMainPage() {
		mMainPage = new PageLayout(this.getContext());
		mMainPage.setLayoutParams(getDefaultLayoutParams());
		mMainPage.setContent(R.layout.modipage_main);
		this.addView(mMainPage);
		
		// Label - Section - Main
		AutoResizeTextView title = (AutoResizeTextView) mMainPage.findViewById(R.id.mp_main_title);
		title.getLayoutParams().height = mDefaultItemHeight;
		title.setTypeface(mLightTypeface);
		title.setMinTextSize(mDefaultItemHeight * 0.5f);
		title.setPadding(0, 0, 0, 0);
		
		// Label - Section - Suggested Apps
		TextView suggestedAppLabel = (TextView) mMainPage.findViewById(R.id.mp_main_moreby_label);
		suggestedAppLabel.getLayoutParams().height = mDefaultItemHeight;
		suggestedAppLabel.setTypeface(mDefaultTypeface);
		suggestedAppLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultItemHeight * 0.3f);
		
		// Looked up from this view's whole tree, not from mMainPage.
		mSuggestContainer = (LinearLayout) this.findViewById(R.id.mp_main_moreby_container);
		this.loadSuggestedApps();
		
		// List container
		LinearLayout list = (LinearLayout) mMainPage.findViewById(R.id.mp_main_list_container);
		
		// List - Buttons
		View upgrade = this.getMenuButton("asset://libs/ModiPage/upgrade.svg", this.getResources().getString(R.string.modipage_upgrage), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						AppKeys.gotoAppStore(ModiPage.this.getContext(), mPremiumPackageName);
						flurryTrackingOfModiPageMenuSelected("upgrade");
					}
					
				});
		
		View facebook = this.getMenuButton("asset://libs/ModiPage/facebook.svg", this.getResources().getString(R.string.modipage_like), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						ModiPage.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(FACEBOOK_URL)));
						flurryTrackingOfModiPageMenuSelected("facebook");
					}
					
				});
		
		View instagram = this.getMenuButton("asset://libs/ModiPage/instagram.svg", this.getResources().getString(R.string.modipage_follow), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						ModiPage.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(INSTAGRAM_URL)));
						flurryTrackingOfModiPageMenuSelected("instagram");
					}
					
				});
		
		View twitter = this.getMenuButton("asset://libs/ModiPage/twitter.svg", this.getResources().getString(R.string.modipage_follow), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						ModiPage.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(TWITTER_URL)));
						flurryTrackingOfModiPageMenuSelected("twitter");
					}
					
				});
		
		View news = this.getMenuButton("asset://libs/ModiPage/news.svg", this.getResources().getString(R.string.modipage_news), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						mNewsPage.show();
						flurryTrackingOfModiPageMenuSelected("news");
					}
					
				});
		mNewsButton = new FrameLayout(this.getContext());
		mNewsButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mNewsButton.addView(news);
		
		View contact = this.getMenuButton("asset://libs/ModiPage/contact.svg", this.getResources().getString(R.string.modipage_contact), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
						emailIntent.setData(Uri.fromParts("mailto",EMAIL_ADDRESS, null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, mAppName);
						ModiPage.this.getContext().startActivity(Intent.createChooser(emailIntent, ModiPage.this.getResources().getString(R.string.modipage_send_email)));
						flurryTrackingOfModiPageMenuSelected("contact");
					}
					
				});
		
		View rate = this.getMenuButton("asset://libs/ModiPage/rate.svg", this.getResources().getString(R.string.modipage_rate), 
				mDefaultItemHeight, mDefaultItemPadding, new OnClickListener(){
					@Override
					public void onClick(View v) {
						AppKeys.gotoAppStore(ModiPage.this.getContext());
						if (delegate != null) {
							delegate.onRateSelected(ModiPage.this);
						}
						flurryTrackingOfModiPageMenuSelected("rate");
					}
					
				});
		
		
		ArrayList<View> buttons = new ArrayList<View>();
		
		if (mHasPremium) {
			buttons.add(upgrade);
		}
		
		buttons.add(facebook);
		buttons.add(instagram);
		buttons.add(twitter);
		
		buttons.add(mNewsButton);
		
		buttons.add(contact);
		buttons.add(rate);
		
		for (View bt : buttons)
			list.addView(bt);
	}
	
	void setupNewsPage() {
		mNewsPage = new PageLayout(this.getContext());
		mNewsPage.setLayoutParams(getDefaultLayoutParams());
		mNewsPage.setContent(R.layout.modipage_news);
		// Hidden until the news button shows it. setParent gives goBack the main page to return
		// to.
		mNewsPage.setVisibility(View.GONE);
		this.addView(mNewsPage);
		mNewsPage.setParent(mMainPage);
		
		ImageButton back = (ImageButton) this.findViewById(R.id.mp_news_back);
		back.getLayoutParams().height = mDefaultItemHeight;
		back.getLayoutParams().width = mDefaultItemHeight;
		back.setPadding(mDefaultItemPadding, mDefaultItemPadding, mDefaultItemPadding, mDefaultItemPadding);
		
		ReloadableBitmapDrawable backFg = new ReloadableBitmapDrawable("asset://libs/ModiPage/back.svg");
		backFg.maxPixelCount = mIconPixelCount;
		back.setImageDrawable(backFg);

		ButtonDrawable backBg = new ButtonDrawable();
		backBg.baseColor = 0x00FFFFFF & mHighlightColor;
		backBg.toColor = mHighlightColor;
		back.setBackgroundDrawable(backBg);
		
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mNewsPage.goBack();
				hideNewsBubble();
			}
			
		});
		
		AutoResizeTextView title = (AutoResizeTextView) this.findViewById(R.id.mp_news_title); 
		title.getLayoutParams().height = mDefaultItemHeight;
		title.setTypeface(mLightTypeface);
		title.setMinTextSize(mDefaultItemHeight * 0.5f);
		title.setPadding(0, 0, 0, 0);
		
		mNewsFeedAdapter = new NewsFeedAdapter(this.getContext(), new ArrayList<NewsItem>());
		mNewsFeedAdapter.setDefaultPadding(mDefaultItemPadding);
		mNewsFeedAdapter.setDefaultTypeface(mDefaultTypeface);
		mNewsFeedAdapter.setLightTypeface(mLightTypeface);
		
		mNewsFeedAdapter.setHighlightColor(mHighlightColor);
		mNewsFeedAdapter.setTextSizes(mDefaultItemHeight * 0.40f, mDefaultItemHeight * 0.25f);
		
		((ListView) this.findViewById(R.id.mp_news_list)).setAdapter(mNewsFeedAdapter);
		
		this.loadNews();
	}
	
	//***************************************
	
	public void setAppName(String n) { mAppName = n; }
	public void setDelegate(Delegate lis) { delegate = lis; }
	
	public void setHighlightColor (int c) { mHighlightColor = c; }

	/**
	 * An empty or null name turns the upgrade button off. This must be set before setup to take
	 * effect.
	 */
	public void setPremiumPackageName(String pk) {
		if (TextUtils.isEmpty(pk)) {
			mHasPremium = false;
			mPremiumPackageName = null;
		} else {
			mHasPremium = true;
			mPremiumPackageName = pk;
		}
	}
	
	public void setSuggestionURL(String u) { mSuggestionUrl = u; }
	
	/**
	 * The main page must be built first, because the news page links back to it through setParent.
	 * setPremiumPackageName and setHighlightColor only take effect if called before this, since
	 * both are read while the pages are built.
	 */
	public void setup() {
		this.setupMainPage();
		this.setupNewsPage();
	}
	
	void showNewsBubble(int count) {
		// Child 0 is the news menu button and child 1 is the bubble. The bubble is created once,
		// on the first positive count, and reused after that. A count of zero or less leaves any
		// existing bubble as it is.
		if (mNewsButton.getChildCount() == 0 || count <= 0)
			return;

		if (mNewsButton.getChildCount() == 1) {
			int size = (int)(mDefaultItemHeight * 0.5);
			ImageView newsBubble = new ImageView(this.getContext());
			newsBubble.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
			newsBubble.setPadding(mDefaultItemPadding, mDefaultItemPadding, mDefaultItemPadding, mDefaultItemPadding);
			newsBubble.setBackgroundColor(0x00000000);

			mNewsButton.addView(newsBubble);
		}

		NewsBubbleDrawable drawable = new NewsBubbleDrawable();
		drawable.setNumber(count);

		ImageView newsBubble = (ImageView) mNewsButton.getChildAt(1);
		newsBubble.setImageDrawable(drawable);
		newsBubble.setVisibility(View.VISIBLE);
	}

	void hideNewsBubble() {
		// Only acts once a bubble exists. Until then, the stored count is left as it is.
		if (mNewsButton.getChildCount() > 1) {
			ImageView newsBubble = (ImageView) mNewsButton.getChildAt(1);
			newsBubble.setImageDrawable(null);
			newsBubble.setVisibility(View.GONE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (mLockNews) {
						// Runs off the main thread under mLockNews, so the reset cannot land in
						// the middle of a loadNews count update.
						getPreference().edit().putInt(PREFS_NUM_NEW_ENTRY, 0).commit();
					}
				}
			}).start();
		}
	}
	
	//***************************************
	
	public LayoutParams getDefaultLayoutParams() { return new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); }
	
	/**
	 * Consumes every touch, so touches on empty areas of this page do not pass through to views
	 * beneath it.
	 */
	@Override public boolean onTouchEvent(MotionEvent ev) { 
		return true; 
	}
	
	//***************************************
	
	public static void flurryTrackingOfModiPageOpened() {
	}
	
	public static void flurryTrackingOfModiPageMenuSelected(String whichStr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("menu", whichStr);
	}
	
	public static void flurryTrackingOfModiPageRecommandationClicked (String pname) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", pname);
	}

	//***************************************

	@Override
	public void onSignal(Object signaler, Comparable<?> signal, Object[] params) {
		// Refreshes only what setup has already created. Suggestions are reloaded only while the
		// container is still empty.
		if (signal.equals("onResume")) {
			// Refresh news & suggestions.
			if (mNewsFeedAdapter != null) {
				this.loadNews();
			}

			if (mSuggestContainer != null && mSuggestContainer.getChildCount() == 0) {
				this.loadSuggestedApps();
			}
		}
	}
}
