/*
 * Draws a framing guide over a view: it fills the area outside a centered rectangle of a chosen
 * aspect ratio, shrunk by a safe-area fraction, outlines that rectangle and strokes L-shaped marks
 * at its corners. init() loads paints and sizes from resources and computes the rectangle from the
 * parent's size. ratio() and safeArea() only store values, so updateRect() must run again after
 * they change. draw() paints only while shown and isValid().
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lanmezo.universal.R;

class Collimator
{
	// Collimator definition
	private float                 ratio       = 0f;
	/**
	 * Fraction of the fitted frame's width and height removed from each side.
	 */
	private float                 safeArea    = 0f;
	private boolean show;
	private float cornerLength   = 0f;
	/**
	 * Frame in view pixels, rounded outward from the float result in updateRect().
	 */
	private final Rect        rect        = new Rect();
	private final Paint edgesPaint = new Paint(Paint.ANTI_ALIAS_FLAG)
	{
		{
			setStyle(Style.STROKE);
			setStrokeCap(Cap.ROUND);
			setStrokeJoin(Join.ROUND);
		}
	};

	private final Paint cornersPaint = new Paint(Paint.ANTI_ALIAS_FLAG)
	{
		{
			setStyle(Style.STROKE);
			setStrokeCap(Cap.SQUARE);
			setStrokeJoin(Join.ROUND);
		}
	};

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG)
	{
		{
			setStyle(Style.FILL);
		}
	};

	/**
	 * Four open L-shaped subpaths, one per corner of rect, rebuilt by updateRect().
	 */
	private final Path          corners     = new Path();

	public void init(View parent)
	{
		Context context = parent.getContext();
		Resources resources = context.getResources();
		edgesPaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_edge_stroke_width));
		// The corner rounding radius reuses the corner stroke width dimension, for edges and
		// corners alike.
		edgesPaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
		edgesPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_edge) );

		cornersPaint.setStrokeWidth(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width));
		cornersPaint.setPathEffect(new CornerPathEffect(resources.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
		cornersPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_corner));

		cornerLength = resources.getDimension(R.dimen.universal_collimator_corner_length);

		backgroundPaint.setColor(ContextCompat.getColor(context, R.color.universal_collimator_background));

		updateRect(parent.getWidth(), parent.getHeight());
	}

	public void show(boolean show)
	{
		this.show = show;
	}

	public void ratio(float ratio)
	{
		this.ratio = Math.abs(ratio);
	}

	public float ratio()
	{
		return ratio;
	}

	public void safeArea(float safeArea)
	{
		this.safeArea = Math.abs(safeArea);
	}

	public float safeArea()
	{
		return safeArea;
	}

	void updateRect(int width, int height)
	{
		//
		// Compute view rectangle adjusted for ratio and safe area
		//
		final RectF rectf;
		// Example: for 1000×800 with ratio 16/9 this gives 1000×562.5; safeArea 0.1 then insets
		// 100 and 56.25 per side to 800×450, centered at (100, 175). With ratio 0 the float
		// division gives infinity, so the else branch yields zero width and isValid() fails.
		if ( width / ratio <= height )
		{
			rectf = new RectF(0, 0, width, width / ratio);
		}
		else
		{
			rectf = new RectF(0, 0, height * ratio, height);
		}
		rectf.inset(rectf.width() * safeArea, rectf.height() * safeArea);
		rectf.offsetTo((width - rectf.width())/2, (height - rectf.height())/2);
		rectf.roundOut(rect);

		// Example: a 40-pixel-tall rect with cornerLength 30 gets 20-pixel vertical arms, so the
		// top and bottom marks just meet.
		final int cheight = Math.min(rect.height()/2, (int)cornerLength); // ensure corners won't overlap making 1 whole frame
		final int  cwidth = Math.min(rect.width()/2, (int)cornerLength); // ensure corners won't overlap making 1 whole frame

		corners.reset();
		corners.moveTo(rect.left, rect.top + cheight);
		corners.lineTo(rect.left, rect.top);
		corners.lineTo(rect.left + cwidth, rect.top);

		corners.moveTo(rect.right - cwidth, rect.top);
		corners.lineTo(rect.right, rect.top);
		corners.lineTo(rect.right, rect.top + cheight);

		corners.moveTo(rect.right, rect.bottom - cheight);
		corners.lineTo(rect.right, rect.bottom);
		corners.lineTo(rect.right - cwidth, rect.bottom);

		corners.moveTo(rect.left + cwidth, rect.bottom);
		corners.lineTo(rect.left, rect.bottom);
		corners.lineTo(rect.left, rect.bottom - cheight);

	}

	public boolean isValid()
	{
		return ratio > 0f && safeArea >= 0f && safeArea < 1f && rect.width() > 0 && rect.height() > 0;
	}

	public void draw(Canvas canvas)
	{
		if ( show && isValid() )
		{
			final int width = canvas.getWidth();
			final int height = canvas.getHeight();
			// Four bands cover everything outside rect; the side and bottom bands start one pixel
			// past right and bottom, so the frame's interior stays clear.
			canvas.drawRect(0, 0, width, rect.top, backgroundPaint);
			canvas.drawRect(0, rect.top,  rect.left, rect.bottom + 1, backgroundPaint);
			canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, backgroundPaint);
			canvas.drawRect(0, rect.bottom + 1, width, height, backgroundPaint);

			canvas.drawRect(rect, edgesPaint);
			canvas.drawPath(corners, cornersPaint);
		}
	}
}
