package c.b.b.c.x;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import c.b.b.c.k;

/**
 * Holds text attributes read once from a style resource; the typeface is resolved lazily and
 * cached in this object.
 */
public class TextAppearance {
   private Typeface typeface;
   private boolean fontLoaded = false;
   public final String fontFamily;
   private final int fontId;
   public final int fontFamilyType;
   public final int textStyle;
   public final ColorStateList textColor;
   public final ColorStateList textColorHint;
   public final ColorStateList textColorLink;
   public float textSize;
   public final boolean textAllCaps;
   public final ColorStateList shadowColor;
   public final float shadowDx;
   public final float shadowDy;
   public final float shadowRadius;
   public final boolean hasLetterSpacing;
   public final float letterSpacing;

   public TextAppearance(Context context, int resourceId) {
      // This array is recycled before the second one is obtained, so every value from it is read
      // first.
      TypedArray appearance = context.obtainStyledAttributes(resourceId, k.X4);
      this.textSize = appearance.getDimension(k.Y4, 0.0F);
      this.textColor = c_2.a(context, appearance, k.b5);
      this.textColorHint = c_2.a(context, appearance, k.c5);
      this.textColorLink = c_2.a(context, appearance, k.d5);
      this.textStyle = appearance.getInt(k.a5, 0);
      // The default of 1 means resolveTypeface falls back to SANS_SERIF when the style gives no
      // family type.
      this.fontFamilyType = appearance.getInt(k.Z4, 1);
      // The font resource id and the family name are both read from whichever index this returns.
      int fontFamilyId = c_2.e(appearance, k.j5, k.i5);
      this.fontId = appearance.getResourceId(fontFamilyId, 0);
      this.fontFamily = appearance.getString(fontFamilyId);
      this.textAllCaps = appearance.getBoolean(k.k5, false);
      this.shadowColor = c_2.a(context, appearance, k.e5);
      this.shadowDx = appearance.getFloat(k.f5, 0.0F);
      this.shadowDy = appearance.getFloat(k.g5, 0.0F);
      this.shadowRadius = appearance.getFloat(k.h5, 0.0F);
      appearance.recycle();
      // Letter spacing is only read on API 21+, matching applyTypeface, which only sets it there.
      if (Build.VERSION.SDK_INT >= 21) {
         TypedArray androidAppearance = context.obtainStyledAttributes(resourceId, k.m3);
         this.hasLetterSpacing = androidAppearance.hasValue(k.n3);
         this.letterSpacing = androidAppearance.getFloat(k.n3, 0.0F);
         androidAppearance.recycle();
      } else {
         this.hasLetterSpacing = false;
         this.letterSpacing = 0.0F;
      }

   }

   /**
    * Order: the named family first, then the generic family from fontFamilyType (unknown types
    * give DEFAULT). textStyle is applied in both cases.
    */
   private void resolveTypeface() {
      if (this.typeface == null && this.fontFamily != null) {
         this.typeface = Typeface.create(this.fontFamily, this.textStyle);
      }

      if (this.typeface == null) {
         switch(this.fontFamilyType) {
         case 1:
            this.typeface = Typeface.SANS_SERIF;
            break;
         case 2:
            this.typeface = Typeface.SERIF;
            break;
         case 3:
            this.typeface = Typeface.MONOSPACE;
            break;
         default:
            this.typeface = Typeface.DEFAULT;
         }

         this.typeface = Typeface.create(this.typeface, this.textStyle);
      }

   }

   private boolean isFontLoadingAvailable(Context context) {
      return e.a();
   }

   public Typeface getTypeface() {
      this.resolveTypeface();
      return this.typeface;
   }

   /**
    * Runs at most once. Later calls return the cached typeface even if loading failed. A
    * restricted context skips loading and goes straight to the fallback.
    */
   public Typeface loadTypeface(Context context) {
      if (this.fontLoaded) {
         return this.typeface;
      } else {
         if (!context.isRestricted()) {
            try {
               this.typeface = b.h.d.d.f.b(context, this.fontId);
               if (this.typeface != null) {
                  this.typeface = Typeface.create(this.typeface, this.textStyle);
               }
            } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
            } catch (Exception ex) {
               Log.d("TextAppearance", "Error loading font " + this.fontFamily, ex);
            }
         }

         // Fills in a fallback when loading returned null or threw.
         this.resolveTypeface();
         this.fontLoaded = true;
         return this.typeface;
      }
   }

   public void updateMeasureState(Context context, TextPaint textPaint, f callback) {
      // Applies a fallback first, so the paint has a font before any asynchronous result arrives.
      this.applyTypeface(textPaint, this.getTypeface());
      this.getFont(context, new f() {
         public void a(int reason) {
            callback.a(reason);
         }

         public void b(Typeface typeface, boolean fontResolvedSynchronously) {
            TextAppearance.this.applyTypeface(textPaint, typeface);
            callback.b(typeface, fontResolvedSynchronously);
         }
      });
   }

   public void getFont(Context context, f callback) {
      if (this.isFontLoadingAvailable(context)) {
         this.loadTypeface(context);
      } else {
         this.resolveTypeface();
      }

      // With no font resource there is nothing to request, so the callback fires synchronously.
      if (this.fontId == 0) {
         this.fontLoaded = true;
      }

      if (this.fontLoaded) {
         callback.b(this.typeface, true);
      } else {
         try {
            // Both outcomes set fontLoaded, so a font is requested at most once per instance.
            b.h.d.d.f.d(context, this.fontId, new b.h.d.d.f.a_2() {
               public void e(Typeface typeface) {
                  TextAppearance.this.typeface = Typeface.create(typeface, TextAppearance.this.textStyle);
                  TextAppearance.this.fontLoaded = true;
                  callback.b(TextAppearance.this.typeface, false);
               }

               public void d(int reason) {
                  TextAppearance.this.fontLoaded = true;
                  callback.a(reason);
               }
            }, null);
         } catch (Resources.NotFoundException ex) {
            this.fontLoaded = true;
            callback.a(1);
         } catch (Exception ex) {
            Log.d("TextAppearance", "Error loading font " + this.fontFamily, ex);
            this.fontLoaded = true;
            callback.a(-3);
         }
      }

   }

   public void updateDrawState(Context context, TextPaint textPaint, f callback) {
      this.updateTextPaint(context, textPaint, callback);
      ColorStateList textColor = this.textColor;
      // Without a text colour the text is black; without a shadow colour the shadow colour is 0,
      // which is transparent.
      textPaint.setColor(textColor != null ? textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor()) : Color.BLACK);
      float shadowRadius = this.shadowRadius;
      float shadowDx = this.shadowDx;
      float shadowDy = this.shadowDy;
      ColorStateList shadowColor = this.shadowColor;
      textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor != null ? shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor()) : 0);
   }

   public void updateTextPaint(Context context, TextPaint textPaint, f callback) {
      if (this.isFontLoadingAvailable(context)) {
         // On this path the font is loaded synchronously and callback is never invoked.
         this.applyTypeface(textPaint, this.loadTypeface(context));
      } else {
         this.updateMeasureState(context, textPaint, callback);
      }

   }

   public void applyTypeface(TextPaint tp, Typeface typeface) {
      tp.setTypeface(typeface);
      // Fakes only the styles the typeface lacks. For example, textStyle 3 (bold italic) with a
      // bold typeface gives fake 2, so only skew is applied.
      int fake = this.textStyle & ~typeface.getStyle();
      tp.setFakeBoldText((fake & 1) != 0);
      tp.setTextSkewX((fake & 2) != 0 ? -0.25F : 0.0F);
      tp.setTextSize(this.textSize);
      if (Build.VERSION.SDK_INT >= 21 && this.hasLetterSpacing) {
         tp.setLetterSpacing(this.letterSpacing);
      }

   }
}
