/*
 * Runs the single screen of an eye-colour editor: a photo is chosen, face points are found or
 * loaded, the user adjusts it, applies eye styles from a scrolling list and then saves or shares
 * the result. `onCreate` performs native and request-code setup, then `init` builds every view,
 * wires this activity in as the delegate of each widget, and either loads saved progress or starts
 * a default model. `mCurrentModel` is the shared model that the eye view, adjust view and face
 * detector all read. The screen switches between two menu states with `goToState`. User progress
 * and any in-flight photo request are written to the instance state and to a files-dir folder, so
 * a recreated activity can restore them.
 */
package com.ralreria.colourvue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralreria.colourvue.data.ModelData;
import com.ralreria.colourvue.utils.DialogOptions;
import com.ralreria.colourvue.utils.LayoutSizes;
import com.ralreria.colourvue.utils.MemoryManager;
import com.ralreria.colourvue.widgets.EyeBitmapView;
import com.ralreria.colourvue.widgets.EyeImageButton;
import com.ralreria.colourvue.widgets.EyeScrollView;
import com.ralreria.colourvue.widgets.EyeView;
import com.ralreria.colourvue.widgets.FaceDetectView;
import com.ralreria.colourvue.widgets.LoadingLayout;
import com.ralreria.colourvue.widgets.adjustview.AdjustView;
import com.ralreria.colourvue.widgets.studio.EyeDesignStudio;
import com.ralreria.libs.RequestCodes;
import com.ralreria.libs.data.PListParser;
import com.ralreria.libs.drawable.ReloadableBitmapDrawable;
import com.ralreria.libs.modipage.ModiPage;
import com.ralreria.libs.modipage.ModiPageConfig;
import com.ralreria.libs.modipage.SmartDrawerLayout;
import com.ralreria.libs.nativelink.JNIHelper;
import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.social.ImageSharer;
import com.ralreria.libs.utils.AppRater;
import com.ralreria.libs.widget.LabelledImageButton;
import com.ralreria.libs.widget.PremiumPopup;
import com.ralreria.libs.widget.logoview.IOLogoView;
import com.ralreria.utils.AppKeys;
import com.ralreria.utils.DialogUtils;
import com.ralreria.utils.Flurry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;

public class MainActivity
    extends SignalActivity
    implements AdjustView.Delegate,
               ImageSharer.Delegate,
               EyeDesignStudio.Delegate,
               EyeScrollView.Delegate,
               EyeView.Delegate,
               FaceDetectView.Delegate,
               ModiPage.Delegate,
               NewPhotoManager.Delegate
{
    // constants

    private static final String TAG = "MainActivity";

    /**
     * Bundle key recording which component was waiting for a photo when the state was saved; the
     * `GETTING_PHOTO_*` codes below are its values.
     */
    static final String INSTANCE_STATE_GETTING_PHOTO = "getting_photo";
    static final int GETTING_PHOTO_NONE = -1,
                     GETTING_PHOTO_NEW = 0,
                     GETTING_PHOTO_STUDIO = 1;



    /**
     * MAIN shows the edit menu and style list; FINALIZE shows the save/share menu and the
     * thumbnails of the chosen eyes.
     */
    enum State { MAIN, FINALIZE }

    /**
     * Restored from the saved bundle and read once in `init` to decide how a cached activity
     * result is replayed.
     */
    int mGettingPhotoState = GETTING_PHOTO_NONE;
    /**
     * True when the previous instance saved progress; `loadProgress` clears it, so a later
     * `tryLoadingProgress` starts the default model instead.
     */
    boolean mLoadProgress;
    /**
     * Stays false until every view is set up, so that `onActivityResult` caches a result rather
     * than passing it to views that do not yet exist.
     */
    boolean mActivityReady = false;



    // utils

    ModelData                  mCurrentModel;
    Flurry                     mFlurry;
    ImageSharer                mImageSharer;
    JNIHelper                  mJNIHelper;
    PremiumPopup               mPremiumPopup;
    NewPhotoManager            mNewPhotoManager;
    ArrayList<String>          mChartBoostLocations;
    AppRater                   mAppRater;



    // UI

    IOLogoView                 mLogoView;
    LoadingLayout              mLoadingView;
    SmartDrawerLayout          mModiPageDrawer;
    EyeView                    mEyeView;
    LinearLayout               mMainMenuContainer;
    LinearLayout               mFinalizeMenuContainer;
    LinearLayout               mEyeSelectedContainer;
    AdjustView                 mAdjustView;
    EyeDesignStudio            mEyeDesignStudio;
    EyeScrollView              mEyeScrollView;
    FrameLayout                mAdmobContainerMain;
    FrameLayout                mAdmobContainerFinalize;
    FaceDetectView             mFaceDetectView;
    State                      mCurState;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only the two saved values are restored here; everything else is rebuilt by `init`.
        super.onCreate(savedInstanceState);

        mActivityReady = false;

        // A recreated screen restores the saved progress and which part was getting a photo.
        if( savedInstanceState != null )
        {
            mLoadProgress = savedInstanceState.getBoolean( INSTANCE_STATE_PROGRESS_SAVED, false );
            mGettingPhotoState = savedInstanceState.getInt( INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NONE );
        }

        // The native helper and request codes are registered before any views are created.
        doBeforeLogoScreen();

        // A blank model exists from the start, so the null checks in `saveProgress` and
        // `onBadPhotoSelected` pass even before a photo has been loaded.
        mCurrentModel = new ModelData();

        init();
    }



    /**
     * Builds the whole UI and then decides how to start. The setup calls must finish before
     * `mActivityReady` is set, because later steps such as `goToState` use the menu containers,
     * the eye view and the photo manager.
     */
    void init()
    {
        // Sizes are computed before any setup reads `LayoutSizes` fields for heights, padding and
        // zoom ranges.
        LayoutSizes.calculateSizes();

        setContentView( R.layout.activity_main );

        // Must come before `goToState` runs, which happens through `tryLoadingProgress`, because
        // both ad containers are toggled there.
        setupAdmob();

        mImageSharer = new ImageSharer( getAppName(), this, this );

        setupPremiumButton();
        setupPremiumPopup();
        setupAdjustView();
        setupFaceDetectView();
        setupNewPhotoManager();
        setupEyeView();
        setupEyeDesignStudio();
        setupLoadingView();
        setupModiPage();
        setupMainMenu();
        setupFinalizeMenu();
        setupEyeScrollView();
        setupEyeSelectedContainer();

        // From here on, `onActivityResult` forwards to the superclass instead of caching.
        mActivityReady = true;

        onActivityReady();

        // A cancelled or failed result that was cached is ignored, and normal progress loading
        // runs instead.
        if( mActivityResultBackup != null && mActivityResultBackup.resultCode == RESULT_OK )
        {
            Log.d( TAG, "Found cached onActivityResult" );

            // A new photo replaces whatever was being edited, so saved progress is not loaded
            // first in this case.
            if( mGettingPhotoState == GETTING_PHOTO_NEW )
            {
                Log.d( TAG, "Re-run onActivityResult for new photo" );
                this.onActivityResult( mActivityResultBackup.requestCode, mActivityResultBackup.resultCode, mActivityResultBackup.data );
            }
            else
            {
                // For the studio case, or any other case, the old edit is restored before anything
                // else; the studio then receives its photo on top of it.
                tryLoadingProgress();

                if( mGettingPhotoState == GETTING_PHOTO_STUDIO )
                {
                    Log.d( TAG, "Re-run onActivityResult for eye design studio" );
                    // The studio is shown before the result is replayed so that it is visible to
                    // take the photo.
                    mEyeDesignStudio.show();
                    this.onActivityResult( mActivityResultBackup.requestCode, mActivityResultBackup.resultCode, mActivityResultBackup.data );
                }
            }
        }
        else
        {
            tryLoadingProgress();
        }

        // Cleared so a result is replayed at most once, even though `init` can run again.
        mActivityResultBackup = null;
    }



    /**
     * Lets the user choose which eyes are edited; the tapped index maps directly to an enum
     * constant.
     */
    void askMode()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( R.string.dialog_mode_title );
        // The items follow EyeBitmapView.Mode's order: BOTH, LEFT, RIGHT.
        alert.setItems( new CharSequence[] { getString( R.string.dialog_mode_both ), getString( R.string.dialog_mode_left ),
                getString( R.string.dialog_mode_right ) }, ( dialog, which ) -> mEyeView.setMode( EyeBitmapView.Mode.values()[which] ) );

        alert.show();
    }



    /**
     * The answer only sets a flag on the current model; `onAdjustmentComplete` later reads it to
     * decide whether the photo and points get stored.
     */
    void askSaveNewModel()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );

        alert.setTitle( R.string.dialog_savephoto_title )
             .setMessage( R.string.dialog_savephoto_message )
             .setPositiveButton
            (
                R.string.yes,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        mCurrentModel.setSaveData( true );
                    }
                }
             )
            .setNegativeButton
            (
                R.string.no,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        mCurrentModel.setSaveData( false );
                    }
                }
            )
            .show();
    }



    /**
     * The item list depends on the store build, so the click handler compares strings instead of
     * fixed indexes.
     */
    void askShare()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( this );

        ArrayList<String> arrayBuilder = new ArrayList<>();
        // The first share option is left out for one store build, which shifts the positions of
        // the remaining items.
        if( AppKeys.getShared().appStore != AppKeys.AppStore.Samsung )
            arrayBuilder.add( DialogOptions.facebook() );
        arrayBuilder.add( DialogOptions.email() );
        arrayBuilder.add( DialogOptions.other() );
        arrayBuilder.add( DialogOptions.cancel() );
        // `items` is final so the listener reads the exact array that was shown.
        final String[] items = arrayBuilder.toArray( new String[arrayBuilder.size()] );

        alert.setTitle( R.string.dialog_share_title )
             .setItems
             (
                items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        String whichStr = items[ which ];

                        // Cancel matches no branch, so picking it only closes the dialog.
                        if( whichStr.equals( DialogOptions.facebook() ) )
                        {
                            mImageSharer.facebookAlternative();
                        }

                        else if( whichStr.equals( DialogOptions.email() ) )
                        {
                            // The email body is HTML; see `getEmailBody`.
                            mImageSharer.email(getAppName(), getEmailBody());
                        }

                        else if( whichStr.equals( DialogOptions.other() ) )
                        {
                            mImageSharer.share();
                        }
                    }
                }
             )
            .show();
    }



    /**
     * Turns the before/after view off and clears both compare buttons. Child 5 of the main menu
     * and child 3 of the finalize menu are the compare buttons, given the add order in
     * `setupMainMenu` and `setupFinalizeMenu`; reordering those menus breaks this.
     */
    void disableCompare()
    {
        mEyeView.setShowBefore( false );
        mMainMenuContainer.getChildAt( 5 ).setSelected( false );
        mFinalizeMenuContainer.getChildAt( 3 ).setSelected( false );
    }



    /**
     * Work that does not depend on the view hierarchy, run before the model and UI exist.
     */
    void doBeforeLogoScreen()
    {
        mJNIHelper = JNIHelper.init( this );
        RequestCodes.registerWith( this );
        MemoryManager.loadMemoryMultiplier();
        setupChartBoost();
        mAppRater = new AppRater(this);
    }



    /**
     * Switches the visible menus. Compare is always switched off first, so neither state opens in
     * before/after mode.
     */
    void goToState( State state )
    {
        disableCompare();

        switch( state )
        {
            case MAIN:
                mMainMenuContainer.setVisibility( View.VISIBLE );
                mEyeScrollView.setVisibility( View.VISIBLE );
                mFinalizeMenuContainer.setVisibility( View.GONE );
                mEyeSelectedContainer.setVisibility( View.GONE );
                // The ad containers are only created when not premium, so they are only touched
                // under the same check.
                if( ! isPremium() )
                {
                    mAdmobContainerMain.setVisibility( View.VISIBLE );
                    mAdmobContainerFinalize.setVisibility( View.GONE );
                }
                mEyeView.goToState( EyeView.State.EDIT );
                // Leaving FINALIZE resets the sharer's save record and the save button's selected
                // flag, so the next finalize can save again.
                mImageSharer.resetSaves();
                mFinalizeMenuContainer.getChildAt( 1 ).setSelected( false ); // save button
                // Removes the thumbnails that the finalize button added, so they do not pile up on
                // the next finalize.
                mEyeSelectedContainer.removeAllViews();
                break;

            case FINALIZE:
                mMainMenuContainer.setVisibility( View.GONE );
                mEyeScrollView.setVisibility( View.GONE );
                mFinalizeMenuContainer.setVisibility( View.VISIBLE );
                mEyeSelectedContainer.setVisibility( View.VISIBLE );
                if( ! isPremium() )
                {
                    mAdmobContainerMain.setVisibility( View.GONE );
                    mAdmobContainerFinalize.setVisibility( View.VISIBLE );
                }
                // The selected-eye thumbnails are added by the finalize button after this call,
                // not here.
                mEyeView.goToState( EyeView.State.FINALIZE );
                break;

        }
        // Recorded last; `onBackPressed` reads it to decide whether back returns to MAIN.
        mCurState = state;
    }



    // Activity functions

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Consumes the menu key press whenever the drawer exists, so the matching `onKeyUp` can
        // open it.
        return ( keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null ) || super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Opens the drawer on release instead of passing the menu key on.
        if ( keyCode == KeyEvent.KEYCODE_MENU && mModiPageDrawer != null )
        {
            mModiPageDrawer.openDrawer();
            return true;
        }
        else
        {
            return super.onKeyUp( keyCode, event );
        }
    }



    public String getAppName()
    {
        return getString( R.string.app_name );
    }



    /**
     * Builds an HTML email body: the string resource followed by a link labelled with the app name
     * that points to the app's details page.
     */
    String getEmailBody()
    {
        return getString( R.string.email_body )
               + "<br /><a href=\"" + AppKeys.getAppDetailsWebsite() + "\">"
               + getAppName() + "</a><br />";
    }



    /**
     * Makes one menu button. Width 0 with weight 1 makes the buttons share the row by weight; for
     * example, with six buttons and New Photo at 1.25, that button gets 1.25/6.25 = 20% and each
     * of the others gets 16%.
     */
    LabelledImageButton getMenuButton
    (
        String imagePath,
        String label,
        int pad,
        View.OnClickListener clickListener
    )
    {
        // Create the button
        LabelledImageButton button = new LabelledImageButton( this );
        button.setLayoutParams( new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f ) );
        // The same highlight colour is passed for both of the button's alternate states.
        button.setImage
        (
            imagePath,
            MemoryManager.getPixelCountForMediumIcon(),
            getResources().getColor( R.color.highlight_blue ),
            getResources().getColor( R.color.highlight_blue )
        );
        button.setImagePadding( pad, pad, pad, pad );
        button.setText( label, Gravity.CENTER_HORIZONTAL|Gravity.TOP );
        button.setTextColors
        (
            getResources().getColor( R.color.text_black ),
            getResources().getColor( R.color.highlight_blue ),
            getResources().getColor( R.color.highlight_blue )
        );


        // Set the on click listener
        button.setOnClickListener( clickListener );


        return button;
    }



    /**
     * Closes the adjust view through the same call used when resetting for a new photo.
     */
    void hideAdjustView()
    {
        mAdjustView.finishAdjustment();
    }



    public boolean isPremium()
    {
        return false;
    }



    /**
     * Returns the UI to a clean edit state before a different model is attached: MAIN menus,
     * adjust view closed, eye view cleared and style list at its top level.
     */
    void resetForNewPhoto()
    {
        goToState( State.MAIN );

        mAdjustView.finishAdjustment();

        mEyeView.resetForNewPhoto();
        mEyeScrollView.goToState( EyeScrollView.State.MAIN );
        // Only asks for a collection after the previous photo's bitmaps are released.
        System.gc();
    }



    // user progress
    static final String INSTANCE_STATE_PROGRESS_SAVED = "progress_saved";
    /**
     * Written alongside the progress flag when the state is saved.
     */
    static final String INSTANCE_STATE_PROGRESS_TIMESTAMP = "progress_timestamp";
    static final String PROGRESS_DIRECTORY = "user_progress";
    static final int PROGRESS_CACHE_DURATION = 1;



    /**
     * Returns the progress folder inside the app's files directory, creating it if needed. Returns
     * null if it could not be made or the path exists as a plain file, because `isDirectory` then
     * fails.
     */
    File getProgressDirectory()
    {
        File directory = new File( getFilesDir(), PROGRESS_DIRECTORY );
        if( ! directory.exists() )
            directory.mkdir();

        if( ! directory.isDirectory() )
            directory = null;

        return directory;
    }



    /**
     * Writes the model first and then the eye view into the progress folder. The eye view is
     * skipped if the model write fails, so a true result means both were written.
     */
    boolean saveProgress()
    {
        boolean success = false;

        if( mCurrentModel == null )
        {
            Log.e( TAG, "Current model not ready" );
        }
        else
        {
            File progressDir = getProgressDirectory();
            if( progressDir == null )
            {
                Log.e( TAG, "Could not find valid progress directory" );
            }
            else
            {
                success = mCurrentModel.saveProgress( progressDir );

                if( success )
                {
                    success = mEyeView.saveProgress( progressDir );
                }
            }
        }

        return success;
    }



    /**
     * Restores a saved edit into a fresh model. The UI is reset first, and the model is given to
     * the eye view only when both the model and the eye view loaded, so a half-loaded model is
     * never shown.
     */
    boolean loadProgress()
    {
        // Cleared even on failure, so a failed load is not retried later.
        mLoadProgress = false;

        boolean success = false;

        File progressDir = getProgressDirectory();
        if( progressDir == null )
        {
            Log.e( TAG, "Could not find valid progress directory" );
        }
        else
        {
            resetForNewPhoto();

            mCurrentModel = new ModelData();
            success = mCurrentModel.loadProgress( progressDir );


            if( success )
            {
                success = mEyeView.loadProgress( progressDir );
            }

            if( success )
            {
                mEyeView.setModel( mCurrentModel );
            }
        }

        return success;
    }



    /**
     * Starting point when there is no new photo: either the default model or the saved edit, and
     * on load failure it falls back to the default model.
     */
    void tryLoadingProgress()
    {
        if( ! mLoadProgress )
        {
            mNewPhotoManager.startDefaultModel();
        }
        else if( loadProgress() )
        {
            Log.d( TAG, "Successfully loaded progress" );
        }
        else
        {
            Log.e( TAG, "Failed to load progress" );
            mNewPhotoManager.startDefaultModel();
        }
    }



    // setup UI

    void setupAdjustView()
    {
        // The zoom range matches the one given to the eye view and face detector, so zoom is
        // consistent between screens.
        mAdjustView = (AdjustView)findViewById( R.id.adjust_view );
        mAdjustView.setDelegate( this );
        mAdjustView.setZoomRange( LayoutSizes.minZoom, LayoutSizes.maxZoom );
    }



    void setupAdmob()
    {
        if( ! isPremium() )
        {
            // Ads are not shown here: the containers exist so the states can toggle them.
            mAdmobContainerMain = new FrameLayout( this );
            mAdmobContainerFinalize = new FrameLayout( this );
        }
    }



    /**
     * Builds the list of named ad locations, which holds one entry.
     */
    void setupChartBoost()
    {
        mChartBoostLocations = new ArrayList<>();
        mChartBoostLocations.add( "Finalize Clicked" );

        if( ! isPremium() )
        {
        }
    }



    /**
     * The studio gets the activity and joins this activity's signal registry, so it can start its
     * own photo request and receive the results forwarded through `onActivityResult`.
     */
    void setupEyeDesignStudio()
    {
        mEyeDesignStudio = (EyeDesignStudio)findViewById( R.id.eye_design_studio );
        mEyeDesignStudio.setActivity( this );
        mEyeDesignStudio.setDelegate( this );

        // Without this registration the studio would not receive the replayed result in `init`.
        getSignals().registerAll( mEyeDesignStudio );
    }



    /**
     * Fills the style list from a bundled plist. Each top-level entry is a list: element 0 is the
     * title, element 1 is the locked flag ("1" means locked), element 2 is the overlay flag ("1"
     * means overlay), element 3 is not read here, and every element from 4 on is a list whose
     * first item is an image filename.
     */
    void setupEyeScrollView()
    {
        mEyeScrollView = (EyeScrollView)findViewById( R.id.eye_scroll_view );
        mEyeScrollView.getLayoutParams().height = LayoutSizes.eyeMenuHeight;
        mEyeScrollView.setDelegate( this );

        String plistPath = "EyeStyles/Products.plist";

        try
        {
            InputStream plistIn = AppKeys.getAssetManager().open( plistPath );
            Node rootNode = PListParser.parse( plistIn );

            // An unparseable style list is treated as fatal, as is an unreadable asset in the
            // catch below.
            if( rootNode == null )
                throw new RuntimeException( "Failed to parse info from: " + plistPath );

            IOUtils.closeQuietly( plistIn );

            ArrayList<Object> allOptions = PListParser.simplifyRecursive( rootNode );
            int numOptions = allOptions.size();
            for( int i = 0; i < numOptions; i++ )
            {
                // get the eye name and other attributes
                ArrayList<Object> option = (ArrayList<Object>)allOptions.get( i );
                String title = option.get(0).toString();
                // Locked styles are only locked for non-premium users; picking one goes to
                // `onLockedEyeColorSelected`.
                boolean isLocked = ( Integer.parseInt( option.get(1).toString() ) == 1 ) && ! isPremium();
                boolean addOverlay = Integer.parseInt( option.get(2).toString() ) == 1;

                // get the eye thumbs and asset paths
                int numEyes = option.size() - 4;
                String prefix = "asset://" + "EyeStyles/";
                if( numEyes > 0 )
                {
                    String[] imageFilenames = new String[ numEyes ];
                    for( int j = 0; j < numEyes; j++ )
                    {
                        imageFilenames[j] = prefix + ((ArrayList)option.get(j + 4)).get(0).toString();
                    }

                    if( i == 0 ) // first option is the design studio button
                    {
                        // This button is never locked or overlaid and carries no image list;
                        // tapping it only opens the studio.
                        mEyeScrollView.addOption( title, imageFilenames[0], false, false, false, new EyeImageButton.OnClickListener()
                        {
                            @Override
                            public void onClick( EyeImageButton caller, View viewClicked, boolean locked )
                            {
                                mEyeDesignStudio.show();
                            }

                        }, null, null, null );
                    }
                    else
                    {
                        // The first image doubles as the thumbnail, and the full array is what the
                        // eye view gets when the style is chosen.
                        mEyeScrollView.addOption( title, imageFilenames[0], isLocked, false, addOverlay, null, null, null, imageFilenames );
                    }
                }
            }
            // Custom styles saved from the studio are appended after the bundled ones.
            mEyeScrollView.loadCustomContacts();
        }
        catch( IOException e )
        {
            throw new RuntimeException("could not open: " + plistPath);
        }
    }



    /**
     * Holds the thumbnails of the chosen eyes in FINALIZE, at the same height as the style list
     * that it replaces.
     */
    void setupEyeSelectedContainer()
    {
        mEyeSelectedContainer = (LinearLayout)findViewById( R.id.container_selected_eyes );
        mEyeSelectedContainer.getLayoutParams().height = LayoutSizes.eyeMenuHeight;

        mEyeSelectedContainer.setOnTouchListener( new View.OnTouchListener()
        {
            // intercept this event, so that it doesn't get caught by the eye view
            public boolean onTouch( View v, MotionEvent evt )
            {
                // Returning true consumes every touch on the strip.
                return true;
            }
        });
    }



    void setupEyeView()
    {
        // create
        mEyeView = (EyeView)findViewById( R.id.eye_view );
        mEyeView.setDelegate( this );

        // position
        RelativeLayout.LayoutParams eyeViewParams = (RelativeLayout.LayoutParams)mEyeView.getLayoutParams();
        // The bottom margin equals the menu height, so the eye view stops above the bottom menu.
        eyeViewParams.setMargins( 0, 0, 0, LayoutSizes.mainMenuHeight );

        mEyeView.setZoomRange( LayoutSizes.minZoom, LayoutSizes.maxZoom );
    }



    void setupFaceDetectView()
    {
        mFaceDetectView = (FaceDetectView)findViewById( R.id.face_detect_view );

        mFaceDetectView.setDelegate( this );

        mFaceDetectView.setZoomRange( LayoutSizes.minZoom, LayoutSizes.maxZoom );
    }



    /**
     * Adds four buttons in a fixed order: Back, Save, Share, Compare. `goToState` relies on Save
     * being child 1, and the compare code relies on Compare being child 3.
     */
    void setupFinalizeMenu()
    {
        mFinalizeMenuContainer = (LinearLayout)findViewById( R.id.container_finalize_menu );
        mFinalizeMenuContainer.getLayoutParams().height = LayoutSizes.mainMenuHeight;
        mFinalizeMenuContainer.setPadding( LayoutSizes.mainMenuPadding, 0, LayoutSizes.mainMenuPadding, 0 );

        LabelledImageButton buttonBack = getMenuButton
        (
            "asset://Layout/buttonBackBlack.png",
            getString( R.string.menu_back ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    goToState( State.MAIN );
                }
            }
        );

        LabelledImageButton buttonSave = getMenuButton
        (
            "asset://Layout/buttonSave.png",
            getString( R.string.menu_save ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    // The selected flag marks that this finalized image was already saved, so a
                    // second tap only shows a toast; `goToState(MAIN)` clears it.
                    if( ! v.isSelected() )
                    {
                        mImageSharer.save();
                        v.setSelected( true );
                    }
                    else
                        DialogUtils.makeToast( R.string.toast_already_saved );
                }
            }
        );

        LabelledImageButton buttonShare = getMenuButton
        (
            "asset://Layout/buttonShare.png",
            getString( R.string.menu_share ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    askShare();
                }
            }
        );

        LabelledImageButton buttonCompare = getMenuButton
            (
                "asset://Layout/buttonCompare.png",
                getString( R.string.menu_compare ),
                LayoutSizes.mainMenuPadding,
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        toggleCompare();
                    }
                }
        );

        mFinalizeMenuContainer.addView( buttonBack );
        mFinalizeMenuContainer.addView( buttonSave );
        mFinalizeMenuContainer.addView( buttonShare );
        mFinalizeMenuContainer.addView( buttonCompare );
    }



    void setupLoadingView()
    {
        mLoadingView = (LoadingLayout)findViewById( R.id.loading_layout );
    }



    /**
     * Adds six buttons in a fixed order: New Photo, Adjust, Mode, Finalize, Clear, Compare.
     * `disableCompare` and `toggleCompare` rely on Compare being child 5.
     */
    void setupMainMenu()
    {
        mMainMenuContainer = (LinearLayout)findViewById( R.id.container_main_menu );
        mMainMenuContainer.getLayoutParams().height = LayoutSizes.mainMenuHeight;
        mMainMenuContainer.setPadding( LayoutSizes.mainMenuPadding, 0, LayoutSizes.mainMenuPadding, 0 );

        LabelledImageButton buttonNewPhoto = getMenuButton
        (
            "asset://Layout/buttonNewPhoto.png",
            getString( R.string.menu_new_photo ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    mNewPhotoManager.askNewPhotoOption();
                }
            }
        );

        ( (LinearLayout.LayoutParams)buttonNewPhoto.getLayoutParams() ).weight = 1.25f;

        LabelledImageButton buttonAdjust = getMenuButton
        (
            "asset://Layout/buttonAdjust.png",
            getString( R.string.menu_adjust),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    // Before/after mode is switched off so adjustments are made on the edited
                    // view.
                    disableCompare();
                    showAdjustView();
                }
            }
        );

        LabelledImageButton buttonMode = getMenuButton
        (
            "asset://Layout/buttonMode.png",
            getString( R.string.menu_mode ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    askMode();
                }
            }
        );

        LabelledImageButton buttonFinalize = getMenuButton
        (
            "asset://Layout/buttonConfirmBlack.png",
            getString( R.string.menu_finalize ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    // The state changes first, which shows the thumbnail strip that the eyes are
                    // then added to.
                    goToState( State.FINALIZE );

                    // add selected eyes to thumbnail view
                    View[] views = mEyeView.getSelectedEyes();
                    for( int i = 0; i < views.length; i++ )
                        mEyeSelectedContainer.addView( views[i] );
                }
            }
        );

        LabelledImageButton buttonClear = getMenuButton
        (
            "asset://Layout/buttonClear.png",
            getString( R.string.menu_clear ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    mEyeView.clear();
                }
            }
        );

        LabelledImageButton buttonCompare = getMenuButton
        (
            "asset://Layout/buttonCompare.png",
            getString( R.string.menu_compare ),
            LayoutSizes.mainMenuPadding,
            new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    toggleCompare();
                }
            }
        );

        mMainMenuContainer.addView( buttonNewPhoto );
        mMainMenuContainer.addView( buttonAdjust );
        mMainMenuContainer.addView( buttonMode );
        mMainMenuContainer.addView( buttonFinalize );
        mMainMenuContainer.addView( buttonClear );
        mMainMenuContainer.addView( buttonCompare );
    }



    /**
     * Builds the side drawer from a config naming the app, this activity as its delegate and a
     * highlight colour.
     */
    void setupModiPage()
    {
        // create modipage config
        ModiPageConfig modiPageConfig = new ModiPageConfig();
        modiPageConfig.appName = getAppName();
        modiPageConfig.delegate = this;
        modiPageConfig.highlightColor = getResources().getColor( R.color.background_blue_faint );
        if( ! isPremium() ) modiPageConfig.premiumPackageName = "com.modiface.eyecolor.pro";

        // create drawer
        mModiPageDrawer = SmartDrawerLayout.basicSetup( this, modiPageConfig );
    }



    void setupNewPhotoManager()
    {
        mNewPhotoManager = new NewPhotoManager( this, this );

        getSignals().registerAll( mNewPhotoManager );
    }



    /**
     * The premium button is hidden for premium users; otherwise it shows a star at style-thumbnail
     * size that is tinted grey while pressed.
     */
    void setupPremiumButton()
    {
        ImageButton button = (ImageButton)findViewById( R.id.btn_premium );

        if( isPremium() )
        {
            button.setVisibility( View.GONE );
        }
        else
        {
            button.getLayoutParams().height = LayoutSizes.eyeThumbSize;
            button.getLayoutParams().width = LayoutSizes.eyeThumbSize;

            ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable( "asset://Layout/whitestar.png" );
            dr.maxPixelCount = MemoryManager.getPixelCountForMediumIcon();
            dr.setHasState( true );
            dr.getPressPaint().setColorFilter( new PorterDuffColorFilter( getResources().getColor( R.color.highlight_gray ), PorterDuff.Mode.SRC_ATOP) );
            button.setImageDrawable( dr );

            button.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick( View view )
                    {
                        showPremiumPopup();
                    }
                }
            );
        }
    }



    /**
     * For premium users the popup is removed from the layout and the field is nulled, which is why
     * `showPremiumPopup` and `onBackPressed` check for null.
     */
    void setupPremiumPopup()
    {
        mPremiumPopup = (PremiumPopup)findViewById( R.id.premium_popup );
        if( isPremium() )
        {
            ( (RelativeLayout)findViewById( R.id.root_layout ) ).removeView( mPremiumPopup );
            mPremiumPopup = null;
        }
        else
        {
            mPremiumPopup.setPremiumPackageName( "com.modiface.eyecolor.pro" );
        }
    }



    void showAdjustView()
    {
        mAdjustView.show( mCurrentModel );
    }



    public void showPremiumPopup()
    {
        if( mPremiumPopup != null )
            mPremiumPopup.show();
    }



    /**
     * Flips the eye view's before/after display and mirrors the new value on both compare buttons,
     * so the two menus stay in sync.
     */
    void toggleCompare()
    {
        // update image
        boolean isSelected = ! mEyeView.isShowingBefore();
        mEyeView.setShowBefore( isSelected );

        // update button
        mMainMenuContainer.getChildAt( 5 ).setSelected( isSelected );
        mFinalizeMenuContainer.getChildAt( 3 ).setSelected( isSelected );
    }



    // end setup UI



    /** called once the UI has been set up, before any progress is loaded */
    public void onActivityReady()
    {

    }



    @Override
    protected void onResume()
    {
        super.onResume();
    }



    @Override
    protected void onPause()
    {
        super.onPause();
    }



    /**
     * Holds an `onActivityResult` call that arrived before setup finished, so `init` can replay it
     * with the same arguments.
     */
    static class ActivityResultBackup
    {
        int requestCode, resultCode;
        Intent data;
    }
    ActivityResultBackup mActivityResultBackup;



    @Override
    public void onActivityResult
    (
        int requestCode,
        int resultCode,
        Intent data
    )
    {
        Log.d( TAG, "onActivityResult Called! request code: " + requestCode );

        if( ! mActivityReady )
        {
            // Only the latest early result is kept; a second one overwrites the first.
            mActivityResultBackup = new ActivityResultBackup();
            mActivityResultBackup.requestCode = requestCode;
            mActivityResultBackup.resultCode = resultCode;
            mActivityResultBackup.data = data;
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }



    @Override
    public void onBackPressed()
    {
        // Back is handled by the first layer that takes it: drawer, popup, face detection, studio,
        // then a running load. Each call returns true when it consumed the press, and the `&&`
        // chain stops at that point.
        if( mModiPageDrawer.isDrawerOpen() )
        {
            mModiPageDrawer.closeDrawer();
        }
        else if
        (
            ( mPremiumPopup == null || ! mPremiumPopup.onBackPressed() )
            && !mFaceDetectView.cancel()
            && !mEyeDesignStudio.onBackPressed()
            && !mLoadingView.isLoading()
        )
        {
            // With no overlay open, back steps out of FINALIZE, then closes the adjust view, then
            // lets the style list leave a sub-level, and only then asks to exit.
            if( mCurState == State.FINALIZE )
            {
                goToState( State.MAIN );
            }
            else if ( mAdjustView.isShown() )
            {
                hideAdjustView();
            }
            else if( ! mEyeScrollView.onBackPressed())
            {
                DialogUtils.askExit( this );
            }
        }
    }



    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Skipped before setup finishes, because the managers and the eye view may not exist yet.
        if( mActivityReady )
        {
            // remember which listener is getting the photo
            if( mNewPhotoManager.isGettingPhoto() )
            {
                // At most one code is written; the photo manager takes priority over the studio.
                outState.putInt( INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_NEW );
            }
            else if( mEyeDesignStudio.isGettingPhoto() )
            {
                outState.putInt( INSTANCE_STATE_GETTING_PHOTO, GETTING_PHOTO_STUDIO );
            }

            // save the user's progress
            boolean progressSaved = saveProgress();

            if( progressSaved )
            {
                // The flag is only written on success, so a failed save restores as no progress.
                outState.putBoolean( INSTANCE_STATE_PROGRESS_SAVED, progressSaved );
                outState.putLong( INSTANCE_STATE_PROGRESS_TIMESTAMP, System.currentTimeMillis() );
            }

            Log.d( TAG, "User progress saved? " + progressSaved );
        }
    }



    // implements NewPhotoManager.Delegate

    @Override
    public void onBadPhotoSelected( NewPhotoManager caller )
    {
        // A rejected photo only matters if nothing is loaded yet; otherwise the current edit stays
        // on screen.
        if( mCurrentModel == null || mCurrentModel.getOriginalBitmap() == null )
            tryLoadingProgress();
    }



    /**
     * Starts a new edit from a chosen bitmap, either with face points already stored for it or by
     * running face detection.
     */
    @Override
    public void onBitmapSelected( NewPhotoManager caller, Bitmap bmp, boolean hasModelData, String bmpFilePath )
    {
        if( bmp == null )
            throw new NullPointerException( "Bitmap cannot be null. " + bmpFilePath );

        MemoryManager.printBitmapInfo( bmp, "NEW" );

        // reset ui
        resetForNewPhoto();

        // create model
        mCurrentModel = new ModelData();

        // initialize model
        mCurrentModel.setBitmap( bmp );
        mCurrentModel.setBitmapPath( bmpFilePath );
        // The bitmap is written to the progress folder straight away, so a later state save does
        // not lose the new photo.
        mCurrentModel.saveBitmapForProgress( getProgressDirectory() );
        mEyeView.setModel( mCurrentModel );

        if( hasModelData ) // model provides face points
        {
            NewPhotoManager.loadModelData( bmpFilePath, mCurrentModel );
        }
        else // need to detect face points
        {
            // Detection needs the bitmap's real pixel size recorded on the model.
            mCurrentModel.setActualBitmapSize( bmp.getWidth(), bmp.getHeight() );
            mFaceDetectView.detect( bmp, mCurrentModel );
        }
    }








    // implements FaceDetectView.Delegate

    @Override
    public void onFaceDetectionStarted( FaceDetectView caller )
    {
        // A full-screen loading view is shown; while it is loading, `onBackPressed` ignores back.
        mLoadingView.showFull( R.string.loading_detect );
    }



    @Override
    public void onFacePointsDetected(FaceDetectView caller)
    {
        // The save question and the adjust view are opened together, and the answer is read only
        // when adjustment finishes.
        mLoadingView.hideFull();

        // show save option
        askSaveNewModel();

        showAdjustView();
    }



    @Override
    public void onFaceNotDetected( FaceDetectView faceDetectView ) {
        // With no face found, the detector falls back to a guessed face position.
        faceDetectView.useGuessedFace();
    }

    @Override
    public void onMultiFaceDetected(FaceDetectView faceDetectView) {
        // With several faces, the user picks one.
        faceDetectView.showFacePicker();
    }


    // implements AdjustView.Delegate

    @Override
    public void onAdjustmentComplete( AdjustView caller )
    {
        // The first save stores the photo and gets back a data name; after that only the model
        // data is saved under that name, so the photo is not stored twice.
        if( mCurrentModel.getSaveData() )
        {
            String dataName = mCurrentModel.getDataName();
            if( dataName == null )
            {
                mCurrentModel.setDataName( NewPhotoManager.saveUserPhoto( mCurrentModel.getOriginalBitmap(), mCurrentModel ) );
            }
            else
            {
                NewPhotoManager.saveModelDataOnly(dataName, mCurrentModel);
            }
        }

        // Redrawn so the eye view picks up the changed points and colour settings.
        mEyeView.redraw();
    }



    @Override
    public void onBrightnessChanged( AdjustView caller, float value )
    {
        // Brightness and contrast changes go straight to the shared model that the eye view draws
        // from.
        mCurrentModel.adjustBrightness( value );
    }



    @Override
    public void onContrastChanged( AdjustView caller, float value )
    {
        mCurrentModel.adjustContrast( value );
    }



    @Override
    public void onNewPhotoSelected( AdjustView caller )
    {
        mNewPhotoManager.askNewPhotoOption();
    }



    // implements EyeScrollView.Delegate


    @Override
    public void onCustomEyeColorDeleted( EyeScrollView caller, String bmpPath )
    {
        // Removes a deleted custom style from the eye view so it is no longer drawn.
        mEyeView.removeEyeBitmap( bmpPath );
    }



    @Override
    public void onEyeColorSelected( EyeScrollView caller, String assetPath, boolean addOverlay )
    {
        Log.e("Eye Selected", "Eyeselected");
        mEyeView.setEyeBitmap( assetPath, addOverlay );
    }



    @Override
    public void onLockedEyeColorSelected( EyeScrollView caller )
    {
        showPremiumPopup();
    }




    // implements EyeDesignStudio.Delegate

    @Override
    public void onEyeThumbCreated( EyeDesignStudio caller, Bitmap thumb )
    {
        // The list saves the thumb and is then reloaded so the new custom style appears. The thumb
        // is recycled in between, so it must not be used after this call.
        mEyeScrollView.saveCustomContacts( thumb );
        thumb.recycle();
        mEyeScrollView.loadCustomContacts();
    }



    // implements EyeView.Delegate

    @Override
    public void onChangesDetected( EyeView caller )
    {
        // Any edit switches before/after mode off.
        disableCompare();
    }



    // implements ModiPage.Delegate

    @Override
    public void onRateSelected( ModiPage caller )
    {
        mAppRater.disableReminder();
    }

    // implements ImageSharer.Delegate

    @Override
    public Bitmap getShareBitmap( ImageSharer caller )
    {
        // Sharing and saving use the eye view's final composited image.
        return mEyeView.getFinalBitmap();
    }



    @Override
    public ArrayList<Bitmap> getShareBitmaps( ImageSharer caller )
    {
        // Only single-image sharing is supported, so this logs an error and returns null.
        Log.e( TAG, "Multiple attachment should not be enabled" );
        return null;
    }



    class LogoDelegate implements IOLogoView.Delegate
    {
        @Override
        public void onFirstDraw( IOLogoView ioLogo )
        {
            // `init` is posted 50 ms later so the logo frame is drawn before the heavy UI setup
            // blocks the main thread.
            mLogoView.postDelayed
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        init();
                    }
                },
                50
            );
        }



        @Override
        public void onFadeOutStart( IOLogoView ioLogo )
        {

        }



        @Override
        public void onFadeOutDone( IOLogoView ioLogo )
        {

        }
    }
}
