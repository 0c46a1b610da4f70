/*
 * Reads each view's tag as "name=value" pairs separated by semicolons, converts each value to
 * pixels, and writes it by reflection into a public int field of the view's LayoutParams.
 * applyRecursive walks from a view, or from an activity's content view, through
 * WidgetManager.traverseViews and calls applyTagStyle on every view it visits. For example, the
 * tag "width=50%w; height=20" sets width to half the screen width and passes height 20 through
 * DeviceInfo.dpToPixels.
 */
package com.ralreria.libs.layout;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import com.ralreria.libs.widget.WidgetManager;
import com.ralreria.utils.DeviceInfo;

public class TagStyler
{
	public void applyRecursive(Activity act)
	{
		applyRecursive(WidgetManager.getContentView(act));
	}
	
	public void applyRecursive(View start)
	{
		WidgetManager.traverseViews(start, new StyleVisitor());
		
	}
	
	class StyleVisitor implements WidgetManager.OnVisit
	{
		@Override
		public boolean onVisit(View view) {
			applyTagStyle(view);
			return true;
		}
	}
	
	public void applyTagStyle(View view)
	{
		try{
			// A tag that is not a String throws ClassCastException, which is caught below, so that
			// view is skipped.
			String style = (String)view.getTag();
			
			if (style == null){
				return ;
			}
			
			if (style.length() == 0){
				return ;
			}
			
			if (style.trim().length()== 0){
				return;
			}
			
			// Blank fragments, such as the ones produced by ";;" or a trailing ";", are skipped.
			String [] pgs = style.split(";");
			for (String p : pgs){
				if (p.trim().length() == 0){
					continue;
				}
				applyStyle(view, p);
			}
			
		}catch(ClassCastException ex){}
		
	}
	
	Pair<String, String> getNameValue(String token)
	{
		// The token must contain '=' with a value after it, or pgs[1] throws
		// ArrayIndexOutOfBoundsException; in "a=b=c" only "b" is used.
		String [] pgs = token.split("=");
		
		pgs[0] = pgs[0].trim();
		pgs[1] = pgs[1].trim();
		
		return new Pair<String, String>(pgs[0], pgs[1]);
	}
	
	boolean isDigit(char c)
	{
		return c >= '0'&& c <= '9';
	}
	
	public double getSize(String text)
	{
		text = text.trim();
		int s = -1;
		
		// Scans backward for the last digit; whatever follows it is the unit. Example: "12.5 %w"
		// has its last digit at index 3, so the number is "12.5" and the unit is "%w". Text with
		// no digits keeps the unit "dp" and fails to parse.
		for (int i = text.length() - 1; i >= 0; --i){
			if (isDigit(text.charAt(i))){
				s = i + 1;
				break;
			}
		}
		
		String unit;
		if (s == -1){
			unit = "dp";
		}else{
			unit = text.substring(s).trim();
			text = text.substring(0,s).trim();
		}
		
		try{
			double size = Double.parseDouble(text);
			
			if (unit.equals("dp")){
				return DeviceInfo.dpToPixels(size);
			}
			
			final double sw = DeviceInfo.getScreenWidth();
			final double sh = DeviceInfo.getScreenHeight();
			
			// csize is the screen diagonal, used by "%d" and "%"; ssize is the shorter side, used
			// by "%s".
			double csize = Math.sqrt(sw*sw + sh*sh);
			double ssize = sw < sh ? sw : sh;
			
			if (unit.equals("%d")){
				return size*csize / 100;
			}
			
			// "%w", "%h" and "%" rescale size and then fall through to the final return, because
			// no later unit matches them.
			if (unit.equals("%w")){
				size = size*sw / 100;
			}
			
			if (unit.equals("%h")){
				size = size*sh / 100;
			}
			
			if (unit.equals("%")){
				size = size*csize / 100;
			}
			
			if (unit.equals("%s")){
				return size*ssize / 100;
			}
			
			if (unit.equals("px")){
				return size;
			}
			
			// Unrecognised units return the number unchanged and treat it as pixels.
			return size;
			
		}catch(NumberFormatException ex){
			throw new RuntimeException("could not parse [" + text + "] as double", ex);
		}
	}
		
	void setField(Object obj, String name, int value)
	{
		Class<?> clazz = obj.getClass();
		
		try {
			// getField finds only public fields, including inherited ones such as width, height or
			// leftMargin, and setInt needs an int-typed field.
			Field f = clazz.getField(name);
			f.setInt(obj, value);
			
		}catch(NoSuchFieldException ex){
			throw new RuntimeException(name + " no field in " + clazz.getName(), ex);
		}catch(IllegalAccessException ex2){
			throw new RuntimeException(name + " IllegalAccessException" , ex2);
		}catch(IllegalArgumentException ex3){
			throw new RuntimeException(name + " IllegalArgumentException" , ex3);
		}
	}
	
	public void applyStyle(View view, String nameValue)
	{
		if (nameValue.lastIndexOf(";") == nameValue.length() - 1){
			nameValue = nameValue.substring(0, nameValue.length() - 1);
		}
		Pair<String, String> np = getNameValue(nameValue);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		double sv = getSize(np.second);

		// Rounds to the nearest pixel, for example 33.6 becomes 34.
		setField(params, np.first, (int)Math.round(sv));
	}
	
	
}
