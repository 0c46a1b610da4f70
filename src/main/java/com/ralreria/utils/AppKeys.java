/*
 * Holds a process-wide context and one shared instance that carries ad and analytics ids and the
 * chosen app store. Static helpers use that context to ask PackageManager about install source,
 * version, signing certificate and permissions, and to build and open store links. setApplication
 * or setContext must run before any helper that calls getContext, or that helper throws.
 * autoDetectInstallStore and setShared decide which store getAppDetailsWebsite links to.
 */
package com.ralreria.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.ralreria.colourvue.MyApplication;
import com.ralreria.libs.utils.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class AppKeys {
	private static final String TAG="AppKeys";
	public enum AppStore {GooglePlay, Amazon, Samsung, SlideME, GetJar}; 
	static AppKeys mAppKeys=null;
	public static Context appContext;
	public String[] admobBannerIds;
	public String admobInterstitialIds[];
	public String flurryId;
	public String chartboostId;
	public String chartboostSignature;
	public String facebookAppId;
	public String amazonAppId;
	public AppStore appStore=null;
	
    /**
     * This only detects Amazon. For any other installer it leaves appStore unchanged and returns
     * false.
     */
    public boolean autoDetectInstallStore() {
        if (isInstalledByAmazon()) {
            appStore = AppStore.Amazon;
            return true;
        }
        return false;
    }
	
	/**
	 * The instance is created lazily on first call; setShared can replace it.
	 */
	public static AppKeys getShared(){
		if (mAppKeys==null) mAppKeys=new AppKeys();
		return mAppKeys;
	}
	
	public static void setShared(AppKeys mAppKeys){
		AppKeys.mAppKeys=mAppKeys;
	}
	
	public static Context getContext(){
		if(appContext==null) throw new RuntimeException("AppKeys setContext not set");
		return appContext;
	}

	public static AssetManager getAssetManager(){
		return getContext().getAssets();
	}
	
	/**
	 * It stores the application context rather than the passed object, so the static field does
	 * not keep an Activity alive.
	 */
	public static void setContext(Context activity){
		appContext= activity.getApplicationContext();
	}

  	public static String getPackageName(){
		return getContext().getPackageName();
	}

	public static String getAppName(){
		final PackageManager lPackageManager = getContext().getPackageManager();
		try {
			final ApplicationInfo lApplicationInfo = lPackageManager.getApplicationInfo(getContext().getApplicationInfo().packageName, 0);
		} catch(final PackageManager.NameNotFoundException e) {
		}
		return "";
	}

    public static void gotoAppStore(Context context, String pname) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppDetailsWebsite(pname)));
        // Android requires a new task when an activity is started from a non-Activity context.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void gotoAppStore(final Context context) {
        gotoAppStore(context, getPackageName());
    }

    public static String getAppDetailsWebsite() {
        return getAppDetailsWebsite(getPackageName());
    }

    /**
     * This reads the shared instance directly, so getShared or setShared must have run first.
     * Samsung, Amazon and SlideME each get their own prefix. A null store, GooglePlay and GetJar
     * all fall through to the Play Store prefix. Example: Amazon with package "com.example.app"
     * gives the Amazon prefix followed by "com.example.app".
     */
    public static String getAppDetailsWebsite(String packageName) {
        String webStr;
        if (mAppKeys.appStore==AppStore.Samsung) webStr = "http://www.samsungapps.com/appquery/appDetail.as?appId=";
        else if (mAppKeys.appStore==AppStore.Amazon) webStr = "http://www.amazon.com/gp/mas/dl/android?p=";
        else if (mAppKeys.appStore==AppStore.SlideME) webStr = "http://slideme.org/app/";
        else webStr = "http://play.google.com/store/apps/details?id=";
        return  webStr + packageName;
    }

    public static boolean isPackageInstalled(String packagename) {
        boolean ret=false;
        PackageInfo pi = null;
        try {
            // If the package is unknown, the lookup throws. The exception is swallowed and pi
            // stays null, so the method returns false.
            pi = getContext().getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        ret = pi != null;
        return ret;
    }

    public static void startPackage(String packageName) {
            getContext().startActivity(getContext().getPackageManager().getLaunchIntentForPackage(packageName));
    }

    public static String getInstallerPackageName() {
        // This may be null, for example when the app was not installed through a store.
        return getContext().getPackageManager().getInstallerPackageName(getPackageName());
    }

    public static boolean isInstalledByAmazon(){
        String installer = getInstallerPackageName();

        // The installer name is lowercased with a fixed locale so the match ignores case:
        // "Com.Amazon.X" becomes "com.amazon.x" and matches.
        if (installer!=null) installer = installer.toLowerCase(Locale.US);
        if (installer!=null && installer.contains("amazon")) return true;
        else return false;
    }

	public static int getVersionCode(){
		// -1 is returned if the app's own package lookup fails.
		int lVersionCode=-1;
		try {
			lVersionCode=getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		} 
		return lVersionCode;
	}
	
	public static MyApplication application; 
	
	/**
	 * A context is set from the application only if none was set yet, so an earlier setContext
	 * call is kept.
	 */
	public static void setApplication(MyApplication application){
		AppKeys.application=application;
		ThreadUtils.asyncTaskFix();

		if (appContext == null) setContext(application);
	}

	public static Application getApplication() {
		if (application==null) throw new RuntimeException("must call setApplication first");
		return application;
	}
	
	public static void initACRA(Application application) {
	}
	/**
	 * The package name is appended to the given URL, which is then only logged.
	 */
	public static void initACRA(MyApplication application, String url) {
		if (AppKeys.application==null) setApplication(application);
		String fullUrl = url+ AppKeys.getPackageName();

		Log.d(TAG, "ACRA url = ["+fullUrl+"]");
	}
    /**
     * Any lookup or certificate parse failure is treated as "not a debug key" and returns false.
     */
    public static boolean isDebugKey() {
        boolean ret = false;
        try {
            ret = isDebugKeyTh();
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
        }
        return ret;
    }
    public static boolean isDebugKeyTh() throws PackageManager.NameNotFoundException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Only the first signing certificate is examined.
        InputStream in = new ByteArrayInputStream(getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray());


        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
        String s = cert.getIssuerDN().getName();
        Log.d(TAG, "debug = :) "+s);
        // A case-insensitive substring match on the issuer name decides the result.
        return s.toLowerCase(Locale.US).contains("debug");
    }
    public static void sendAppIdsToServer() {
    }
    /**
     * Sends a single request to the given URL when run, for example on a background thread.
     */
    static class UrlSender implements Runnable {
        final String urlString;

        UrlSender(String urlString) {
            this.urlString = urlString;
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setConnectTimeout(10000);
                // Reading the response code is what actually sends the request; the code itself is
                // not used.
                int responseCode = urlConnection.getResponseCode();
                Log.d(TAG, "SENT: "+urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released even when connecting or reading fails.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
    }

    public static boolean hasPermission(String name){
        // checkCallingOrSelfPermission passes if either the calling process or this app holds the
        // permission.
        return AppKeys.getContext().checkCallingOrSelfPermission(name)== PackageManager.PERMISSION_GRANTED;
    }
    public static boolean hasWritePermission(){
        return hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }
}
