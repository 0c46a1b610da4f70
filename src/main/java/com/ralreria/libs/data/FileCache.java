package com.ralreria.libs.data;

import com.ralreria.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

/**
 * A directory of cache files that can be pruned by age or by total size.
 */
public class FileCache {

	/**
	 * @param cacheName name of the folder to create under this apps cache dir
	 */
	public FileCache( String cacheName ){
		
		baseDir = FilePaths.getCacheDir(); 
		baseDir = new File( baseDir, cacheName );
    	
        if( !baseDir.exists() )
        	baseDir.mkdirs();
	}
	
	/**
	 * Does not create the directory; getCacheFile creates it on first use.
	 */
	public FileCache( File dir){
    	baseDir = dir;
	}

	/**
	 * return new File( baseDir, name );
	 * @param name of the cache file    
	 */
	public File getCacheFile( String name ){
		// Only flat names are allowed, so every cache file stays directly in baseDir.
		if( name.contains("/") )
			throw new RuntimeException("name cannot contain '/' chars");
		
		if( !baseDir.exists() )
        	baseDir.mkdirs();
		
		return new File( baseDir, name );
	}
	
	public long getSizeBytes(){
		return FileUtils.sizeOf( baseDir );
	}
	
    /**
     * Deletes files in the cache directory that are older than the given age.
     *
     * @param age files older than this age will be deleted, in milliseconds; 0 empties the directory
     */
    public void cleanOlder(long age){
    	if( age < 0 )
    		  throw new IllegalArgumentException("maxAgeMillis should not be negative: " + age );
    	
    	// With age 0, cleanDirectory removes subdirectories as well. IOException is ignored, so
    	// the directory may end up only partly emptied.
    	if( age == 0 ){
    		try {
				FileUtils.cleanDirectory( baseDir );
			} catch (IOException e) {
			}
    	}
    	else{
    		
    		// first sort all the files - oldest first
    		File[] files = baseDir.listFiles();    		    
            if( files == null )
            	return;
            Arrays.sort( files, new AgeComparator());
    		
            if( files.length > 2 && files[0].lastModified() > files[1].lastModified() )
            	throw new RuntimeException( "files are not properly sorted by date" );
            
            // delete old ones
    		long now = System.currentTimeMillis();
    		
            // For example, an age of 3600000 deletes entries last modified more than an hour ago.
            // The sort order does not matter for this loop.
            for( File f : files )
            	if( now - f.lastModified()  > age )  // "age old" msecs old?
            		f.delete();

    	}
    }
    
    class AgeComparator implements Comparator<File>
	{
	    public int compare(File p1, File p2)
	    {
	    	long l1 = p1.lastModified();
	    	long l2 = p2.lastModified();	    			   
	    	// Sorts oldest first. Comparing instead of subtracting avoids narrowing a long
	    	// difference to int.
	    	return l1 > l2 ? 1 : l1 == l2 ? 0 : -1;	    	
	    }
	}
    

    
    /**
     * iterate over all files and delete oldest until the directory size is within the limit
     *
     * @param freeBytes maximum size of the cache directory in bytes; 0 empties the directory
     */
    public void cleanToSize(long freeBytes){
    	// A negative limit is not rejected; the loop below then deletes every listed file.
    	if( freeBytes == 0 ){
    		try {
				FileUtils.cleanDirectory( baseDir );
			} catch (IOException e) {
			}
    	}
    	else{
    		
    		// first sort all the files - oldest first
    		File[] files = baseDir.listFiles();    		    
            if( files == null )
            	return;
            Arrays.sort( files, new CleanupComparator());
    		
            if( files.length > 2 && files[0].lastModified() > files[1].lastModified() )
            	throw new RuntimeException( "files are not properly sorted by date" );

		    // The size is tracked by subtracting rather than measuring again. For example, with a
		    // 10 MB directory, an 8 MB limit and 1.5 MB files, the two oldest files are deleted
		    // and 7 MB remain.
		    long directorySize = getSizeBytes();
		    int i=0;
		    int count = files.length;
		    
		    while( i < count && directorySize > freeBytes ){
		      File file = files[ i ];
		      directorySize -= FileUtils.sizeOf(file);
		      file.delete();
		      i++;
		    }
    	}
    }
	    
    class CleanupComparator implements Comparator<File>
	{
	    public int compare(File p1, File p2)
	    {
	    	long l1 = p1.lastModified();
	    	long l2 = p2.lastModified();
	    	
	    	return l1 > l2 ? 1 : l1 == l2 ? 0 : -1;
	    }
	}
    
	/**
	 * quick and dirty cleanup
	 */
    public static void easyCleanToSize(  long freeBytes, File fileCacheDir ){
    	(new FileCache(fileCacheDir)).cleanToSize(freeBytes);
    }
    
    
	public File baseDir;
	
	
}
