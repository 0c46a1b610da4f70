/*
 * Drives a side drawer whose rows are fixed views in the inflated layout: each tap highlights one
 * row, records a position and forwards it to the host activity, which must implement
 * NavigationDrawerCallbacks. The host must call setup() once the activity's views exist; it finds
 * the drawer's container view, builds an ActionBarDrawerToggle bound to the toolbar and registers
 * it as the drawer listener. openDrawer, closeDrawer, hideNavigationLayout and
 * onConfigurationChanged all depend on setup having run. Whether the user has ever opened the
 * drawer is kept as a string in a private SharedPreferences file through the static read and save
 * helpers. The selected position survives recreation through the saved-state bundle.
 */
package com.ralreria.colourvue.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralreria.colourvue.R;
import com.ralreria.colourvue.adapter.NavigationDrawerAdapter;
import com.ralreria.colourvue.util.NavigationDrawerCallbacks;
import com.ralreria.colourvue.util.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment
        implements NavigationDrawerCallbacks, View.OnClickListener {

    /**
     * Stored as the string "true" or "false", not as a boolean, because the helpers only read and
     * write strings.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Both static helpers use this name, so every setting they touch lives in this one private
     * file.
     */
    private static final String PREFERENCES_FILE = "my_app_settings";
    /**
     * Host activity, cast in onAttach and cleared in onDetach; selectItem checks it for null, so
     * taps after detach are not forwarded.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * The view found by setup's fragment id, or its ScrimInsetsFrameLayout parent when it has one;
     * the drawer calls pass this view to say which drawer to open, close or test.
     */
    private View mFragmentContainerView;
    /**
     * Last position given to selectItem; saved in onSaveInstanceState and restored in onCreate.
     */
    private int mCurrentSelectedPosition;
    private boolean mFromSavedInstanceState;
    /**
     * Starts from the stored preference; the first onDrawerOpened sets it to true and saves it.
     */
    private boolean mUserLearnedDrawer;

    /**
     * Fixed drawer rows looked up in onCreateView; all seven must exist in the layout, because
     * each one gets a click listener without a null check.
     */
    RelativeLayout list_fav,home_frag,list_contact,list_about,list_promo,list_rate,list_faq;
    public NavigationDrawerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        List<NavigationItem> navigationItems = getMenu();
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(navigationItems);
        adapter.setNavigationDrawerCallbacks(this);

        list_fav = (RelativeLayout) view.findViewById(R.id.list_myfav);
        home_frag = (RelativeLayout) view.findViewById(R.id.home_frag);
        list_contact = (RelativeLayout) view.findViewById(R.id.list_contact);
        list_about = (RelativeLayout) view.findViewById(R.id.list_about);
        list_promo = (RelativeLayout) view.findViewById(R.id.list_promo);
        list_rate = (RelativeLayout) view.findViewById(R.id.list_rate);
        list_faq = (RelativeLayout) view.findViewById(R.id.list_faq);

        // Every row routes to onClick below, which tells the rows apart by view id.
        list_fav.setOnClickListener(this);
        home_frag.setOnClickListener(this);
        list_contact.setOnClickListener(this);
        list_about.setOnClickListener(this);
        list_promo.setOnClickListener(this);
        list_rate.setOnClickListener(this);
        list_faq.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored value is a string, so Boolean.valueOf maps "true" in any letter case to true.
        // Anything else maps to false, including the "false" default used when the key is missing.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(getActivity(),
                PREF_USER_LEARNED_DRAWER, "false"));

        // On a fresh start there is no bundle and the position stays at its default of 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a clearer message, so a host that lacks the interface fails at attach
            // time rather than at the first tap.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public void setActionBarDrawerToggle(ActionBarDrawerToggle actionBarDrawerToggle) {
        this.mActionBarDrawerToggle = actionBarDrawerToggle;
    }

    public void hideNavigationLayout() {
        // Stops the user from swiping the drawer open; needs setup first, because mDrawerLayout
        // stays null until then.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Must run after the activity's view hierarchy contains fragmentId, since the id is looked up
     * through the activity's findViewById.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        // When a ScrimInsetsFrameLayout wraps the fragment, the wrapper is the DrawerLayout's
        // child, so the wrapper is used in its place.
        if (mFragmentContainerView.getParent() instanceof ScrimInsetsFrameLayout){
            mFragmentContainerView = (View)mFragmentContainerView.getParent();
        }
        mDrawerLayout = drawerLayout;
        // Uses the primary dark colour as the status bar backdrop that the DrawerLayout draws.
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                mDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can still arrive after the fragment is removed, when
                // getActivity() would be null; the isAdded check returns early in that case.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The flag is written only on the first opening, so later openings cause no
                // preference writes.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    saveSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "true");
                }

                // Makes the activity rebuild its options menu after each open, as onDrawerClosed
                // does after each close.
                getActivity().invalidateOptionsMenu();
            }
        };

        // syncState is posted so it runs after the current layout pass, once the drawer has
        // settled into its open or closed state, and the toggle icon then matches that state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });

        // Registering the toggle is what makes its onDrawerOpened and onDrawerClosed overrides
        // run; setDrawerListener replaces any listener set before.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Selections reported through the callback interface take the same path as row taps.
        selectItem(position);
    }

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read that follows straight after already sees the new value.
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        editor.apply();
    }

    public void openDrawer() {
        // Like closeDrawer and isDrawerOpen, this names the drawer by the container view chosen in
        // setup.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops selectItem from calling an activity that is detaching.
        mCallbacks = null;
    }

    /**
     * Stores the position, closes the drawer only if setup has run, then informs the host. For
     * example, a tap on list_faq stores 14, closes the drawer and calls the host with 14.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false instead of failing when setup has not yet supplied a drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires the toggle that setup creates to exist before any configuration change reaches
        // this fragment.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back, so the selection survives rotation or recreation of the
        // process.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.mDrawerLayout = drawerLayout;
    }

    public List<NavigationItem> getMenu() {
        List<NavigationItem> item = new ArrayList<>();

        return item;
    }

    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is missing from the preferences file.
        return sharedPref.getString(settingName, defaultValue);
    }

    @Override
    public void onClick(View v) {
        // Each branch highlights the tapped row first, then passes a fixed position to selectItem;
        // ids not listed here do nothing.
        switch(v.getId()){
            case R.id.home_frag: setHomeColor(); selectItem(0); break;
            case R.id.list_myfav: setFavColor(); selectItem(8);break;
            case R.id.list_promo: setPromoColor(); selectItem(11);break;
            case R.id.list_faq: setFaqColor(); selectItem(14);break;
            case R.id.list_contact: setContactColor(); selectItem(12); break;
            case R.id.list_about: setAboutColor(); selectItem(9); break;
            case R.id.list_rate: setRateColor(); selectItem(13);break;

        }
    }

    /**
     * Each of the seven set…Color methods gives exactly one row R.color.background and the other
     * six a transparent background, so only one row is highlighted at a time.
     */
    private void setAboutColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.background);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.transparent);
    }

    private void setFavColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.background);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.transparent);
    }
    private void setPromoColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.background);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.transparent);

    }

    private void setRateColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.background);
        list_faq.setBackgroundResource(R.color.transparent);

    }

    private void setFaqColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.background);

    }

    private void setContactColor() {
        home_frag.setBackgroundResource(R.color.transparent);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.background);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.transparent);

    }

    /**
     * Home pairs with position 0, the same value mCurrentSelectedPosition holds before any tap.
     */
    private void setHomeColor() {
        home_frag.setBackgroundResource(R.color.background);
        list_fav.setBackgroundResource(R.color.transparent);
        list_contact.setBackgroundResource(R.color.transparent);
        list_about.setBackgroundResource(R.color.transparent);
        list_promo.setBackgroundResource(R.color.transparent);
        list_rate.setBackgroundResource(R.color.transparent);
        list_faq.setBackgroundResource(R.color.transparent);

    }
}
