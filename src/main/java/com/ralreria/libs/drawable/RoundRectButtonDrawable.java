/*
 * A ButtonDrawable with dark opaque colours, a fixed radius scaled to the screen and a white
 * outline drawn over the default fill. convertButtons applies these backgrounds across a view
 * tree.
 */
package com.ralreria.libs.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralreria.utils.DeviceInfo;

public class RoundRectButtonDrawable extends ButtonDrawable {

	RectF rect = new RectF();

	public RoundRectButtonDrawable() {
		super();
		baseColor = 0xff111111;
		toColor = 0xff334455;
		int defaultRadius = (int) Math.round(DeviceInfo.ppc() * 0.1);
		if (defaultRadius <= 5) defaultRadius = 5;
		// DeviceInfo.ppc() times 0.1, never below 5, set as a fixed radius.
		setBorderRadius(defaultRadius);
	}

	

	@Override
	public void draw(Canvas canvas) {
		drawBegin();
		
		int radius = getBorderRadius();
		defaultDraw(canvas);

		//Draw outline
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#ffffff"));
		paint.setStrokeWidth(2);
		rect.set(getBounds());

		//Inset
		int inset = 2;
		// Insets by the stroke width so the 2 px outline stays inside the bounds.
		rect.top += inset;
		rect.bottom -= inset;
		rect.left += inset;
		rect.right -= inset;

		canvas.drawRoundRect(rect, radius, radius, paint);
		
		// paint is shared with defaultDraw, which needs FILL on the next frame.
		paint.setStyle(Paint.Style.FILL);
		drawEnd(false);
	}

	public static void convertButtons(ViewGroup start) {
		for (int i=0; i<start.getChildCount(); i++) {
			View subView = start.getChildAt(i);
			if (subView instanceof Button) {
				Button btn = (Button) subView;
				// Buttons labelled exactly X get the plain ButtonDrawable, and the others get the
				// outlined one with white text; nested groups are walked recursively.
				if (btn.getText().equals("X")) {
					btn.setBackgroundDrawable(new ButtonDrawable());
				} else {
				subView.setBackgroundDrawable(new RoundRectButtonDrawable());
				btn.setTextColor(Color.WHITE);
				}
			}
			if (subView instanceof ViewGroup) {
				convertButtons((ViewGroup) subView);
			}
		}
	}
}
