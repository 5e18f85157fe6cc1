/*
 * Paints soft shadows for shape corners and edges with gradients that fade from startColor (alpha
 * 68) through middleColor (alpha 20) to a fully transparent endColor. drawCorner uses a radial
 * gradient over an arc, and drawEdge uses a linear gradient over a rectangle, each drawn through a
 * caller-supplied transform. The colour and position arrays are static and overwritten on every
 * call, so each shader is built from them right after they are filled.
 */
package c.b.b.c.z;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class ShadowRenderer {
   private static final int[] RADIAL_COLORS = new int[4];
   private static final float[] RADIAL_POSITIONS = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
   private static final int[] LINEAR_COLORS = new int[3];
   private static final float[] LINEAR_POSITIONS = new float[]{0.0F, 0.5F, 1.0F};
   private final Paint shadowPaint;
   private final Paint cornerShadowPaint;
   private final Paint edgeShadowPaint;
   private Paint containerPaint;
   private int startColor;
   private int middleColor;
   private int endColor;
   private final Path cornerPath;

   public ShadowRenderer() {
      this(Color.BLACK);
   }

   public ShadowRenderer(int shadowColor) {
      this.cornerPath = new Path();
      this.containerPaint = new Paint();
      this.shadowPaint = new Paint();
      this.setShadowColor(shadowColor);
      this.containerPaint.setColor(Color.TRANSPARENT);
      // The edge paint copies the dither flag, along with the FILL style.
      this.cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
      this.cornerShadowPaint.setStyle(Paint.Style.FILL);
      this.edgeShadowPaint = new Paint(this.cornerShadowPaint);
   }

   public void drawCorner(Canvas canvas, Matrix transform, RectF bounds, int cornerRadius, float rotationStartDegrees, float sweepDegrees) {
      // A negative sweep marks an interior corner: its gradient is reversed, and the corner is
      // neither clipped nor grown.
      boolean interior = sweepDegrees < 0.0F;
      Path shadowPath = this.cornerPath;
      int[] colors;
      if (interior) {
         colors = RADIAL_COLORS;
         colors[0] = 0;
         colors[1] = this.endColor;
         colors[2] = this.middleColor;
         colors[3] = this.startColor;
      } else {
         shadowPath.rewind();
         shadowPath.moveTo(bounds.centerX(), bounds.centerY());
         shadowPath.arcTo(bounds, rotationStartDegrees, sweepDegrees);
         shadowPath.close();
         // Grows the caller's rectangle outward by cornerRadius on each side, which changes bounds
         // for the caller. The shadow ring lies between the original arc and this larger one.
         bounds.inset(-cornerRadius, -cornerRadius);
         colors = RADIAL_COLORS;
         colors[0] = 0;
         colors[1] = this.startColor;
         colors[2] = this.middleColor;
         colors[3] = this.endColor;
      }

      float radius = bounds.width() / 2.0F;
      if (radius > 0.0F) {
         // Example: original bounds 20 wide with cornerRadius 10 give width 40, radius 20 and
         // startRatio 0.5, so the positions become 0, 0.5, 0.75, 1.
         float startRatio = 1.0F - cornerRadius / radius;
         RADIAL_POSITIONS[1] = startRatio;
         RADIAL_POSITIONS[2] = startRatio + (1.0F - startRatio) / 2.0F;
         this.cornerShadowPaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), radius, RADIAL_COLORS, RADIAL_POSITIONS, Shader.TileMode.CLAMP));
         canvas.save();
         canvas.concat(transform);
         if (!interior) {
            // Clipping out the pie path keeps the shadow outside the original corner.
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowPath, this.containerPaint);
         }

         canvas.drawArc(bounds, rotationStartDegrees, sweepDegrees, true, this.cornerShadowPaint);
         canvas.restore();
      }
   }

   public void drawEdge(Canvas canvas, Matrix transform, RectF bounds, int cornerRadius) {
      // Extends the rectangle upward by cornerRadius and changes the caller's bounds: top 0 and
      // bottom 10 with radius 4 become top -4 and bottom 10.
      bounds.bottom += cornerRadius;
      bounds.offset(0.0F, -((float)cornerRadius));
      LINEAR_COLORS[0] = this.endColor;
      LINEAR_COLORS[1] = this.middleColor;
      LINEAR_COLORS[2] = this.startColor;
      // A vertical gradient, transparent at the top and strongest at the bottom.
      this.edgeShadowPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, LINEAR_COLORS, LINEAR_POSITIONS, Shader.TileMode.CLAMP));
      canvas.save();
      canvas.concat(transform);
      canvas.drawRect(bounds, this.edgeShadowPaint);
      canvas.restore();
   }

   public Paint getShadowPaint() {
      return this.shadowPaint;
   }

   /**
    * All three colours keep shadowColor's RGB and change only the alpha; shadowPaint takes the
    * strongest.
    */
   public void setShadowColor(int shadowColor) {
      this.startColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 68);
      this.middleColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 20);
      this.endColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 0);
      this.shadowPaint.setColor(this.startColor);
   }
}
