/*
 * Draws a horizontal line with a triangular notch at its horizontal centre, pointing up or down
 * like the pointer of a speech bubble. configure sets height, notch width and stroke width in dp
 * (converted to pixels with BusinessLogic.dpToPx), the colours and the direction, then asks for a
 * redraw. onMeasure takes the full width offered by the parent and a fixed height. onDraw strokes
 * the line-and-notch path in fillColor, then paints the notch triangle over it in strokeColor.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.core.BusinessLogic;

public class SpeechbubbledLine extends View {
	
	/**
	 * Defaults in pixels, used until configure replaces them.
	 */
	int measuredHeight = BusinessLogic.dpToPx(18);
	float notchHalfWidth = BusinessLogic.dpToPx(10);
	float strokeWidth = BusinessLogic.dpToPx(4);
	int fillColor = Color.BLUE;
	int strokeColor = Color.GRAY;
	boolean pointingUp = true;
	
	public SpeechbubbledLine(Context context, AttributeSet attrs) {	
		super(context, attrs);	
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// The height ignores the parent's constraints: whatever the spec mode or size, the view
		// asks for measuredHeight.
		return measuredHeight;
		
	}
	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// The width is the size carried by the spec, whatever its mode.
		return specSize;
	}
	
	public void configure(int heightdp, int notchoffsetdp, int strokewidthdp, int fillColor, int strokeColor, boolean pointingUp) {
		this.measuredHeight = BusinessLogic.dpToPx(heightdp);
		// The argument is the full notch width and is halved so the notch is centred on halfWidth;
		// for example, 20 dp gives 10 dp on each side of the centre.
		this.notchHalfWidth = BusinessLogic.dpToPx(notchoffsetdp) / 2;
		this.strokeWidth = (float)BusinessLogic.dpToPx(strokewidthdp);
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.pointingUp = pointingUp;

		// invalidate only redraws; a changed height takes effect on the next measure pass.
		invalidate();
		
	}
	
	@Override protected void onDraw(Canvas canvas) 
	{
		int height = this.getMeasuredHeight();
		int width = this.getMeasuredWidth();
		int halfWidth = width/2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
		paint.setColor(strokeColor);
		 
		// drawVertices takes one colour per vertex; the three notch vertices take the first three
		// entries, all strokeColor.
		int colors[] = { strokeColor, strokeColor, strokeColor, Color.BLACK, Color.BLACK, Color.BLACK };
		
		Paint brush = new Paint();
	    brush.setStyle(Paint.Style.FILL_AND_STROKE);
	    brush.setAntiAlias(true);
	    brush.setDither(true);
	    brush.setStrokeJoin(Paint.Join.MITER);
	    brush.setStrokeWidth(this.strokeWidth);

	    brush.setColor(fillColor);

	    
	    // Pointing up, the path runs along y = 0 and dips to the tip at the centre; with width 200
	    // and notchHalfWidth 10 the points are (0,0), (90,0), (100,height - strokeWidth), (110,0),
	    // (200,0). The tip is kept strokeWidth short of the far edge so the thick stroke stays
	    // inside the view.
	    Path path = new Path();
	    if (pointingUp) {
		    path.moveTo(0,0); //nach links oben
		    path.lineTo(halfWidth - this.notchHalfWidth,0);
		    path.lineTo(halfWidth , height - strokeWidth);
		    path.lineTo(halfWidth + this.notchHalfWidth, 0);
		    path.lineTo(width,0);
	    } else {
		    path.moveTo(0,height);
		    path.lineTo(halfWidth - this.notchHalfWidth,height);
		    path.lineTo(halfWidth , strokeWidth);
		    path.lineTo(halfWidth + this.notchHalfWidth, height);
		    path.lineTo(width,height);	    	
	    }



	    // With FILL_AND_STROKE the open path is filled as if closed, so the notch triangle is
	    // filled and the whole line is stroked.
	    canvas.drawPath(path, brush);	
	    
	    if (pointingUp) {
			float[] verts =
				{ 
					halfWidth - this.notchHalfWidth, 0,
									
					halfWidth, height - strokeWidth,
			 
					halfWidth + this.notchHalfWidth, 0,
			 
			};
			
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, colors, 0, null, 0, 0, paint);
		    
	    } else {
			float[] verts =
				{ 
					halfWidth - this.notchHalfWidth, height,
									
					halfWidth, strokeWidth,
			 
					halfWidth + this.notchHalfWidth, height,
			 
			};
			
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, colors, 0, null, 0, 0, paint);
		     
	    	
	    	
	    }
	    
	    
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;

		height =  measureHeight(heightMeasureSpec);

		width = measureWidth(widthMeasureSpec);
		setMeasuredDimension(width, height);	
	}
	
}
