/*
 * Runs a move-all, a scale and a rotate gesture on the same TouchEvent and merges their callbacks
 * into one started or updated notification. That notification carries displacement, scale,
 * rotation and finger center, which each sub-gesture callback stores in shared fields. The mayFire
 * counter decides delivery. Above zero, as inside onTouchEvent, cancel and fire, callbacks reach
 * the listeners at once. At zero they are only flagged and go out on the next fire().
 */
package com.ralreria.libs.utils.events;

import com.ralreria.math.Vector2D;

public class TouchMSRGesture implements 
		TouchMoveAllGesture.OnStartedListener, TouchMoveAllGesture.OnUpdatedListener
		, TouchScaleGesture.OnUpdatedListener, TouchScaleGesture.OnStartedListener
		, TouchRotateGesture.OnStartedListener, TouchRotateGesture.OnUpdatedListener
		{
	public float EPSILON = 1e-10f;
	
	public interface OnStartedListener{
		void onStarted(TouchMSRGesture who);
	}
	public interface OnUpdatedListener{
		void onUpdated(TouchMSRGesture who,Vector2D displacement,double scale,double radians,Vector2D fingerCenter);
	}
	public void setOnStartedListener(OnStartedListener value)
	{
		mOnStarted = value;
	}
	OnStartedListener mOnStarted;
	public void setOnUpdatedListener(OnUpdatedListener value)
	{
		mOnUpdated = value;
	}
	
	public void setResetable(boolean resetable){
		touchMove.setResetable(resetable);
		touchScale.setResetable(resetable);
		touchRotate.setResetable(resetable);
	}
	OnUpdatedListener mOnUpdated;
	TouchMoveAllGesture touchMove=new TouchMoveAllGesture();
	TouchScaleGesture touchScale=new TouchScaleGesture();
	TouchRotateGesture touchRotate=new TouchRotateGesture();
	public void cancel(){
		mayFire++;

		// When resetable, listeners get a started notification with the values reset before the
		// sub-gestures are canceled.
		if (touchMove.getResetable()){
			fireStarted();
		}
		touchMove.cancel();
		touchScale.cancel();
		touchRotate.cancel();
		mayFire--;
		fire();
	}
	public TouchMSRGesture(){
		touchMove.setOnStartedListener(this);
		touchMove.setOnUpdatedListener(this);
		touchScale.setOnStartedListener(this);
		touchScale.setOnUpdatedListener(this);
		touchRotate.setOnStartedListener(this);
		touchRotate.setOnUpdatedListener(this);
		
	}
	Vector2D displacement = new Vector2D();
	Vector2D fingerCenter=new Vector2D();
	double scale=1;
	double rotate=0;
	double touchesScale=1;
	public boolean onTouchEvent(TouchEvent event){
		// Raising the counter lets each sub-gesture callback during this event reach the listeners
		// directly, so one event may produce several onUpdated calls.
		mayFire++;
		touchesScale = event.getTouchesScale();
		// The scale gesture gets the event's matrix scale before any sub-gesture sees the event.
		touchScale.updateTotalScale(touchesScale);
		boolean ret=false;
		// All three gestures see every event; the result is true if any of them consumed it.
		boolean result=touchMove.onTouchEvent(event);
		if(result){
			ret=true;
		}
		result=touchScale.onTouchEvent(event);
		if(result){
			ret=true;
		}
		result=touchRotate.onTouchEvent(event);
		if(result){
			ret=true;
		}
		mayFire--;
		fire();
		return ret;
	}
	
	boolean shouldFireUpdate = false;
	boolean shouldFireStarted = false;
	public void fire()
	{
		// Raised so the recorded calls reach the listeners instead of being recorded again.
		mayFire++;
		if (shouldFireStarted)
			fireStarted();
		if (shouldFireUpdate)
			fireUpdated();
		mayFire--;
	}
	public void fireStarted()
	{
		// The accumulated values return to identity even when the notification is only flagged.
		fingerCenter.zero();
		scale=1;
		rotate=0;
		displacement.zero();
		if (mayFire ==0)
		{
			shouldFireStarted = true;
			return;
		}
		if (mOnStarted != null)
			mOnStarted.onStarted(this);
		shouldFireStarted = false;
	}
	public void fireUpdated()
	{
		if (mayFire ==0)
		{
			shouldFireUpdate = true;
			return;
		}
		if (mOnUpdated != null)
		{
			// The pending flag clears only when a listener exists, so a flagged update stays
			// pending until one is set.
			shouldFireUpdate = false;
			mOnUpdated.onUpdated(this, displacement,scale,rotate,fingerCenter);
		}
	}
	int mayFire = 0;
	@Override
	public void onUpdated(TouchMoveAllGesture who, 
			Vector2D displacement)
	{
		this.displacement.set(displacement);
		fireUpdated();
	}
	@Override
	public void onStarted(TouchMoveAllGesture who)
	{
		fireStarted();
	}
	
	@Override
	public void onStarted(TouchScaleGesture v)
	{
		fireStarted();
	}
	
	@Override
	public void onUpdated(TouchScaleGesture who, double scale,
			Vector2D fingerCenter)
	{
		this.scale=scale;
		this.fingerCenter.set(fingerCenter);
		
		fireUpdated();
	}
	
	@Override
	public void onUpdated(TouchRotateGesture who, double radians,
			Vector2D fingerCenter)
	{
		this.fingerCenter.set(fingerCenter);
		rotate=radians;
		fireUpdated();
	}
	
	@Override
	public void onStarted(TouchRotateGesture v)
	{
	
		fireStarted();
	}
	
	
}
