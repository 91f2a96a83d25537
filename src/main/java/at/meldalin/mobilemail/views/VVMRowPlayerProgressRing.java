/*
 * An ImageView that draws a progress ring over its image. When indeterminate, it draws a full ring
 * with a sweep gradient and spins it with a rotate animation. When determinate, it draws an arc
 * covering sweepProgress percent in a solid colour. update sets the state, starts or clears the
 * animation and invalidates. onDraw rebuilds the ring path on every draw.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

public class VVMRowPlayerProgressRing extends ImageView {
	private SweepGradient gradient;
	private Paint paint;
	private Rect bounds;

	/**
	 * A percentage; 60 becomes an arc of 60 * 360 / 100 = 216 degrees.
	 */
	private int sweepProgress = 60;
	private boolean indeterminate = true;
	private boolean visible = true;
	private Animation rotateAnimation = AnimationUtils.loadAnimation(MailApp.appContext, R.anim.vvmrowplayerprogressring_rotate); 

	private Context context;

	public VVMRowPlayerProgressRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	/**
	 * For a 100-pixel-wide square with factors 5 and 3.4: dx = 50, bandWidth = 20, extx ≈ 29.4.
	 * inner is inset by 20.6 to a circle of radius 29.4 around the centre, and outer grows by 20
	 * to radius 49.4.
	 */
	private Path createRingPath(boolean withProgress, RectF bounds, float bandWidthFactor, float sizeDivFactor) {
		float sweepAngle;
		if (withProgress) {
			sweepAngle = sweepProgress * 360f / 100f;
		} else {
			sweepAngle = 360;
		}

		RectF roundedBounds = new RectF(bounds);
		float dx = roundedBounds.width() / 2f;
		float dy = roundedBounds.height() / 2f;

		float bandWidth = roundedBounds.width() / bandWidthFactor;

		float extx = roundedBounds.width() / sizeDivFactor;

		RectF inner = new RectF(roundedBounds);
		inner.inset(dx - extx, dy - extx);
		RectF outer = new RectF(inner);
		outer.inset(-bandWidth, -bandWidth);

		Path ring = new Path();

		// Two ovals in opposite directions leave the inner one as a hole under the default winding
		// fill.
		if (sweepAngle >= 360 || sweepAngle <= -360) {
			ring.addOval(outer, Path.Direction.CW);
			ring.addOval(inner, Path.Direction.CCW);
		} else {
			// The outer arc runs from the top (-90 degrees) through sweepAngle, the inner arc runs
			// back the same angle, and close joins them into a band.
			ring.setFillType(Path.FillType.EVEN_ODD);
			ring.moveTo(dx, dy + extx);
			ring.lineTo(dx, dy + extx + bandWidth);
			ring.arcTo(outer, -90, sweepAngle, false); // draw outer arc
			ring.arcTo(inner, sweepAngle - 90, -sweepAngle, false); // draw inner arc
			ring.close();
		}

		return ring;
	}

	private void initPaints() {
		bounds = new Rect();
		paint = new Paint();

		int startColor = context.getResources().getColor(R.color.vvm_msglist_progressring_indeterminate_startcolor);
		int centerColor = context.getResources().getColor(R.color.vvm_msglist_progressring_indeterminate_centercolor);
		int endColor = context.getResources().getColor(R.color.vvm_msglist_progressring_indeterminate_endcolor);

		this.gradient = new SweepGradient(.5f, .5f, new int[] { endColor, centerColor, startColor }, null);

	}
	
	public void update(boolean visible, boolean indeterminate, int value) {
		if (visible) {
			this.visible = true;
			if (indeterminate) {
				this.indeterminate = true;
				this.startAnimation(rotateAnimation);
			} else {
				this.indeterminate = false;
				this.sweepProgress = value;
				this.clearAnimation();
			}
		} else {
			this.visible = false;
			this.clearAnimation();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (!visible) {
			return;
			
		}
		getDrawingRect(bounds);

		// Before this step, sweepProgress holds the value from the last determinate update.
		if (indeterminate) {
			// The indeterminate state draws a full ring and overwrites sweepProgress. A later
			// determinate state must pass its own value through update.
			sweepProgress = 100;
			paint.setShader(gradient);
		} else {
			paint.setShader(null);
			paint.setColor(context.getResources().getColor(R.color.vvm_msglist_progressring_progress_color));
		}
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		// Band width is a fifth of the view width and the inner radius is width / 3.4.
		Path fgTrail = createRingPath(true, new RectF(bounds), 5, 3.4f);
		canvas.drawPath(fgTrail, paint);
		
	}
	
	/**
	 * True only while the ring is shown and spinning.
	 */
	public boolean getIndeterminateVisibile() {
		return indeterminate && visible;
	}
}
