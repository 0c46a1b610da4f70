package com.ralreria.libs;

import android.content.Context;
import android.util.Log;

import com.ralreria.libs.signal.SignalActivity;
import com.ralreria.libs.signal.SignalManager;
import com.ralreria.utils.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * A class to register a static set of request codes. The codeMap is loaded
 * from disk the first time a code is requested, and saved when an "onPause"
 * signal arrives and the map was modified.
 *
 * Call registerWith(SignalActivity) to have the code map saved on the
 * activity's "onPause" signal.
 *
 * @see SignalActivity
 * @see SignalManager
 *
 */
public class RequestCodes implements SignalManager.SignalListener {
  
  private final static String TAG = "RequestCodes";
  
  private final static String SAVE_DIRECTORY = "request_codes";
  private final static String SAVE_CODE_MAP = "code_map.dat";
  
  /**
   * FAIL_CODE is only a placeholder; every path either assigns a real code or throws.
   */
  private final static int INITIAL_CODE = 4883, FAIL_CODE = 11181;
  
  private RequestCodes(){ /* nothing happens */ }
  private static RequestCodes rc = null;

  private static int nextCode = INITIAL_CODE;
  private static HashMap<String, Integer> codeMap = new HashMap<String, Integer>();
  
  /**
   * Reset to false by the load in init, so nothing is saved until a new key is added.
   */
  private transient boolean isModified = true;
  
  private static void init(){
    if( rc == null ){
      // rc is assigned before loading, because loadCodeMapFromFile calls init again and locks on
      // rc.
      rc = new RequestCodes();
      loadCodeMapFromFile();
    }
  }
  
  /** 
   * Unsafe method. Use a method that accepts a key 
   * to guarantee safety. 
   * @return A new request code each time it's called.
   */
  private static int nextCodeInt(){
    init();
    int ret = FAIL_CODE;
    
    /// thread safety
    synchronized( rc ){
      // Called while nextCodeStr already holds this lock; Java monitors are reentrant.
      ret = nextCode;
      nextCode ++;
    }
    
    return ret;
  }
  
  /**
   * Get the next available request code for the current parameters (the key is
   * calculated using 'getKey()'). If multiple objects call nextCode from the same class with
   * the same input objects, they will all get the same value. So always be unique.
   * For example, if you pass in a string name of an id like "image" or "tag" then
   * you will get the same code back each time.
   * 
   * Keep in mind that the code map must be saved to the file system and reloaded
   * for the request codes to be consistent. See SignalManager
   * @param objs The objects that make up this key
   * @return A retrieved or generated code. The code with the input key.
   */
  public static int nextCode( Object... objs ){
    // A null or empty argument list throws.
    if( objs == null || objs.length == 0 )
      throw new RuntimeException("Input object array cannot be null or empty");
    return nextCodeStr(getKey(objs));
  }
  
  /**
   * Get the next available request code for the specified key. If multiple objects 
   * call nextCode with the same input key they will all get the same value back.
   * So always be unique.
   * For example, if you pass in a string name of an id like "image" or "tag" then
   * you will get the same code back each time.
   *
   * Keep in mind that the code map must be saved to the file system and reloaded
   * for the request codes to be consistent. See SignalManager
   * @param name The key for this request code.
   * @return A retrieved or generated code. The code with the input key.
   */
  private static int nextCodeStr( String name ){
    if( name == null || name.length() == 0 ){
      Log.e(TAG, "Failed to retrieve code. Code key is null.");
      throw new NullPointerException("name must be supplied");
    }
    
    init();
    int theCode = FAIL_CODE;
    
    synchronized( rc ){
      // A known key always gets its stored code. A new key takes the next counter value and marks
      // the map for saving on the next onPause.
      if( codeMap.containsKey(name) )
        theCode = codeMap.get(name);
      else{
        theCode = nextCodeInt();
        codeMap.put(name, theCode);
        
        rc.isModified = true;
      }
    }

    return theCode;
  }
  
  /** Builds the lookup key from the parameters
   * @return A string generated from the parameters, or null if there are none
   */
  public static String getKey( Object... objs ){
    String theKey = null;
    
    if( objs != null && objs.length != 0 ){
      StringBuilder sb = new StringBuilder();
      
      // Parts are joined without separators, so ("ab", "c") and ("a", "bc") give the same key.
      // Other types add only their class name, so any two instances of one class give the same
      // key. A null element throws NullPointerException.
      for( Object o : objs ){
        if( o instanceof CharSequence )
          sb.append(o);
        else if( o instanceof String )
          sb.append((String)o);
        else if( o instanceof Integer )
          sb.append(((Integer)o).intValue());
        else if( o instanceof Long )
          sb.append(((Long)o).longValue());
        else if( o instanceof Class )
          sb.append(((Class<?>)o).getName());
        else
          sb.append(o.getClass().getName());
      }
      
      // convert sb to a string
      theKey = sb.toString();
    }
    
    return theKey;
  }
  
  /**
   * Check to see if there is already a code for these parameters
   * @return True is there is a request code generated for this object array.
   */
  public static boolean containsCodeFor( Object... objs ){
    boolean codePresent = false;
    
    if( objs != null && objs.length != 0 )
      codePresent = containsCodeStr(getKey(objs));
    
    return codePresent;
  }
  
  /**
   * Check to see if there is already a code registered for this key.
   * @param name The string key to search for.
   * @return True is there is a code corresponding to the supplied key.
   */
  private static boolean containsCodeStr( String name ){
    boolean codePresent = false;
    
    if( name != null && name.length() != 0 ){
      init();
      synchronized( rc ){
        codePresent = codeMap.containsKey(name);
      }
    }
    
    return codePresent;
  }
  
  /** Prints all keys and values if there are fewer than 30 */
  public static void printCodeMap(){
    init();
    synchronized( rc ){
      int numItems = codeMap.size();
      
      if( numItems == 0 )
        Log.d(TAG, "codeMap is empty");
      else if( numItems < 30 ){
        for( String key : codeMap.keySet() ) {
          Log.d(TAG, "Key: "+key+" Value: "+String.valueOf(codeMap.get(key)) );
        }
      }
      else
        Log.d(TAG, "codeMap contains more than 30 items.");
    }
  }

  /** 
   * Save the code map to disk. If there was a problem saving, returns false.
   */
  public static boolean saveCodeMapToFile(){
    init();
    boolean successful = true;
    
    synchronized( rc ){
      ObjectOutputStream out = null;
      
      try {
        File dir = new File(AppKeys.getContext().getFilesDir(), SAVE_DIRECTORY);
        
        if( ! dir.exists() )
          dir.mkdir();
        
        if( ! dir.isDirectory() )
          throw new IOException("File path: "+dir.getPath()+" must be a directory.");
        
        File saveFile = new File(dir, SAVE_CODE_MAP);
        
        if( saveFile.exists()){
          if( ! saveFile.isFile() )
            throw new IOException("File path: "+saveFile.getPath()+" must be a data file.");
          // An existing regular file is replaced; a directory at that path fails the save.
          saveFile.delete();
        }
        
        out = new ObjectOutputStream(new FileOutputStream(saveFile));
        out.writeObject(codeMap);
        out.close();
        
        // Cleared only after a successful write, so a failed save is retried on the next onPause.
        rc.isModified = false;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        successful = false;
      } catch (IOException e) {
        e.printStackTrace();
        successful = false;
      }
      finally
      {
        IOUtils.closeQuietly(out);
      }
    }
    return successful;
  }
  
  /**
   * Load the codeMap contents from disk. If there is a problem, it will return
   * false and log the reason.
   * 
   * This method should just load the code map and do any initialization.
   * Then it should start managing requests.
   */
  public static boolean loadCodeMapFromFile(){
    init();
    boolean successful = true;
    
    synchronized( rc ){
      final Context context = AppKeys.getContext();

      // Once any code has been issued, loading is refused so issued codes are not replaced by the
      // file's.
      if( nextCode != INITIAL_CODE ){
        Log.e(TAG, "loadCodeMapFromFile must be called BEFORE generating a new one.");
        successful = false;
      }
      
      File dir = new File(context.getFilesDir(), SAVE_DIRECTORY);
      File saveFile = null;
      
      if( dir.isDirectory() ){
        saveFile = new File(dir, SAVE_CODE_MAP);
        
        // With no saved file, the map stays empty and the counter stays at 4883.
        if( ! saveFile.exists() || ! saveFile.isFile() )
          successful = false;
      }
      else{
        Log.e(TAG, "Could not find "+SAVE_DIRECTORY+" directory.");
        successful = false;
      }

      if( successful ){
        ObjectInputStream in = null;
        FileInputStream fileIn = null;

        try{
          fileIn = new FileInputStream(saveFile);
          in = new ObjectInputStream(fileIn);
          codeMap = (HashMap<String, Integer>)(in.readObject());
          in.close();
        } catch( FileNotFoundException e ){
          Log.e(TAG, "Failed to load codeMap.");
          e.printStackTrace();
          successful = false;
        } catch( IOException e ){
          Log.e(TAG, "Failed to load codeMap.");
          e.printStackTrace();
          successful = false;
        } catch (ClassNotFoundException e) {
          Log.e(TAG, "Failed to load codeMap.");
          e.printStackTrace();
          successful = false;
        }
        finally {
          IOUtils.closeQuietly(in);
          IOUtils.closeQuietly(fileIn);
        }
      }
      
      if( successful ){
        // continue after the highest loaded code so new keys don't reuse one
        int highestCode = INITIAL_CODE;
        for( Integer value : codeMap.values() ){
          if( value != null && value > highestCode )
            highestCode = value;
        }
        // For example, loaded codes 4883 and 4890 set the counter to 4891; an empty loaded map
        // gives 4884.
        nextCode = highestCode + 1;
      }
      
      rc.isModified = false;
    }
    return successful;
  }
  
  /**
   * Registers the code map saver with the activity's signals.
   * @param activity The activity to add the listener to.
   */
  public static void registerWith( SignalActivity activity ){
    init();
    synchronized( rc ){
      // Registers on every signal, but onSignal acts only on "onPause".
      activity.getSignals().registerAll(rc);
    }
  }

  @Override
  public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {
    // Saves only when a new key has been added since the last load or save.
    if( signalName.equals("onPause") && isModified )
      saveCodeMapToFile();
  }
}
