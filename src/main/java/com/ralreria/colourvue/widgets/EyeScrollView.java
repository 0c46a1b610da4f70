/*
 * Builds a two-level horizontal picker of eye images: a main strip of thumbnails, plus secondary
 * strips that open when certain main thumbnails are tapped. addOption inserts a main thumbnail
 * and, when option images are given, a secondary HorizontalScrollView inside mSecondaryContainer,
 * tagged with the id it returns. Tapping such a thumbnail slides a copy of its drawable toward the
 * first secondary option, fades the main strip out and then fades the secondary container in.
 * Picks go out through the Delegate. Custom images are files in a save directory, listed by
 * loadCustomContacts into a menu kept at index 1 of the main strip, and mCurState decides which
 * fades run and how a slide ends.
 */
package com.ralreria.colourvue.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralreria.colourvue.NewPhotoManager;
import com.ralreria.colourvue.R;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.utils.FontUtils;
import com.ralreria.libs.widget.LabelledImageButton;
import com.ralreria.utils.DeviceInfo;
import com.ralreria.utils.FilePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class EyeScrollView extends FrameLayout {

    static final String TAG = EyeScrollView.class.getSimpleName();
    /**
     * Slide time in milliseconds is MIN_SLIDE_DURATION plus EXTRA_SLIDE_DURATION scaled by the
     * thumbnail's travel relative to screen width; see SlideOptionClickListener.
     */
    static final int MIN_SLIDE_DURATION = 500;
    static final int EXTRA_SLIDE_DURATION = 700;
    /**
     * Duration in milliseconds of each of the four fades built in init.
     */
    static final int FADE_DURATION = 250;
    /**
     * Custom images live in this subdirectory of FilePaths.getDefaultSaveDirectory(), and
     * loadCustomContacts rebuilds their paths as SAVE_FILE_KEYWORD, an underscore, a number and
     * .png.
     */
    static final String SAVE_DIRECTORY = "custom_contacts";
    static final String SAVE_FILE_KEYWORD = "contact";

    /**
     * Position in mMainScrollContent kept for the custom menu; while that menu exists, addOption
     * moves insertions aimed at this position one place right.
     */
    static final int CUSTOM_MENU_INDEX = 1;
    static final String CUSTOM_MENU_NAME = "CUSTOM";

    /**
     * mCurState starts null, so the first goToState call with either value always runs its branch.
     */
    public enum State {
        MAIN,
        OPTION,
    }

    /**
     * Receives a picked image path with its overlay flag, a tap on a locked thumbnail, or notice
     * that a custom file was removed from disk.
     */
    public interface Delegate {
        void onEyeColorSelected(EyeScrollView caller, String bmpPath, boolean addOverlay);
        void onLockedEyeColorSelected(EyeScrollView caller);
        void onCustomEyeColorDeleted(EyeScrollView caller, String bmpPath);
    }

    HorizontalScrollView mMainScroll;
    LinearLayout mMainScrollContent;
    /**
     * Holds one HorizontalScrollView per option that has secondary images, each tagged with its
     * addOption id; SlideOptionClickListener hides children from index 1 on, leaving child 0 as it
     * is.
     */
    RelativeLayout mSecondaryContainer;
    LabelledImageButton mBackButton;
    /**
     * Non-clickable copy of a tapped thumbnail, animated from the main strip to the secondary
     * strip and cleared once the slide or the secondary fade-in ends.
     */
    ImageButton mSlideView;
    /**
     * Incremented on every addOption call and returned as that option's id; the same value tags
     * its secondary strip, which is how loadCustomContacts finds the custom strip to remove it.
     */
    int mAddCounter;
    /**
     * -1 while no custom menu is shown, otherwise the addOption id of that menu.
     */
    int mCustomContactMenuId;
    Delegate delegate;
    State mCurState;
    /**
     * Set when the first image of the custom strip is deleted, so the next goToState(MAIN)
     * rebuilds the menu and its main thumbnail shows the new lowest-numbered file.
     */
    boolean mReloadCustomOptions;

    AlphaAnimation mMainFadeIn;
    AlphaAnimation mMainFadeOut;
    AlphaAnimation mSecondaryFadeIn;
    AlphaAnimation mSecondaryFadeOut;

    public EyeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout, styles the back button, creates the slide image and builds the four
     * fades. Each fade-in makes its view visible as it starts, and each fade-out hides its view as
     * it ends, because an AlphaAnimation without fill would otherwise snap the view back to full
     * alpha.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.eye_scroll_view, this);
        mMainScroll = (HorizontalScrollView) findViewById(R.id.hsv_main);
        mMainScrollContent = (LinearLayout) findViewById(R.id.container_main);
        mSecondaryContainer = (RelativeLayout) findViewById(R.id.container_secondary);
        mBackButton = (LabelledImageButton) findViewById(R.id.btn_back);
        // The button is one thumbnail wide, with more image padding at the top to leave room for
        // the label, which is drawn with top gravity.
        mBackButton.getLayoutParams().width = LayoutSizes.eyeThumbSize;
        mBackButton.setImagePadding(LayoutSizes.eyeThumbPadding * 2,
                LayoutSizes.eyeThumbPadding * 4,
                LayoutSizes.eyeThumbPadding * 2,
                LayoutSizes.eyeThumbPadding);
        mBackButton.setImage("asset://Layout/buttonBackWhite.png",
                MemoryManager.getPixelCountForMediumIcon(),
                getResources().getColor(R.color.highlight_blue));
        mBackButton.setText(getResources().getString(R.string.menu_back), Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        mBackButton.setTextColors(getResources().getColor(R.color.text_white),
                getResources().getColor(R.color.highlight_blue));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to MAIN also rebuilds the custom menu if a deletion marked it.
                goToState(State.MAIN);
            }
        });

        // Added after the inflated layout, so it is drawn above both strips; it holds no image
        // until a slide tap sets one.
        mSlideView = new ImageButton(getContext());
        mSlideView.setLayoutParams(new LayoutParams(LayoutSizes.eyeThumbSize, LayoutSizes.eyeThumbSize));
        mSlideView.setPadding(LayoutSizes.eyeThumbPadding, LayoutSizes.eyeThumbPadding,
                LayoutSizes.eyeThumbPadding, LayoutSizes.eyeThumbPadding);
        mSlideView.setBackgroundColor(Color.TRANSPARENT);
        mSlideView.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        // Not clickable, so the copy does not act as a button while it sits over the strips.
        mSlideView.setClickable(false);
        mSlideView.setVisibility(View.VISIBLE);
        addView(mSlideView);
        mAddCounter = 0;
        mCustomContactMenuId = -1;
        mReloadCustomOptions = false;

        mMainFadeIn = new AlphaAnimation(0.f, 1.f);
        mMainFadeIn.setDuration(FADE_DURATION);
        mMainFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMainScroll.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mMainFadeOut = new AlphaAnimation(1.f, 0.f);
        mMainFadeOut.setDuration(FADE_DURATION);
        mMainFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mMainScroll.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSecondaryFadeIn = new AlphaAnimation(0.f, 1.f);
        mSecondaryFadeIn.setDuration(FADE_DURATION);
        mSecondaryFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mSecondaryContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The slide copy is cleared only when the secondary strip is fully shown, so it
                // covers the first option until the strip appears.
                mSlideView.setVisibility(View.GONE);
                mSlideView.setImageDrawable(null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSecondaryFadeOut = new AlphaAnimation(1.f, 0.f);
        mSecondaryFadeOut.setDuration(FADE_DURATION);
        mSecondaryFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mSecondaryContainer.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setDelegate(Delegate del) {
        this.delegate = del;
    }

    /**
     * Appends at the end of the main strip and returns the same id as the positional form.
     */
    public int addOption (String mainLabel, String mainImgPath,
                          boolean vipOnly, boolean isDeletable, boolean addOverlay,
                          EyeImageButton.OnClickListener mainOptionListener,
                          View.OnClickListener deleteListener,
                          String[] optionLabels, String[] optionImages) {
        return addOption(mMainScrollContent.getChildCount(), mainLabel, mainImgPath,
                vipOnly, isDeletable, addOverlay, mainOptionListener, deleteListener,
                optionLabels, optionImages);
    }

    /**
     * Returns the new mAddCounter value as this option's id. vipOnly and isDeletable apply only to
     * the secondary thumbnails, and deleteListener is attached only when isDeletable is set.
     */
    public int addOption (int position, String mainLabel, String mainImgPath,
                          boolean vipOnly, boolean isDeletable, boolean addOverlay,
                          EyeImageButton.OnClickListener mainOptionListener,
                          View.OnClickListener deleteListener,
                          String[] optionLabels, String[] optionImages) {
        mAddCounter ++;

        // Keeps the custom menu at CUSTOM_MENU_INDEX: with the menu shown, a request for position
        // 1 inserts at 2.
        if (mCustomContactMenuId >= 0 && position == CUSTOM_MENU_INDEX) {
            position ++;
        }

        HorizontalScrollView hsv = null;
        EyeImageButton firstOption = null;
        if (optionImages != null && optionImages.length != 0) {
            // First setup the container for the scroll button options
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Places the strip to the right of the back button inside the relative container.
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.btn_back);

            hsv = new HorizontalScrollView(getContext());
            hsv.setLayoutParams(rlp);
            // This tag is the id later matched in loadCustomContacts.
            hsv.setTag(mAddCounter);
            LinearLayout scrollContent = new LinearLayout(getContext());
            scrollContent.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            int numOptions = optionImages.length;
            boolean hasLabels = (optionLabels != null);
            // Labels are optional, but when given there must be exactly one per image; a mismatch
            // throws before any option view is built.
            if (hasLabels && optionLabels.length != numOptions) {
                throw new RuntimeException("Number of labels "+optionLabels.length+" should equal "+numOptions);
            }

            // Now setup all the options here
            EyeImageButton click;
            TextView clickLbl;
            LinearLayout clickContainer;
            for (int i=0; i<numOptions; i++) {
                // Each secondary thumbnail gets a MainOptionClickListener, so a tap reports that
                // thumbnail's own path and overlay flag, or a locked tap when vipOnly added a
                // lock.
                click = getEyeButton(optionImages[i],
                        LayoutSizes.eyeThumbSize, LayoutSizes.eyeThumbSize, LayoutSizes.eyeThumbPadding,
                        vipOnly, isDeletable, addOverlay,
                        new MainOptionClickListener(mainLabel),
                        deleteListener);
                if (i == 0) firstOption = click;
                clickContainer = new LinearLayout(getContext());
                // Labelled options are wrapped in a vertical container with the label above the
                // thumbnail; unlabelled ones go straight into the strip, which is the parent
                // layout the custom delete listener expects.
                if (hasLabels) {
                    Log.e("Label", optionLabels[i]);
                    clickContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT));
                    clickContainer.setOrientation(LinearLayout.VERTICAL);
                    clickLbl = getTextLabel(optionLabels[i],
                            LayoutSizes.eyeThumbSize,
                            LayoutSizes.eyeLabelHeight, 0);
                    clickContainer.addView(clickLbl);
                    clickContainer.addView(click);
                    scrollContent.addView(clickContainer);
                } else {
                    Log.e("imagepath", optionImages[i]);
                    scrollContent.addView(click);
                }
            }

            hsv.addView(scrollContent);
            ReloadableBitmapDrawable.makeScrollReloadable(scrollContent, true);
            mSecondaryContainer.addView(hsv);
            hsv.setVisibility(View.VISIBLE);
        }

        // The main thumbnail never gets a lock or delete button. Its listener is the caller's if
        // given; otherwise it slides into hsv when a secondary strip was built, and otherwise it
        // reports its own image directly.
        EyeImageButton option = getEyeButton(mainImgPath,
                LayoutSizes.eyeThumbSize, LayoutSizes.eyeThumbSize, LayoutSizes.eyeThumbPadding,
                false, false, addOverlay,
                mainOptionListener != null ? mainOptionListener : hsv != null
                        ? new SlideOptionClickListener(hsv, firstOption, mainLabel) : new MainOptionClickListener(mainLabel),
                null);
        // A non-empty label wraps the thumbnail with its label above it; either way the view goes
        // in at the adjusted position.
        if (mainLabel != null && mainLabel.length() != 0)  {
            LinearLayout mainOptionContainer = new LinearLayout(getContext());
            mainOptionContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
            mainOptionContainer.setOrientation(LinearLayout.VERTICAL);
            TextView mainOptionTxt = getTextLabel(mainLabel,
                    LayoutSizes.eyeThumbSize,
                    LayoutSizes.eyeLabelHeight, 0);
            mainOptionContainer.addView(mainOptionTxt);
            mainOptionContainer.addView(option);
            mMainScrollContent.addView(mainOptionContainer, position);
        } else {
            mMainScrollContent.addView(option, position);
        }
        ReloadableBitmapDrawable.makeScrollReloadable(mMainScrollContent, true);

        return mAddCounter;
    }

    public boolean deleteCustomContact(String bmpPath) {
        boolean deleteSuccess = false;
        if (bmpPath != null && bmpPath.length() != 0) {
            if (!bmpPath.startsWith("asset://")) {
                if (bmpPath.startsWith("file://")) {
                    bmpPath = bmpPath.substring("file://".length());
                }
                File f = new File(bmpPath);
                if (f.exists() && f.isFile()) {
                    deleteSuccess = f.delete();
                }
            }
        }
        return deleteSuccess;
    }

    /**
     * Rebuilds the custom menu from disk. It first removes any existing menu, both the main entry
     * at CUSTOM_MENU_INDEX and the secondary strip tagged with mCustomContactMenuId. It then
     * parses the number after the last underscore of each file name, sorts the numbers and adds
     * the menu back at CUSTOM_MENU_INDEX. With no files it returns, leaving no menu and the id at
     * -1.
     */
    public void loadCustomContacts() {
        mReloadCustomOptions = false;
        if (mCustomContactMenuId >= 0) {
            mMainScrollContent.removeViewAt(CUSTOM_MENU_INDEX);
            View sv;
            int numChildren = mSecondaryContainer.getChildCount();
            Object obj;
            for (int i=0; i<numChildren; i++) {
                sv = mSecondaryContainer.getChildAt(i);
                obj = sv.getTag();
                if (obj != null) {
                    // Tags are the Integer ids set in addOption, compared here through their
                    // string form. The loop stops at the first match, so removing a child does not
                    // shift any later read.
                    if (mCustomContactMenuId == Integer.parseInt(obj.toString())) {
                        mSecondaryContainer.removeViewAt(i);
                        break;
                    }
                }
            }
        }
        // Reset before addOption runs, so its position shift is skipped and the new menu lands at
        // CUSTOM_MENU_INDEX itself.
        mCustomContactMenuId = -1;

        // First setup all the options
        File saveDir = new File(FilePaths.getDefaultSaveDirectory(), SAVE_DIRECTORY);
        if (!saveDir.exists()) {
            // Creates the directory on first use, so listFiles below returns an empty array rather
            // than null.
            saveDir.mkdir();
        }
        File[] list = saveDir.listFiles();
        if (list == null || list.length == 0) {
            return;
        }
        String path;
        String filePath;
        String str;
        int start;
        int end;
        ArrayList<Integer> numberListArray = new ArrayList<>();
        int len = list.length;
        for (int i=0; i<len; i++) {
            filePath = list[i].getName();
            path = FilePaths.removeExtension(filePath);
            // For contact_12.png, path is contact_12 and str is 12. Names without an underscore,
            // or ending in one, add nothing; any other suffix must parse as an int, or parseInt
            // throws.
            start = path.lastIndexOf("_");
            end = path.length();
            if (start >= 0 && end >= 0) {
                str = path.substring(start + 1, end);
                if (str != null && str.length() > 0) {
                    numberListArray.add(Integer.parseInt(str));
                }
            }
        }

        int numItems = numberListArray.size();
        int[] numberArray = new int[numItems];
        for (int i=0; i< numItems; i++) {
            numberArray[i] = numberListArray.get(i).intValue();
        }
        Log.d(TAG, "num items "+numItems);
        // A numeric sort puts 2 before 10, and the order from listFiles is not specified.
        Arrays.sort(numberArray);
        String[] customOptions = new String[numItems];
        for (int i=0; i<numItems; i++) {
            customOptions[i] = "file://"+saveDir.getAbsolutePath()+ "/"+ SAVE_FILE_KEYWORD
                    +"_"+numberArray[i]+".png";
            Log.d(TAG, customOptions[i]);
        }

        // The menu is unlocked, deletable, with overlay and no labels. With no main listener, its
        // main thumbnail, the lowest-numbered file, slides into a strip of all customOptions.
        mCustomContactMenuId = addOption(CUSTOM_MENU_INDEX,
                CUSTOM_MENU_NAME,
                customOptions[0],
                false, true, true,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("EyeClickC09178", "EyeClickC09178");
                        // The delete listener receives the delete view. Its parent is the
                        // EyeImageButton, and that button's parent is the strip's LinearLayout,
                        // because custom options have no labels.
                        EyeImageButton btn = (EyeImageButton) v.getParent();
                        LinearLayout linearContainer = (LinearLayout) btn.getParent();

                        // The tag was set in getEyeButton and holds the image path.
                        EyeBitmapView.EyeBitmapInfo info = (EyeBitmapView.EyeBitmapInfo) btn.getTag();
                        if (info != null) {
                            boolean delSuccess = deleteCustomContact(info.bmpPath);
                            if (delSuccess) {
                                // Deleted the top most contact
                                // Mark state as dirty so that list will be
                                // reloaded when user presses back button
                                if (linearContainer.indexOfChild(btn) == 0) {
                                    mReloadCustomOptions = true;
                                }
                                linearContainer.removeView(btn);
                                if (delegate != null) {
                                    delegate.onCustomEyeColorDeleted(EyeScrollView.this,
                                            info.bmpPath);
                                }
                            }
                            // An empty strip returns to MAIN. The last entry removed is always at
                            // index 0, so the reload flag is set and goToState rebuilds the menu,
                            // which finds no files and leaves none.
                            if (linearContainer.getChildCount() == 0) {
                                goToState(State.MAIN);
                            }
                        }
                    }
                },
                null,
                customOptions);
    }

    /**
     * Removes only the main-strip view at index; secondary strips and mCustomContactMenuId are
     * left as they are.
     */
    public void removeOptionAt(int index) {
        mMainScrollContent.removeViewAt(index);
    }

    public String saveCustomContacts(Bitmap bmp) {
        File saveDir = new File(FilePaths.getDefaultSaveDirectory(), SAVE_DIRECTORY);
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        String filename = FilePaths.getNextAvailableFilename(saveDir, SAVE_FILE_KEYWORD);
        filename += ".png";
        File contactFile = new File(saveDir, filename);
        String str;
        if (NewPhotoManager.saveBitmap(bmp, contactFile)) {
            str = contactFile.getAbsolutePath();
        } else {
            str = null;
            contactFile.delete();
        }
        return str;
    }

    /**
     * Does nothing when state is already current. MAIN reloads the custom menu if marked, then
     * fades the main strip in and the secondary container out. OPTION starts no animation of its
     * own, because SlideOptionClickListener runs the fades and its end handler reads mCurState.
     */
    public void goToState(State state) {
        if (mCurState != state) {
            switch (state) {
                case MAIN:
                    if (mReloadCustomOptions) {
                        loadCustomContacts();
                        mReloadCustomOptions = false;
                    }
                    mMainScroll.startAnimation(mMainFadeIn);
                    mSecondaryContainer.startAnimation(mSecondaryFadeOut);
                    break;
                case OPTION:
                    break;
            }
            mCurState = state;
        }
    }

    /**
     * Returns true when it handled back by leaving OPTION, so the caller can skip its default
     * handling.
     */
    public boolean onBackPressed() {
        boolean backHandled = false;
        if (mCurState == State.OPTION) {
            backHandled = true;
            goToState(State.MAIN);
        }
        return backHandled;
    }

    /**
     * Builds a thumbnail of the given size whose drawable loads from imgFilePath, is capped at the
     * large-icon pixel count and is tinted highlight gray when pressed. The tag stores the path
     * and overlay flag, which the click and delete listeners read back.
     */
    private EyeImageButton getEyeButton(String imgFilePath, int width, int height, int padding,
                                        boolean addLock, boolean addDelete, boolean addOverlay,
                                        EyeImageButton.OnClickListener clickListener,
                                        View.OnClickListener deleteListener) {
        EyeImageButton btn = new EyeImageButton(getContext());
        LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        btn.setLayoutParams(params);
        btn.setPadding(padding, padding, padding, padding);
        ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(imgFilePath);
        dr.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
        dr.setHasState(true);
        dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.highlight_gray),
                PorterDuff.Mode.SRC_ATOP));
        btn.setImage(dr, addOverlay, clickListener);
        btn.setTag(new EyeBitmapView.EyeBitmapInfo(imgFilePath, null, addOverlay));

        if (addDelete) {
            btn.addDelete(deleteListener);
        }
        if (addLock) {
            btn.addLock();
        }

        return btn;
    }

    /**
     * Text size is half the label height in pixels, so a 40 px label gets 20 px text.
     */
    private TextView getTextLabel(String txt, int width, int height, int padding) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LayoutParams(width, height));
        tv.setPadding(padding, padding, padding, padding);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(getResources().getColor(R.color.text_white));
        tv.setTypeface(FontUtils.getRobotoBlackTypeFace());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, height*0.5f);
        tv.setText(txt);

        return tv;
    }

    /**
     * Reports the tapped button's own image, with nothing sent while no delegate is set. A locked
     * tap goes to onLockedEyeColorSelected; any other tap sends the path and overlay flag from the
     * tag set in getEyeButton.
     */
    class MainOptionClickListener implements EyeImageButton.OnClickListener {
        String mainLabel;
        MainOptionClickListener(String lbl) {
            mainLabel = lbl;
        }

        @Override
        public void onClick(EyeImageButton caller, View viewClicked, boolean locked) {
            Log.e("EyeClickC17776", "EyeClickC17776");
            if (delegate != null) {
                if (locked) {
                    delegate.onLockedEyeColorSelected(EyeScrollView.this);
                } else {
                    EyeBitmapView.EyeBitmapInfo info = (EyeBitmapView.EyeBitmapInfo) caller.getTag();
                    delegate.onEyeColorSelected(EyeScrollView.this, info.bmpPath, info.addOverlay);
                }
            }
        }
    };

    /**
     * Opens the secondary strip hsv for one main thumbnail by hiding the other secondary children
     * from index 1 on, then showing and rewinding hsv. It then slides a copy of the tapped
     * drawable from the thumbnail's place to firstOption's place.
     */
    class SlideOptionClickListener implements EyeImageButton.OnClickListener {
        final HorizontalScrollView hsv;
        final EyeImageButton firstOption;
        final String mainLabel;

        SlideOptionClickListener(HorizontalScrollView secondaryView, EyeImageButton first, String label) {
            hsv = secondaryView;
            firstOption = first;
            mainLabel = label;
        }

        @Override
        public void onClick(EyeImageButton caller, View viewClicked, boolean locked) {
            Log.e("EyeClickC17787", "EyeClickC17787");
            ImageButton btn = (ImageButton) viewClicked;
            EyeImageButton option = caller;
            int numScrollViews = mSecondaryContainer.getChildCount();
            for (int i=1; i<numScrollViews; i++) {
                mSecondaryContainer.getChildAt(i).setVisibility(View.GONE);
            }
            hsv.setVisibility(View.VISIBLE);
            hsv.scrollTo(0, 0);

            // Copies each layer into a new drawable for the slide view. viewClicked must hold a
            // LayerDrawable whose layers are all ReloadableBitmapDrawable, or the casts throw.
            LayerDrawable ld = (LayerDrawable) btn.getDrawable();
            int numLayers = ld.getNumberOfLayers();
            Drawable[] dr = new Drawable[numLayers];
            for (int i=0; i<numLayers; i++) {
                dr[i] = new ReloadableBitmapDrawable((ReloadableBitmapDrawable)ld.getDrawable(i));
            }
            mSlideView.setImageDrawable(new LayerDrawable(dr));

            ViewGroup parent = (ViewGroup) option.getParent();
            // Start points are the thumbnail's offset within its parent plus that parent's offset,
            // minus the main strip's scroll. The parent is the label container for labelled
            // options and mMainScrollContent otherwise.
            float startX = option.getLeft() + parent.getLeft() - mMainScroll.getScrollX();
            float startY = option.getTop() + parent.getTop() - mMainScroll.getScrollY();
            // The end point is firstOption's offset plus hsv's own offset; hsv has just been
            // scrolled to 0.
            float endX = firstOption.getLeft() + hsv.getLeft();
            float endY = firstOption.getTop() + hsv.getTop();
            float xDelta = Math.abs(startX-endX);
            float yDelta = Math.abs(startY-endY);
            float maxDelta = Math.max(xDelta, yDelta);
            float screenWidth = DeviceInfo.getScreenWidth();

            // A travel of 540 px on a 1080 px screen gives 700 * 0.5 = 350, plus 500, for 850 ms;
            // the minimum is 500 ms.
            long slideDuration = (int) (EXTRA_SLIDE_DURATION * (maxDelta/screenWidth)) +
                    MIN_SLIDE_DURATION;
            TranslateAnimation ta = new TranslateAnimation(
                    startX,
                    endX,
                    startY,
                    endY);
            ta.setInterpolator(new AnticipateOvershootInterpolator());
            ta.setDuration(slideDuration);
            // fillAfter keeps the copy at the end point until the secondary fade-in end handler
            // hides it.
            ta.setFillAfter(true);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSlideView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If state left OPTION during the slide, for example through back, the copy is
                    // cleared and the strip is not faded in.
                    if (mCurState == State.OPTION) {
                        mSecondaryContainer.startAnimation(mSecondaryFadeIn);
                    } else {
                        mSlideView.setVisibility(View.GONE);
                        mSlideView.setImageDrawable(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // State is set before the animations start, so the end handler sees OPTION unless the
            // user leaves first.
            goToState(State.OPTION);
            mSlideView.startAnimation(ta);
            mMainScroll.startAnimation(mMainFadeOut);
        }
    };

    /**
     * Reports the fixed path with no overlay, whatever button was tapped and whatever its flag. A
     * delegate must be set before any tap reaches it.
     */
    public class ClickListener implements EyeImageButton.OnClickListener {
        String path;
        public ClickListener(String path) {
            this.path = path;
        }

        @Override
        public void onClick(EyeImageButton btn, View imgBtn, boolean isVip) {
            delegate.onEyeColorSelected(EyeScrollView.this, path, false);
        }
    };
}
