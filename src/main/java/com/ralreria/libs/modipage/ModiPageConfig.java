/*
 * Plain holder of settings: app name, delegate, highlight color (light gray by default) and
 * premium package name.
 */
package com.ralreria.libs.modipage;

import android.graphics.Color;

public class ModiPageConfig
{
    public String appName = null;
    public ModiPage.Delegate delegate = null;
    public int highlightColor = Color.LTGRAY;
    public String premiumPackageName = null;
}
