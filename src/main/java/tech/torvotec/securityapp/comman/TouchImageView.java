/*
 * Passes every touch to a ScaleGestureDetector, which scales the image matrix step by step. A
 * running total keeps the zoom within range.
 */
package tech.torvotec.securityapp.comman;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view zoomed by pinching, from the fitted size up to MAX_SCALE times, about the pinch
 * focus.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the total stays between 1 and MAX_SCALE. At scale 3, a
                // factor of 2 becomes 4/3 and the total ends at 4. At scale 1, a factor of 0.5
                // becomes 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // At scale 1 the view goes back to FIT_CENTER and lays out the image itself. Above
                // that, MATRIX makes the matrix set here take effect.
                setScaleType(scale <= 1f ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
