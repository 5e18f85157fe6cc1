/*
 * Exercises three drawing helpers with real rasterising, so pixels can be read back.
 * TextAppearance applies a Material text style to a TextPaint. RippleDrawableCompat paints its
 * shape only while pressed. ShadowRenderer draws corner and edge shadows and enlarges the bounds
 * it is given. The shadow tests read pixel alpha at chosen points inside the shape, inside the
 * shadow band and outside it.
 */
package c.b.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.android.material.shape.ShapeAppearanceModel;

import c.b.b.c.x.TextAppearance;
import c.b.b.c.y.RippleDrawableCompat;
import c.b.b.c.z.ShadowRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native graphics mode set just below makes Bitmap and Canvas really draw, which every pixel
 * check here needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryClassesTest {

    /**
     * Only the alpha channel is read, so the shadow checks do not depend on the shadow's colour.
     */
    private static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void textAppearanceSetsSizeColourAndTypefaceOfPaint() {
        // Tooltip: 14sp, sans-serif, normal, colour ?colorOnPrimary (white in AppTheme.Light).
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.renvono.bluetoothbleterminal.free.R.style.AppTheme_Light);
        TextAppearance appearance = new TextAppearance(context,
                com.google.android.material.R.style.TextAppearance_MaterialComponents_Tooltip);
        TextPaint paint = new TextPaint();
        // The font callback is left empty; the assertions look only at the paint once
        // updateDrawState returns.
        appearance.updateDrawState(context, paint, new TextAppearanceFontCallback() {
            @Override public void onFontRetrieved(Typeface typeface, boolean sync) {}
            @Override public void onFontRetrievalFailed(int reason) {}
        });

        // 14sp is converted with this context's display metrics, the way an sp text size resolves,
        // and compared with a small tolerance for float rounding.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        assertEquals(size, paint.getTextSize(), 0.01f);
        assertEquals(Color.WHITE, paint.getColor());
        assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), paint.getTypeface());
    }

    @Test
    public void shapeIsDrawnOnlyWhilePressed() {
        RippleDrawableCompat drawable = new RippleDrawableCompat(ShapeAppearanceModel.builder().build());
        drawable.setTint(Color.RED);
        drawable.setBounds(0, 0, 10, 10);
        int[] pressed = {android.R.attr.state_pressed, android.R.attr.state_enabled};
        // The states run unpressed, pressed, then unpressed again, so the loop also shows that
        // leaving the pressed state clears the shape; only index 1 should have the red tint at the
        // centre pixel.
        int[][] states = {new int[0], pressed, new int[0]};
        for (int i = 0; i < states.length; i++) {
            drawable.setState(states[i]);
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            drawable.draw(new Canvas(bitmap));
            assertEquals("state " + i, i == 1 ? Color.RED : Color.TRANSPARENT, bitmap.getPixel(5, 5));
        }
    }

    @Test
    public void shadowRendererDrawsCornerShadowAroundGrownBounds() {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        RectF bounds = new RectF(10, 10, 50, 50); // centre (30, 30), shape radius 20
        // As the next assertion shows, the 10 is how far the bounds grow on each side. 180 and 90
        // are the start and sweep angles, which cover the top-left quarter.
        new ShadowRenderer().drawCorner(new Canvas(bitmap), new Matrix(), bounds, 10, 180, 90);

        // The passed RectF is widened in place: 10..50 grows by 10 on every side to 0..60.
        assertEquals(new RectF(0, 0, 60, 60), bounds);
        // The shadow band lies between the shape radius of 20 and the grown radius of 30.
        assertTrue(alpha(bitmap, 14, 14) > 0);    // top-left, 22.6 from the centre: shadow
        // (23, 23) is about 9.9 from the centre, well inside radius 20.
        assertEquals(0, alpha(bitmap, 23, 23));   // inside the shape: clipped out
        assertEquals(0, alpha(bitmap, 45, 45));   // outside the swept quarter
    }

    @Test
    public void shadowRendererDrawsEdgeShadowAboveGivenBounds() {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        RectF bounds = new RectF(0, 20, 40, 40);
        // For an edge, only the top moves out by 10, from 20 to 10; the other sides stay.
        new ShadowRenderer().drawEdge(new Canvas(bitmap), new Matrix(), bounds, 10);

        assertEquals(new RectF(0, 10, 40, 40), bounds);
        // y 35 lies inside the given rectangle and carries shadow, while y 45, below its bottom
        // edge of 40, stays empty.
        assertTrue(alpha(bitmap, 20, 35) > 0);
        assertEquals(0, alpha(bitmap, 20, 45));
    }
}
