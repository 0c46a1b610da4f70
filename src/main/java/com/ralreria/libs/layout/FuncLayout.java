/*
 * Positions each non-GONE child at absolute coordinates stored in its LayoutParams.state, offset
 * by this view's padding, and sizes itself to the furthest child right and bottom edges plus
 * padding. onMeasure increments a static counter once per outermost pass and presets its size from
 * lastWidth and lastHeight. It then calls onMeasureStep, which measures all children once with
 * measureChildren and again with state.width and state.height as measure specs, after each child's
 * optional MeasureFunc has had a chance to rewrite state. onLayout reads the same state.x, state.y
 * and the measured sizes, so it depends on a completed measure pass.
 */
package com.ralreria.libs.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * 功能布局。实现包含以下功能：
 * 
 * 	1.	设置Child的位置，同时测量Child
 *  2.  可用代码控制Child的measure
 * 	3.  可用代码控制Child的位置
 * 
 * <p>
 * 每个FuncLayout可包含N个Child。每个Child在其LayoutParams中有若干组状态，记录位置和测量参数。
 * <p>
 * 
 * 并非每个Child都要使用所有字段。可以不使用某些字段。
 */
public class FuncLayout extends ViewGroup {
	
	
	
	/**
	 * 子节点参数
	 *
	 */
	static public class LayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * 最终状态。
		 */
		public LayoutState state = new LayoutState();
		
		/**
		 * 上次状态。
		 */
		LayoutState lastState = new LayoutState();
		
		/**
		 * 初始状态。
		 */
		LayoutState startState;
		
		
		/**
		 * 当前状态。中间状态
		 */
		LayoutState curState;
		
		/**
		 * 控制measure行为的func。
		 */
		MeasureFunc	func;
		
		/**
		 * Only the position goes into state; state.width and state.height stay 0, which as a
		 * measure spec is UNSPECIFIED with size 0, so the child reports its own preferred size
		 * unless a MeasureFunc fills them.
		 */
		public LayoutParams(int w, int h, int x, int y) {
			super(w, h);
			state.x = x; state.y = y;
		}
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	
	static public class LayoutState
	{
		/**
		 * x and y are offsets from the padded top-left corner; width and height are passed
		 * straight to child.measure, so they must be MeasureSpec values, not pixel counts.
		 */
		public int x, y, width, height;
		
		/**
		 * 复制指定状态的值。
		 * @param state	源状态。
		 */
		public void set(LayoutState state) {
			this.x = state.x; this.y = state.y;
			this.width = state.width; this.height = state.height;
		}
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof LayoutState) {
				LayoutState state = (LayoutState)o;
				if (state.x == x && state.y == y && state.width == width
					&& state.height == height) {
					result = true;
				}
			}
			return result;
		}
	}
	
	/** 控制子节点的测量行为。一般用于测量开始前，调整参数。 */
	public static interface MeasureFunc
	{
		/**
		 * 调整子节点在本次测量中的参数。
		 * 
		 * @param parent	父节点
		 * @param child
		 *            子节点
		 * @param widthMeasureSpec	本次测量的宽度measure
		 * @param heightMeasureSpec	本次测量的高度measure
		 * @param measureIndex	本次measure的id 
		 */
		public void onMeasureFunc(FuncLayout parent, View child, int widthMeasureSpec, int heightMeasureSpec, int measureIndex);
	}
	
	/** 测量计数 */
	static int measureCount = 0;
	/**
	 * Static, so one flag is shared by every FuncLayout; while an outer FuncLayout is measuring,
	 * nested ones see it set and do not bump measureCount, so all MeasureFuncs in one pass get the
	 * same index.
	 */
	static boolean measuring = false;
	int lastWidth, lastHeight;

	public FuncLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FuncLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FuncLayout(Context context) {
		super(context);
	}

	/**
	 * 测量一次。
	 * 
	 * <p>
	 * 测量所有可见子节点，以子节点的位置和测量后的大小加上页边距确定自身的大小。
	 * 
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	private boolean onMeasureStep(int widthMeasureSpec, int heightMeasureSpec) {
		
		int count = getChildCount();		//总的子节点数目
		int maxHeight = 0;					//最大的元素高度
		int maxWidth = 0;					//最大的元素宽度
		int childLeft = 0;	//子节点右边在父节点中的位置
		int childTop = 0;	//子节点底边在父节点中的位置	
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		//measureChildren()	会对children进行测量。
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		for (int i = 0; i < count; ++ i) {
			View child = getChildAt(i);
			
			//只对可视节点进行测量
			if (child.getVisibility() != View.GONE) {
				// The cast holds because checkLayoutParams rejects other types and ViewGroup then
				// converts them through generateLayoutParams.
				LayoutParams childParam = (LayoutParams)child.getLayoutParams();	//子节点参数
				
				// measureCount lets the func tell whether it has already adjusted this child in
				// the current pass, since a child can be measured more than once per pass.
				if (childParam.func != null)
					//这里通过提供的函数，来在测量之前修改子节点的LayoutParams
					childParam.func.onMeasureFunc(this, child, widthMeasureSpec, heightMeasureSpec, measureCount);

				//以state中的width和height作为测量参数测量子节点。
				child.measure(childParam.state.width, childParam.state.height);
				
				//子节点右边和底边的位置
				childLeft = childParam.state.x + child.getMeasuredWidth();
				childTop = childParam.state.y + child.getMeasuredHeight();
				
				//取子节点的总容量。以此测出self的总容量
				maxWidth = Math.max(maxWidth, childLeft);
				// Example: a child at x=10 measured 50 wide and another at x=0 measured 80 wide
				// give maxWidth 80; with padding 4 and 4 the wanted width becomes 88.
				maxHeight = Math.max(maxHeight, childTop);
			}
		}
		
		//加上页边距。
		maxWidth += paddingLeft + paddingRight;
		// Padding is added once after the loop because child positions are relative to the padded
		// origin, matching the padding offset in onLayout.
		maxHeight += paddingTop + paddingBottom;

			//根据测量的子节点的大小设置自身的大小
		setMeasuredDimension(resolveSizeAndState(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSizeAndState(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
		// The result is always false, and onMeasure ignores it.
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Records whether this call set the shared flag, so only the outermost call clears it.
		boolean _measuring = false;

		if (!measuring) {
			++ measureCount;
			measuring = true;
			_measuring = true;
		}

		// - 在进行measure工作之前，先利用lastWidth和lastHeight设置自身大小。
		setMeasuredDimension(resolveSizeAndState(lastWidth, widthMeasureSpec),
				resolveSizeAndState(lastHeight, heightMeasureSpec));
		
		//在onMeasureStep()中会对其子孩子进行测量，并设置自身最终大小。
	 	onMeasureStep(widthMeasureSpec, heightMeasureSpec);
		// Nested calls leave the flag set for the outer call to reset.
		if (_measuring)
			measuring = false;
	}

	/**
	 * onMeasure中使用的函数。
	 * @param size	目标大小
	 * @param measureSpec	限制大小。
	 * @return	最终大小。
	 */
	int resolveSizeAndState(int size, int measureSpec) {
	    int result = size;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize =  MeasureSpec.getSize(measureSpec);
	    // Example with size 120: UNSPECIFIED gives 120, AT_MOST 100 gives 100, EXACTLY 100 gives
	    // 100; unlike the platform version, no too-small state bit is added.
	    switch (specMode) {
	    case MeasureSpec.UNSPECIFIED:
	        result = size;
	        break;
	    case MeasureSpec.AT_MOST:
	        result = Math.min(size, specSize);
	        break;
	    case MeasureSpec.EXACTLY:
	        result = specSize;
	        break;
	    }
	    return result;
	}
	
	@Override
	/**
	 * 产生默认的LayoutParams
	 * 
	 * 这个函数将为未专门设置layoutparams的子节点提供默认的参数。
	 */
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// The child starts at (0,0) with state width and height 0, and no MeasureFunc.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}
	
	@Override
	/**
	 * 处理各个子节点的布局。
	 * 
	 * 当前的onLayout()只处理直接管辖的子节点。
	 * 
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();	//总的子节点数目
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		
		// Child coordinates are relative to this view, so the left, top, right and bottom
		// arguments are not needed.
		for (int i = 0; i < count; ++ i) {
			View child = getChildAt(i);
			
			if (child.getVisibility() != View.GONE) {
				LayoutParams childParam = (LayoutParams)child.getLayoutParams();	//子节点参数
				
				//利用节点参数中的位置，将其布局在指定的位置。
				int curLeft = paddingLeft + childParam.state.x;
				int curTop = paddingTop + childParam.state.y;
				
				//按测量后的大小放置节点。
				child.layout(curLeft, curTop, curLeft + child.getMeasuredWidth(), curTop + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Parameters inflated from XML get a zeroed state and no MeasureFunc.
		return new LayoutParams(getContext(), attrs);
	}
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false for other types makes ViewGroup call generateLayoutParams(p) below,
		// which copies only width and height into a fresh state.
		return p instanceof LayoutParams;
	}
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
	
	/**
	 * 是否使按键按下态有响应时延。
	 * <p>
	 * ViewGroup默认返回true，使得响应按下事件有一定的延时。这里不处理按键时延。 
	 */
	@Override
	public boolean shouldDelayChildPressedState(){
		return false;
	}	
}
