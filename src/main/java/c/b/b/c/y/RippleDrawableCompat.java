/*
 * Draws a MaterialShapeDrawable as a ripple only while the drawable state counts as pressed, as
 * decided by RippleUtils.shouldDrawRippleCompat. The shape drawable and the pressed flag live in a
 * ConstantState, so drawables made from it start from the same shape and pressed value, and mutate
 * swaps in a private copy. Bounds, alpha, colour filter, tint and shape model are all forwarded to
 * the shape drawable.
 */
package c.b.b.c.y;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public class RippleDrawableCompat extends Drawable implements Shapeable, TintAwareDrawable {
   private RippleDrawableCompatState shapeState;

   public RippleDrawableCompat(ShapeAppearanceModel shapeAppearanceModel) {
      this(new RippleDrawableCompatState(new MaterialShapeDrawable(shapeAppearanceModel)));
   }

   private RippleDrawableCompat(RippleDrawableCompatState shapeState) {
      this.shapeState = shapeState;
   }

   /**
    * Each call copies the current state, including a new shape drawable from its ConstantState.
    * Later changes therefore no longer reach other drawables built from the old state.
    */
   public RippleDrawableCompat mutate() {
      this.shapeState = new RippleDrawableCompatState(this.shapeState);
      return this;
   }

   public void draw(Canvas canvas) {
      if (this.shapeState.pressed) {
         this.shapeState.shapeDrawable.draw(canvas);
      }

   }

   public ConstantState getConstantState() {
      return this.shapeState;
   }

   public int getOpacity() {
      return this.shapeState.shapeDrawable.getOpacity();
   }

   protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      this.shapeState.shapeDrawable.setBounds(bounds);
   }

   /**
    * Always true, so the framework passes state changes to onStateChange, which drives the pressed
    * flag.
    */
   public boolean isStateful() {
      return true;
   }

   /**
    * Returns true if the superclass, the shape drawable or the pressed flag changed, telling the
    * caller to redraw.
    */
   protected boolean onStateChange(int[] state) {
      boolean invalidateSelf = super.onStateChange(state);
      if (this.shapeState.shapeDrawable.setState(state)) {
         invalidateSelf = true;
      }

      boolean newPressed = com.google.android.material.ripple.RippleUtils.shouldDrawRippleCompat(state);
      if (this.shapeState.pressed != newPressed) {
         this.shapeState.pressed = newPressed;
         invalidateSelf = true;
      }

      return invalidateSelf;
   }

   public void setAlpha(int i) {
      this.shapeState.shapeDrawable.setAlpha(i);
   }

   public void setColorFilter(ColorFilter colorFilter) {
      this.shapeState.shapeDrawable.setColorFilter(colorFilter);
   }

   public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
      this.shapeState.shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
   }

   public ShapeAppearanceModel getShapeAppearanceModel() {
      return this.shapeState.shapeDrawable.getShapeAppearanceModel();
   }

   public void setTint(int tintColor) {
      this.shapeState.shapeDrawable.setTint(tintColor);
   }

   public void setTintList(ColorStateList tint) {
      this.shapeState.shapeDrawable.setTintList(tint);
   }

   public void setTintMode(PorterDuff.Mode tintMode) {
      this.shapeState.shapeDrawable.setTintMode(tintMode);
   }

   static final class RippleDrawableCompatState extends ConstantState {
      MaterialShapeDrawable shapeDrawable;
      boolean pressed;

      public RippleDrawableCompatState(MaterialShapeDrawable shapeDrawable) {
         this.shapeDrawable = shapeDrawable;
         this.pressed = false;
      }

      public RippleDrawableCompatState(RippleDrawableCompatState orig) {
         // Copies through the shape's ConstantState, so the new state gets its own
         // MaterialShapeDrawable instead of sharing orig's.
         this.shapeDrawable = (MaterialShapeDrawable)orig.shapeDrawable.getConstantState().newDrawable();
         this.pressed = orig.pressed;
      }

      public int getChangingConfigurations() {
         return 0;
      }

      /**
       * Wraps a copy of this state, so the new drawable can change without affecting drawables
       * already made from it.
       */
      public RippleDrawableCompat newDrawable() {
         return new RippleDrawableCompat(new RippleDrawableCompatState(this));
      }
   }
}
