/*
 * Tracks up to 16 touch pointers in fixed slots, each holding an id, a raw point, a state and a
 * moved flag, and maps points through a matrix when they are read. Input comes either from a raw
 * MotionEvent, which update() folds into the slots, or from a parent TouchEvent, whose
 * already-mapped points are copied in so nested events chain their transforms. Lifted pointers
 * keep their slot, marked ACTION_POINTER_UP, until a later event drops them. A canceled event
 * ignores input until the next ACTION_DOWN, or until a reset when it is resetable.
 */
package com.ralreria.libs.utils.events;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.ralreria.math.Vector2D;

public class TouchEvent
{
	Pointer[] pointers = new Pointer[16];
	int pointerCount = 0;
	int lastAction = 0;
	int lastPointerIndex = -1;
	boolean canceled = false;

	public void setResetable(boolean v)
	{
		resetable = v;
	}

	boolean resetable = false;

	public TouchEvent()
	{
		for (int i = 0; i < pointers.length; i++)
		{
			pointers[i] = new Pointer();
		}
	}

	/**
	 * Reports a reset only once: the flag set by reset() is cleared on read, so a second call
	 * returns false.
	 */
	public boolean hasReset()
	{
		if (mHasReset)
		{
			mHasReset = false;
			return true;
		}
		return false;
	}

	boolean mHasReset = false;

	public void setMatrix(Matrix value)
	{
		matrix.set(value);
	}

	/**
	 * Copies only the occupied slots, the count, the last action and index, and the matrix;
	 * canceled, resetable and the parent scale and matrix keep their defaults in the copy.
	 */
	public TouchEvent getCopy()
	{
		TouchEvent ret = new TouchEvent();
		for (int i = 0; i < pointerCount; i++)
		{
			ret.pointers[i].set(pointers[i]);
		}
		ret.pointerCount = pointerCount;
		ret.lastAction = lastAction;
		ret.lastPointerIndex = lastPointerIndex;
		ret.matrix.set(matrix);
		return ret;
	}

	public void set(TouchEvent copy)
	{
		for (int i = 0; i < copy.pointerCount; i++)
		{
			pointers[i].set(copy.pointers[i]);
		}

		pointerCount = copy.pointerCount;
		lastAction = copy.lastAction;
		lastPointerIndex = copy.lastPointerIndex;
		matrix.set(copy.matrix);
	}

	void setPointerCountx(int n)
	{
		if (pointerCount != n)
			pointerCount = n;
	}

	public int getPointerCount()
	{
		return pointerCount;
	}

	public void cancel()
	{
		canceled = true;
		for(Pointer pointer:pointers){
			pointer.reset();
		}
		pointerCount=0;
		lastAction=MotionEvent.ACTION_CANCEL;
		lastPointerIndex=-1;
	}

	public void reset()
	{
		cancel();
		canceled = false;
		mHasReset = true;
	}

	public boolean getCanceled()
	{
		return canceled;
	}

	/**
	 * Returns the first slot with no id, growing pointerCount only when that slot lies just past
	 * the occupied range. When all 16 slots hold ids it returns -1.
	 */
	int getEmptyIndex()
	{
		for (int i = 0; i < pointers.length; ++i)
		{
			if (pointers[i].id < 0)
			{
				if (i == pointerCount)
					pointerCount++;
				return i;
			}
		}
		return -1;

	}

	void updateMove(MotionEvent event,int pointerEventIndex)
	{
		int id = event.getPointerId(pointerEventIndex);
		int index = getIndex(id);

		// An id with no slot is taken up only when the event is resetable; otherwise its moves are
		// ignored.
		if (index < 0)
		{
			if (!resetable)
				return;
			index = getEmptyIndex();
			pointers[index].reset();
			pointers[index].id = id;
		}
		pointers[index].point.set(event.getX(pointerEventIndex), event.getY(pointerEventIndex));
		// point and originalPoint both hold raw coordinates; only reads through getPoint, getX and
		// getY apply the matrix.
		pointers[index].originalPoint.set(event.getX(pointerEventIndex), event.getY(pointerEventIndex));
		pointers[index].moved = true;
		pointers[index].state = MotionEvent.ACTION_MOVE;
	}

	Matrix matrix = new Matrix();

	public float getTouchesScale()
	{
		return getMatrixScale(matrix);
	}

	static Vector2D touch1_scale = new Vector2D();
	static Vector2D touch2_scale = new Vector2D();

	static float[] pointMap = new float[2];

	public static void mapPoint(Matrix matrix,Vector2D point){
		pointMap[0]=point.x;
		pointMap[1]=point.y;
		matrix.mapPoints(pointMap);
		point.x=pointMap[0];
		point.y=pointMap[1];
	}
	/**
	 * Maps (0,0) and (1,0) and returns their distance, which ignores translation. A matrix scaling
	 * by 2 maps them to (0,0) and (2,0), giving 2, and a pure 90-degree rotation gives 1. The
	 * scratch vectors are static and shared by all instances.
	 */
	public static float getMatrixScale(Matrix matrix){
		touch1_scale.set(0, 0);
		touch2_scale.set(1, 0);
		mapPoint(matrix, touch1_scale);
		mapPoint(matrix, touch2_scale);

		touch1_scale.sub(touch2_scale);
		return touch1_scale.length();
	}

	void remove(int index)
	{
		// Shifts later slots down one place to keep occupied slots contiguous, then clears the id
		// of the freed last slot.
		int max = pointerCount - 1;
		for (int i = index; i < max; i++)
		{
			pointers[i].set(pointers[i + 1]);
		}
		pointers[max].reset();
		pointerCount--;
	}
	static float[] update_map = new float[2];

	void update(MotionEvent ev){
 
		int action = ev.getActionMasked();
		// Pointers left in the lifted state by an earlier event are dropped here, except on an
		// ACTION_POINTER_UP event. Example: with two fingers down, lifting the second keeps the
		// count at 2 with one active pointer; the next move then drops the count to 1.
		if (action != MotionEvent.ACTION_POINTER_UP)
		{
			for (int i = 0; i < pointerCount; ++i)
			{
				if (pointers[i].state == MotionEvent.ACTION_POINTER_UP)
				{
					remove(i);
					i--;
				}
			}
		}
 if (action != MotionEvent.ACTION_UP)
		{
			for (int i = 0; i < pointerCount; ++i)
			{
				if (pointers[i].state == MotionEvent.ACTION_UP)
				{
					remove(i);
					i--;
				}
			}
		}
		int pointerEventIndex = ev.getActionIndex();
		int id = ev.getPointerId(pointerEventIndex);
		int index = getIndex(id);

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:{

				if (index < 0){
					index = getEmptyIndex();
				}
				pointers[index].reset();
				// ACTION_DOWN and ACTION_POINTER_DOWN both store the state ACTION_POINTER_DOWN,
				// and both lift actions likewise store ACTION_POINTER_UP.
				pointers[index].state = MotionEvent.ACTION_POINTER_DOWN;
				pointers[index].id = id;
				update_map[0] = ev.getX(pointerEventIndex);
				update_map[1] = ev.getY(pointerEventIndex);
				pointers[index].point.set(update_map[0], update_map[1]);
				pointers[index].originalPoint.set(ev.getX(pointerEventIndex), ev.getY(pointerEventIndex));
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:{
				if (index >= 0){
					updateMove(ev,pointerEventIndex);
					pointers[index].state = MotionEvent.ACTION_POINTER_UP;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:{
				int N = ev.getPointerCount();
				for (int i = 0; i < N; ++i){
					updateMove(ev,i);
				}
			}
			break;
		}
	}

	public void onTouchEvent(MotionEvent ev)
	{
	// A raw event has no parent, so the parent scale and matrix go back to identity.
	parentScale = 1;
		parentMatrix.reset();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			cancel();
			canceled = false;
		}
		if (canceled && resetable)
		{
			reset();
		}

		if (ev.getPointerCount() != getPointerCount())
		{
			int cur = ev.getPointerCount();
			int our = getPointerCount();
			boolean allowReset = true;
			// && binds tighter than ||, so any ACTION_POINTER_DOWN or ACTION_POINTER_UP blocks the
			// reset whatever the counts. ACTION_DOWN and ACTION_UP block it only when the counts
			// differ by exactly one. Example: 1 tracked pointer against 3 in a move event resets a
			// resetable event.
			if (our + 1 == cur && ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
				allowReset = false;
			if (our - 1 == cur && ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
				allowReset = false;

			if (resetable && allowReset)
			{
				reset();
			}
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			cancel();
		}
		if (!canceled)
		{
			update(ev);
			lastAction = ev.getActionMasked();
			lastPointerIndex = getIndex(ev.getPointerId(ev.getActionIndex()));

		}
	}

	double parentScale = 1;
	Matrix parentMatrix = new Matrix();

	public void onTouchEvent(TouchEvent parentEvent)
	{
		// The parent's total scale and matrix are kept so that getTotalScale and getTotalMatrix
		// can build on them.
		parentScale = parentEvent.getTotalScale();
		parentEvent.getTotalMatrix(parentMatrix);
		if (parentEvent.lastAction == MotionEvent.ACTION_DOWN)
		{
			cancel();
			canceled = false;
		}
		if (canceled && resetable)
		{
			reset();
		}

		// Unlike the raw-event path, any count mismatch resets a resetable event.
		if (parentEvent.getPointerCount() != getPointerCount() && resetable)
			reset();

		if (parentEvent.getLastAction() == MotionEvent.ACTION_CANCEL)
		{
			cancel();
		}
		if (!canceled)
		{
			lastAction = parentEvent.lastAction;

			lastPointerIndex = parentEvent.lastPointerIndex;
			pointerCount = parentEvent.pointerCount;
			for (int i = 0; i < pointerCount; ++i)
			{
				// getPoint maps the parent's raw point through the parent's matrix, so this event
				// stores it already transformed, while originalPoint is copied raw.
				parentEvent.getPoint(i, pointers[i].point);
				pointers[i].originalPoint.set(parentEvent.pointers[i].originalPoint);
				pointers[i].state = parentEvent.pointers[i].state;
				pointers[i].moved = parentEvent.pointers[i].moved;
				pointers[i].id = parentEvent.pointers[i].id;
			}
		}
	}

	public boolean hasMovedId(int guid)
	{
		int index = getIndex(guid);
		if (index < 0)
			return false;
		return pointers[index].moved;

	}

	public boolean isActiveId(int id)
	{
		int index = getIndex(id);
		if (index < 0)
			return false;
		return pointers[index].state != MotionEvent.ACTION_POINTER_UP;
	}

	public boolean isActive(int index)
	{
		if (index < 0)
			return false;
		return pointers[index].state != MotionEvent.ACTION_POINTER_UP;
	}

	public int getActivePointerCount()
	{
		int ret = 0;
		for (int i = 0; i < pointerCount; ++i)
		{
			if (isActive(i))
				ret++;
		}
		return ret;
	}
	float[] getPoint_point = new float[2];
	public void getPoint(int index, Vector2D point)
	{
		getPoint_point[0] = pointers[index].point.x;
		getPoint_point[1] = pointers[index].point.y;
		matrix.mapPoints(getPoint_point);
		point.x = getPoint_point[0];
		point.y = getPoint_point[1];
	}

	public float getX(int pointerIndex)
	{
		getPoint_point[0] = pointers[pointerIndex].point.x;
		getPoint_point[1] = pointers[pointerIndex].point.y;
		matrix.mapPoints(getPoint_point);
		return getPoint_point[0];
	}

	public float getY(int pointerIndex)
	{
		getPoint_point[0] = pointers[pointerIndex].point.x;
		getPoint_point[1] = pointers[pointerIndex].point.y;
		matrix.mapPoints(getPoint_point);
		return getPoint_point[1];
	}

	public float getOriginalX(int pointerIndex)
	{
		return pointers[pointerIndex].originalPoint.x;
	}

	public float getOriginalY(int pointerIndex)
	{
		return pointers[pointerIndex].originalPoint.y;
	}

	/**
	 * Subtracts this pointer's mapped position from ret in place, so ret must already hold the
	 * other point.
	 */
	public void getDisplacementTo(int index, Vector2D ret)
	{
		getPoint_point[0] = pointers[index].point.x;
		getPoint_point[1] = pointers[index].point.y;
		matrix.mapPoints(getPoint_point);
		ret.x -= getPoint_point[0];
		ret.y -= getPoint_point[1];
	}

	public int getIndex(int id)
	{
		for (int i = 0; i < pointerCount; ++i)
		{
			if (pointers[i].id == id)
				return i;
		}
		return -1;
	}

	public int getLastAction()
	{
		return lastAction;
	}

	public int getLastPointerIndex()
	{
		return lastPointerIndex;
	}

	public int getLastPointerId()
	{
		return getPointerId(lastPointerIndex);
	}

	public int getPointerId(int index)
	{
		return pointers[index].id;
	}

	public void getDisplacementTo(Vector2D ret, int index1, int index2, TouchEvent event)
	{
		event.getPoint(index2, ret);
		getDisplacementTo(index1, ret);
	}

	public static class Pointer
	{
		Vector2D point = new Vector2D();
		Vector2D originalPoint = new Vector2D();
		int id;
		int state;
		boolean moved = false;

		public Pointer()
		{
			reset();
		}

		public void set(Pointer copy)
		{
			point.set(copy.point);
			originalPoint.set(copy.originalPoint);
			id = copy.id;
			state = copy.state;
			moved = copy.moved;
		}

		public void reset()
		{
			// Only id and moved are cleared; state and the points keep their old values, and an id
			// below 0 marks the slot free for getEmptyIndex.
			id = -1;
			moved = false;
		}
	}

	public static String getActionName(int which)
	{
		String ret = "?";
		switch (which)
		{
		case MotionEvent.ACTION_DOWN:
			ret = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			ret = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			ret = "ACTION_POINTER_DOWN";
			break;
		case MotionEvent.ACTION_POINTER_UP:
			ret = "ACTION_POINTER_UP";
			break;
		case MotionEvent.ACTION_UP:
			ret = "ACTION_UP";
			break;
		default:
			ret = "action?=" + which;
		}

		return ret;
	}

	public double getTotalScale()
	{
		return parentScale * getMatrixScale(matrix);
	}

	public void getTotalMatrix(Matrix ret)
	{
		// preConcat makes the result apply this event's matrix first and the parent's total matrix
		// after it.
		ret.set(parentMatrix);
		ret.preConcat(matrix);
	}
}
