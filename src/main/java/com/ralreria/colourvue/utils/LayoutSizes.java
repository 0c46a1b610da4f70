/*
 * Holds layout dimensions as static fields that calculateSizes derives from the screen width and
 * DeviceInfo.ppc(). Every field stays zero until calculateSizes runs, so it must be called before
 * any of them is read. Most sizes are chained from mainMenuHeight.
 */
package com.ralreria.colourvue.utils;

import com.ralreria.math.NumberUtils;
import com.ralreria.utils.DeviceInfo;

public class LayoutSizes {

  public static int mainMenuHeight;
  public static int eyeMenuHeight;
  public static int eyeThumbSize;
  public static int eyeThumbPadding;
  public static int eyeLabelHeight;
  public static int mainMenuPadding;
  public static int dialogWidth;
  public static int sliderWidthL;
  public static int sliderWidthS;
  public static float textTitle; 
  public static float textMainMenu;
  public static float maxZoom;
  public static float minZoom;
  
  public static void calculateSizes() {    
    double width = DeviceInfo.getScreenWidth();
    double ppc = DeviceInfo.ppc();
    // NumberUtils.clamp bounds 17.5% of the width between ppc and 2*ppc. Every menu and thumbnail
    // size below scales from this value.
    mainMenuHeight = (int)NumberUtils.clamp(width * 0.175, ppc * 1, ppc * 2);
    // Chained sizes; for example, a main menu of 160 gives an eye menu of 200, a thumbnail of 150
    // and a label of 50.
    eyeMenuHeight = (int)(mainMenuHeight * 1.25);
    eyeThumbSize = (int)(eyeMenuHeight * 0.75);
    eyeLabelHeight = eyeMenuHeight-eyeThumbSize;
    dialogWidth = (int)(0.8 * width);
    mainMenuPadding = (int)(mainMenuHeight * 0.15);
    eyeThumbPadding = (int)(eyeThumbSize * 0.05);
    sliderWidthL = (int)(0.5 * width);
    sliderWidthS = sliderWidthL / 2;
    // Text sizes take the smaller of a width share and a ppc limit, so they stop growing on wide
    // screens.
    textTitle = (float)Math.min(0.07 * width, ppc * 0.6);
    textMainMenu = (float)Math.min(0.035 * width, ppc * 0.4);
    maxZoom = 20f;
    minZoom = 0.4f;
  }
}
