package in.callelin.storysaver.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round avatar inside a story ring that runs from the start colour to the end colour. LOADING
 * turns a partial ring; UNCLICKED draws the full ring still.
 */
public class InstaLoadingView extends AppCompatImageView {
    public enum LoadingState { LOADING, UNCLICKED }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final float stroke;
    private int startColor = 0xFFF58529;
    private int endColor = 0xFFDD2A7B;
    private LoadingState status = LoadingState.UNCLICKED;
    private float angle;
    private ValueAnimator spinner;

    public InstaLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke = 3 * getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setStrokeCap(Paint.Cap.ROUND);
        int pad = Math.round(stroke * 2);
        setPadding(pad, pad, pad, pad);
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setEndColor(int color) {
        endColor = color;
        invalidate();
    }

    public void setStatus(LoadingState state) {
        status = state;
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        angle = 0;
        if (state == LoadingState.LOADING) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(a -> {
                angle = (float) a.getAnimatedValue();
                invalidate();
            });
            spinner.start();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (spinner != null) {
            spinner.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, radius - stroke * 2, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();

        ring.setShader(new SweepGradient(cx, cy, new int[]{startColor, endColor, startColor}, null));
        float r = radius - stroke / 2;
        canvas.save();
        canvas.rotate(angle - 90, cx, cy);
        float sweep = status == LoadingState.LOADING ? 270f : 360f;
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 0, sweep, false, ring);
        canvas.restore();
    }
}
