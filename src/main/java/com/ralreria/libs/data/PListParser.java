/*
 * Reads plist XML from an asset or file path into nested Java lists. parse builds a DOM, strips
 * whitespace-only text nodes and returns the first element inside <plist>. parseToArray then hands
 * that element to simplifyRecursive. That method turns string and key into String, integer into
 * Integer, real into Double, true and false into Boolean, and other elements into nested lists. A
 * dict therefore becomes one list of alternating keys and values. I/O and XML parse errors are
 * caught and surface as a null result.
 */
package com.ralreria.libs.data;

import android.content.res.AssetManager;
import android.util.Log;

import com.ralreria.utils.AppKeys;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PListParser {
	static final String TAG = PListParser.class.getSimpleName();
    /**
     * opens a stream to given plist file .
     * @param plistPath - either a full file path or a "asset://" scheme path
     * @param am AssetManager
	 * @throws IOException 
     */
    public static InputStream openStream(String plistPath, AssetManager am) throws IOException {
    	InputStream plistStream;
    	
    	if( plistPath.startsWith("asset://" ) ){
    		plistStream = am.open( plistPath.substring("asset://".length()) );
    	}
    	else{
    		if( plistPath.startsWith("file://" ) )
    			plistPath = plistPath.substring("file://".length());
    		
    		plistStream =  new FileInputStream( plistPath );
    	}
		
    	return plistStream;
    }
    
	/** utility */
	public static Node parse( InputStream in )  {
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    Document dom = null;
	    
	    try {
			documentBuilderFactory.setIgnoringComments(true);
			// This factory is not set to validate, so whitespace between elements still yields
			// #text nodes; removeTexts strips them afterwards.
			documentBuilderFactory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			
			dom = documentBuilder.parse( in );
		} catch (ParserConfigurationException | SAXException | IOException e) {} 
	    
	    // on parse failure return null
	    if( dom == null )
	    	return null;
		
	    // Must run before the lookup below: otherwise the first child of <plist> would be the
	    // newline text node rather than the root element.
	    removeTexts( dom );     
		
		// 1st plist child is <plist> doc, 1st node inside that is docRoot
		NodeList plDocRoot = dom.getElementsByTagName("plist");		
		// For <plist><array>…</array></plist> this returns the <array> element.
		Node docRoot = plDocRoot.item(0).getChildNodes().item(0);
			
		return docRoot;
	}
	
	public static Node parse( String plistPath, AssetManager am ){
		
		Node plist = null;
		InputStream plistStream = null;
		
		try {
			plistStream = openStream( plistPath, am );
			
			plist = parse( plistStream );
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closeQuietly accepts a null stream, which is left when openStream threw.
			IOUtils.closeQuietly( plistStream );
		}
		
		return plist;
	}

		
	/** 
	 * get array of data from the plist file 
	 * supplied filepath can use "asset://" scheme for apk-asset paths
	 * or no scheme or "file://" for absolute filepaths
	 */
	public static ArrayList<Object> parseToArray( String plistPath )  {
		InputStream plistStream = null;

		Node pl = null;
		
		try {	
			if( plistPath.startsWith("asset://" ) )
				plistStream = AppKeys.getAssetManager().open( plistPath.substring( "asset://".length()) );
			else{
				if( plistPath.startsWith("file://" ) )
					 plistPath = plistPath.substring("file://".length());
				
				plistStream = new FileInputStream( plistPath );
				
			}
			
			pl =  parse( plistStream );
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		finally{
			IOUtils.closeQuietly( plistStream );
		}
				
		ArrayList<Object> ar = null;
		
		// A failed open or parse returns null, not an empty list.
		if( pl == null ){
			Log.e(TAG, "Failed to parse: " + plistPath );
		}
		else{
			// The result lists the root's converted children, e.g.
			// <array><string>a</string><integer>3</integer></array> gives ["a", 3].
			ar = simplifyRecursive(pl);
			
			Log.d(TAG, "Successfully parsed plist. Contains " + ar.size() + " data." );
		}
		
		return ar;
	}
	   
	
	/**
	 * removes whitespace-only #text nodes below the given node.
	 * @return amount of empty #texts removed
	 */
	public static int removeTexts( Node root ){

	  // do removal work in a loop to prevent stack overflow
      ArrayList<Node> nodeQ = new ArrayList<Node>();
      
      Node node    = null;

      int removed = 0;
      
      // Walks with an explicit stack instead of recursion, pushing each node's children before
      // examining it. Children are copied into the queue first, so removing a node does not
      // disturb the walk.
      nodeQ.add(root);
      
      while( nodeQ.size() > 0 ){
      			
    	 node = nodeQ.remove( nodeQ.size()-1 );
    
         NodeList cn = node.getChildNodes();
         if( cn != null ){
	         int len = cn.getLength();
	         for( int i=0; i<len; i++)
	        	 nodeQ.add( cn.item(i) );
         }
    
         String name = node.getNodeName();
    
  		if( name.equalsIgnoreCase("#text")){
  			String val = node.getNodeValue();
  			if( val == null )
  				val = "";
  			
	  		// Only whitespace-only text goes; " abc " is kept and not counted.
	  		if( val.trim().length() == 0 ){
	  			node.getParentNode().removeChild( node );
	  			
	  			removed++;
	  		}
  		}
      }
	
      return removed;
    }
	
	/**
	 * simplifies from root node
	 */
	private static ArrayList<Object> simplify( Node root ){
		ArrayList<Node> nodeQ = new ArrayList<Node>();
		
		Node node = null;
		
		int removed = 0;
		  
		nodeQ.add(root);
		
		ArrayList<Object> r = new ArrayList<Object>(), last = r;

		while( nodeQ.size() > 0 ){

			node = nodeQ.remove( nodeQ.size()-1 );

			NodeList cn = node.getChildNodes();
			if( cn != null ){
				int len = cn.getLength();
				for( int i=0; i<len; i++){
					
					Node n = cn.item(i);
					
					String nname = n.getNodeName();
					
					// based on type handle specially
					if( nname.equalsIgnoreCase("string") ){
						last.add( n.getFirstChild().getNodeValue() );
					}else{
						ArrayList<Object> ar = new ArrayList<Object>();
						last.add( ar );
						
						nodeQ.add( cn.item(i) );
					}
					
				}
			}

			if( node.getNodeName().equalsIgnoreCase("#text") ){
				String val = node.getNodeValue();
				if( val == null )
					val = "";
				
				if( val.trim().length() == 0 ){
					node.getParentNode().removeChild( node );
					removed++;
				}
			}

		}
		
		return r;
	}
	
	/**
	 * Converts each child of el and recurses for any element not matched below, such as <array> or
	 * <dict>. For example, <dict><key>n</key><integer>2</integer></dict> becomes ["n", 2]. A node
	 * without children yields an empty list.
	 */
	public static ArrayList<Object> simplifyRecursive( Node el  ){
		
        // we wrap simplification of entire plist in a collection	
		ArrayList<Object> ar = new ArrayList<Object>(), o = ar;
	    
		// at this point we expect <string> <dict> <int> <true/> <false/>
		// or array
		NodeList kids = el.getChildNodes();
		
		if( kids == null )
			return ar;
		
		int klen = kids.getLength();
		for( int i=0; i<klen; i++ ){
		
			el = kids.item(i);
			
			String name = el.getNodeName();
		
			// An empty <string/> or <key/> gives "", an empty <integer/> gives -1, and an empty
			// <real/> gives Integer -1 rather than a Double.
			if( name.equalsIgnoreCase("string") || name.equalsIgnoreCase("key") ){
				Node n = el.getFirstChild();
				o.add( (n==null) ? "" : n.getNodeValue() );
			}
			else if( name.equalsIgnoreCase("integer") ){
				Node n = el.getFirstChild();
				// Text that is not an int, such as "1.5" or a value beyond int range, throws
				// NumberFormatException.
				o.add( (n==null) ? -1 : Integer.parseInt( n.getNodeValue()) );
			}
			else if( name.equalsIgnoreCase("true") )
				o.add( new Boolean(true) );
			else if( name.equalsIgnoreCase("false") )
				o.add( new Boolean(false) );
			else if( name.equalsIgnoreCase("real") ){
				Node n = el.getFirstChild();
				if( n == null )
					o.add( Integer.valueOf(-1) );
				else
					o.add( Double.parseDouble( n.getNodeValue()) ); // double or float
			}
			else
				o.add( simplifyRecursive( el ) );
		}
	        
		
	    return o;
	}
	
	
}
