package com.ralreria.colourvue.utils;

import android.content.res.AssetManager;

import com.ralreria.utils.AppKeys;

import java.io.File;
import java.io.IOException;

/**
 * Local path that points either to an asset folder ("asset://") or to a
 * file folder ("file://" or a plain path), listed through one interface.
 */
public class LUri {
  String folderPath;
  AssetManager am;
  
  public LUri(String path) {
    this(path, AppKeys.getContext().getAssets());
  }
  
  public LUri(String path, AssetManager amm) {
    folderPath = path;
    am = amm;
  }
  
  /**
   * An empty folder and an unlistable one both return null, so callers only need to test for null.
   */
  public String[] list() throws IOException {
    String[] ret;
    if (isAsset()) {
      ret = am.list(getPath());
    } else {
      File folder = new File(getPath());
      ret = folder.list();
    }
    if (ret != null && ret.length == 0) {
      ret = null;
    }
    return ret;
  }
  
  public String getPath() {
    String path;
    if (isAsset()) {
      path = folderPath.substring("asset://".length());
    } else if (folderPath.startsWith("file://")) {
      path = folderPath.substring("file://".length());
      
    } else {
      path = folderPath;
    }
    return path;
  }
  
  public boolean isAsset() {
    return folderPath.startsWith("asset://");
  }
}
