/*
 * Lets the user swipe through photos one page at a time and returns the path of the photo on
 * screen to the caller. onCreate calls init, which reads two extras: a boolean that picks asset
 * photos or filesystem photos, and a directory. init then sizes the views from the screen
 * dimensions and adds one page per image file to the horizontal snap scroll view. Each page stores
 * its file path as its view tag. The delete and confirm listeners read that tag, and page changes
 * update the bubble indicator.
 */
package com.ralreria.colourvue.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.utils.FlurryTracking;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.widget.HorizontalSnapScrollView;
import com.ralreria.libs.widget.LabelledImageButton;
import com.ralreria.libs.widget.ScrollBubbleView;
import com.ralreria.math.NumberUtils;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A generic image chooser. Supports model photos from the assets and photos from a directory.
 */
public class PhotoPickerActivity extends Activity implements HorizontalSnapScrollView.OnPageChangeListener {
	/**
	 * Extra keys read in init. INPUT_DIRECTORY is read as an asset folder when IS_MODEL_PHOTOS is
	 * true and as a filesystem directory otherwise.
	 */
	public static final String INPUT_DIRECTORY = "input_directory", IS_MODEL_PHOTOS = "is_model_photos";
	public static final String SELECTED_FILE = "selected_file";

	private static final String TAG = PhotoPickerActivity.class.getSimpleName();

	// Lifecycle
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	// Init
	//
	private void init() {
		setContentView(R.layout.activity_photo_picker);

		Bundle intentData = getIntent().getExtras();
		// A missing boolean extra reads as false, so without IS_MODEL_PHOTOS the directory is
		// treated as a filesystem path.
		boolean isModel = intentData.getBoolean(IS_MODEL_PHOTOS);
		String dirStr = intentData.getString(INPUT_DIRECTORY);

		formatViews(isModel);
		loadPhotosToHSSV(dirStr, isModel);
	}

	/**
	 * Scale and position all views in the activity.
	 */
	private void formatViews(boolean isModel) {
		final int screenH = DeviceInfo.getScreenHeight(), screenW = DeviceInfo.getScreenWidth();
		final double ppc = DeviceInfo.ppc();
		int height;
		float textSize;
		int padding;

		// Header
		//
		height = (int)NumberUtils.clamp(0.10 * screenH, 1.5 * ppc, 0.75 * ppc);
		// Text is 40% of the header height, so a 120 px header gets 48 px text.
		textSize = 0.40f * height;

		// Title
		//
		TextView tv = (TextView)findViewById(R.id.mpa_tv_title);
		tv.getLayoutParams().height = height;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setTypeface(FontUtils.getRobotoThinTypeFace());

		// Close button
		//
		ImageButton close = (ImageButton)findViewById(R.id.mpa_btn_close);
		// The close button is a square as tall as the header, with 30% of that as padding on each
		// side, e.g. 36 px for a 120 px header.
		close.getLayoutParams().height = close.getLayoutParams().width = height;
		padding = (int)(0.30 * height);
		close.setPadding(padding, padding, padding, padding);
		ReloadableBitmapDrawable closeDr = new ReloadableBitmapDrawable("asset://Layout/closeBlack.png");
		closeDr.maxPixelCount = -1;
		closeDr.setHasState(true);
		// While pressed, the press paint tints the icon highlight blue. SRC_ATOP keeps the icon's
		// own alpha shape.
		closeDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_blue), PorterDuff.Mode.SRC_ATOP));
		close.setImageDrawable(closeDr);
		close.setOnClickListener(new CloseClickListener());

		// Horizontal snap scroll view
		//
		HorizontalSnapScrollView hssv = (HorizontalSnapScrollView)findViewById(R.id.mpa_hssv_scroll);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)hssv.getLayoutParams();
		// Each side margin is 10% of the screen width, so the pages span the middle 80%. On a 1080
		// px wide screen the margins are 108 px.
		padding = (int)(0.10 * screenW);
		lp.setMargins(padding, 0, padding, 0);

		// Scroll bubble view
		//
		final ScrollBubbleView sbv = (ScrollBubbleView)findViewById(R.id.mpa_sbv_page);
		// The bubble strip is 2.5% of the screen height, clamped between two multiples of pixels
		// per centimetre.
		sbv.getLayoutParams().height = (int)NumberUtils.clamp(0.025 * screenH, 0.6 * ppc, 0.3 * ppc);
		sbv.setBubbleColor(getResources().getColor(R.color.background_gray_dark),
				getResources().getColor(R.color.background_gray_light));

		// Bottom buttons
		//
		height = (int) (1.25 * height);
		final LinearLayout buttons = (LinearLayout)findViewById(R.id.mpa_container_buttons);
		buttons.getLayoutParams().height = height;
		LabelledImageButton btnDelete = (LabelledImageButton)findViewById(R.id.mpa_btn_delete);
		if (isModel) {
			// No deletion from asset directory
			buttons.removeView(btnDelete);
		}
		else {
			padding = (int)(height * 0.10); // Reset padding
			btnDelete.setPadding(padding, padding, padding, padding);
			btnDelete.setImage("asset://Layout/buttonDelete.png", Color.WHITE, getResources().getColor(R.color.highlight_blue));
			btnDelete.setImagePadding(padding, padding, padding, padding);
			btnDelete.setText(getString(R.string.model_picker_delete));
			btnDelete.setTextColors(getResources().getColor(R.color.text_black), getResources().getColor(R.color.highlight_blue));
			btnDelete.setOnClickListener(new DeleteClickListener());
		}
		LabelledImageButton btnConfirm = (LabelledImageButton)findViewById(R.id.mpa_btn_confirm);
		if (isModel) {
			// In model mode the delete branch is skipped, so padding still holds the scroll view
			// margin. It is recomputed here so the confirm button gets 10% of the bar height in
			// both modes.
			padding = (int)(height * 0.10); // Reset padding
		}
		btnConfirm.setPadding(padding, padding, padding, padding);
		btnConfirm.setImage("asset://Layout/buttonConfirmBlack.png", Color.WHITE, getResources().getColor(R.color.highlight_blue));
		btnConfirm.setImagePadding(padding, padding, padding, padding);
		btnConfirm.setText(getString(R.string.model_picker_confirm), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		btnConfirm.setTextColors(getResources().getColor(R.color.text_black), getResources().getColor(R.color.highlight_blue));
		btnConfirm.setOnClickListener(new ConfirmClickListener());
	}

	/**
	 * Populate the photo-preview "pages" in the activity.
	 */
	private void loadPhotosToHSSV(String directory, boolean isModel) {
		String[] imageFilepaths = null;

		if (isModel) {
			try {
				String[] allFilenames = AppKeys.getContext().getAssets().list(directory);
				ArrayList<String> tempArray = new ArrayList<String>();
				for (String filename : allFilenames) {
					if (FilePaths.isImageFile(filename)) {
						tempArray.add("asset://"+directory+"/"+filename);
					}
				}
				imageFilepaths = tempArray.toArray(new String[tempArray.size()]);
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(directory+" cannot be found in asset directory");
			}
		} else {
			File dir = new File(directory);
			if (dir.isDirectory()) {
				// listFiles returns null on an I/O error. Null and an empty result both end the
				// activity before any page is added. Page order follows listFiles, which does not
				// guarantee an order.
				File[] imageFiles = dir.listFiles(new FilePaths.ImageFilter());
				if (imageFiles == null || imageFiles.length == 0) {
					Log.e(TAG, "Could not find any image files. Exiting.");
					finish();
					return;
				}
				imageFilepaths = new String[imageFiles.length];
				for (int i=0; i < imageFiles.length; i++) {
					imageFilepaths[i] = imageFiles[i].getPath();
				}
			} else {
				Log.e(TAG, directory+" is not a directory. Exiting.");
				finish();
				return;
			}
		}

		HorizontalSnapScrollView hssv = (HorizontalSnapScrollView)findViewById(R.id.mpa_hssv_scroll);
		// The listener is registered before pages are added.
		hssv.setOnPageChangeListener(this);
		for (String filePath : imageFilepaths) {
			// Each page's drawable is limited to the thumbnail pixel budget from MemoryManager.
			hssv.addPage(getPhotoPage(filePath, MemoryManager.getPixelCountForPhotoThumb()));
		}
		ScrollBubbleView sbv = (ScrollBubbleView)findViewById(R.id.mpa_sbv_page);
		// The bubble count is set to the final page count before scrolling back to the first page.
		sbv.setNumberOfBubbles(hssv.getNumberOfPages());
		hssv.smoothScrollToBeginning();
	}

	/**
	 * Get a "page" of the HSSV from a file path.
	 */
	private FrameLayout getPhotoPage(String filePath, int maxPixelCount) {
		FrameLayout page = new FrameLayout(this);
		page.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// This tag is the only link from a page to its file. The delete and confirm listeners both
		// read it.
		page.setTag(filePath);

		ImageView image = new ImageView(this);
		image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// CENTER_CROP fills the whole page and crops whichever dimension overflows.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ReloadableBitmapDrawable rDrawable = new ReloadableBitmapDrawable(filePath);
		rDrawable.maxPixelCount = maxPixelCount;
		image.setImageDrawable(rDrawable);
		page.addView(image);

		return page;
	}

	// HorizontalSnapScrollView
	//
	@Override
	public void onPageChange(HorizontalSnapScrollView caller, int newPageIndex) {
		ScrollBubbleView sbv = (ScrollBubbleView)findViewById(R.id.mpa_sbv_page);
		// The bubble count is refreshed on every change because deleting a page shrinks the page
		// count.
		sbv.setNumberOfBubbles(caller.getNumberOfPages());
		sbv.setCurrentIndex(newPageIndex);
	}

	// Event handlers
	//
	class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Finishing without setResult returns RESULT_CANCELED to the caller.
			finish();
		}
	}

	class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HorizontalSnapScrollView hssv = (HorizontalSnapScrollView)findViewById(R.id.mpa_hssv_scroll);
			View curPage = hssv.getCurrentPage();
			// The page is detached first, and its tag is still readable afterwards.
			// deleteBaseNames receives the page's path, and the number of files it removed is
			// logged.
			hssv.removePage(curPage);
			Log.d(TAG, "Number of files deleted: "+FilePaths.deleteBaseNames(curPage.getTag().toString()));
			// When the last page is deleted there is nothing left to choose, so the activity
			// closes.
			if (hssv.getNumberOfPages() == 0) {
				Log.d(TAG, "No more images. Exiting.");
				finish();
			}
		}
	}

	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HorizontalSnapScrollView hssv = (HorizontalSnapScrollView)findViewById(R.id.mpa_hssv_scroll);
			View curPage = hssv.getCurrentPage();
			String filePath = curPage.getTag().toString();

			Intent result = new Intent();
			result.putExtra(SELECTED_FILE, filePath);
			// The result must be set before finish so the caller receives it.
			setResult(Activity.RESULT_OK, result);

			// Only asset (model) selections are reported to tracking, by base name.
			if(filePath!=null && filePath.startsWith("asset://")) {
				FlurryTracking.modelSelected(FilePaths.getBaseName(filePath));
			}
			finish();
		}
	}
}
