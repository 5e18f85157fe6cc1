/*
 * Turns a text appearance style into a Typeface and paint settings. The constructor copies every
 * attribute into fields. resolveTypeface builds a fallback from the family name or the generic
 * type, loadTypeface fetches the font resource synchronously, and getFont fetches it
 * asynchronously through a callback. The typeface and fontLoaded fields are shared by these paths.
 * Once fontLoaded is true, each later request returns the cached typeface at once.
 */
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

import androidx.core.provider.FontsContractCompat;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextAppearance {
   private Typeface typeface;
   /**
    * Set after any finished load attempt, whether it succeeded or failed. From then on
    * loadTypeface and getFont return the cached typeface without touching the resource.
    */
   private boolean fontLoaded = false;
   public final String fontFamily;
   /**
    * Font resource id, 0 when the attribute is unset or is not a resource. With 0, getFont reports
    * the fallback typeface at once.
    */
   private final int fontId;
   /**
    * Comes from android:typeface and is 1 when unset. resolveTypeface maps 1, 2 and 3 to sans
    * serif, serif and monospace.
    */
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
      TypedArray appearance = context.obtainStyledAttributes(resourceId, R.styleable.TextAppearance);
      this.textSize = appearance.getDimension(R.styleable.TextAppearance_android_textSize, 0.0F);
      this.textColor = MaterialResources.getColorStateList(context, appearance, R.styleable.TextAppearance_android_textColor);
      this.textColorHint = MaterialResources.getColorStateList(context, appearance, R.styleable.TextAppearance_android_textColorHint);
      this.textColorLink = MaterialResources.getColorStateList(context, appearance, R.styleable.TextAppearance_android_textColorLink);
      this.textStyle = appearance.getInt(R.styleable.TextAppearance_android_textStyle, 0);
      this.fontFamilyType = appearance.getInt(R.styleable.TextAppearance_android_typeface, 1);
      // The app-namespace fontFamily wins over android:fontFamily, and the chosen index supplies
      // both the resource id and the name.
      int fontFamilyId = appearance.hasValue(R.styleable.TextAppearance_fontFamily) ? R.styleable.TextAppearance_fontFamily : R.styleable.TextAppearance_android_fontFamily;
      this.fontId = appearance.getResourceId(fontFamilyId, 0);
      this.fontFamily = appearance.getString(fontFamilyId);
      this.textAllCaps = appearance.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
      this.shadowColor = MaterialResources.getColorStateList(context, appearance, R.styleable.TextAppearance_android_shadowColor);
      this.shadowDx = appearance.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0F);
      this.shadowDy = appearance.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0F);
      this.shadowRadius = appearance.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0F);
      appearance.recycle();
      // Letter spacing is read from a second styleable, and only on API 21+, where
      // TextPaint.setLetterSpacing exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         TypedArray androidAppearance = context.obtainStyledAttributes(resourceId, com.renvono.bluetoothbleterminal.free.R.styleable.MaterialTextAppearance);
         this.hasLetterSpacing = androidAppearance.hasValue(com.renvono.bluetoothbleterminal.free.R.styleable.MaterialTextAppearance_android_letterSpacing);
         this.letterSpacing = androidAppearance.getFloat(com.renvono.bluetoothbleterminal.free.R.styleable.MaterialTextAppearance_android_letterSpacing, 0.0F);
         androidAppearance.recycle();
      } else {
         this.hasLetterSpacing = false;
         this.letterSpacing = 0.0F;
      }

   }

   private void resolveTypeface() {
      if (this.typeface == null && this.fontFamily != null) {
         this.typeface = Typeface.create(this.fontFamily, this.textStyle);
      }

      if (this.typeface == null) {
         // Reached only when the family name gave no typeface. Example: fontFamilyType 2 with
         // textStyle 1 yields Typeface.create(SERIF, BOLD).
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
      return TextAppearanceConfig.shouldLoadFontSynchronously();
   }

   /**
    * Never fetches the font resource. A typeface that was already loaded is kept, because
    * resolveTypeface only fills a null field.
    */
   public Typeface getTypeface() {
      this.resolveTypeface();
      return this.typeface;
   }

   public Typeface loadTypeface(Context context) {
      if (this.fontLoaded) {
         return this.typeface;
      } else {
         if (!context.isRestricted()) {
            try {
               this.typeface = androidx.core.content.res.ResourcesCompat.getFont(context, this.fontId);
               if (this.typeface != null) {
                  this.typeface = Typeface.create(this.typeface, this.textStyle);
               }
            } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
            } catch (Exception ex) {
               Log.d("TextAppearance", "Error loading font " + this.fontFamily, ex);
            }
         }

         // Supplies the fallback when the fetch returned null or threw, then marks loading done so
         // the result is cached.
         this.resolveTypeface();
         this.fontLoaded = true;
         return this.typeface;
      }
   }

   public void updateMeasureState(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
      // The current or fallback typeface goes on first so the paint can measure at once. When the
      // font arrives, the inner callback re-applies it to the same paint before forwarding it.
      this.applyTypeface(textPaint, this.getTypeface());
      this.getFont(context, new TextAppearanceFontCallback() {
         public void onFontRetrievalFailed(int reason) {
            callback.onFontRetrievalFailed(reason);
         }

         public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            TextAppearance.this.applyTypeface(textPaint, typeface);
            callback.onFontRetrieved(typeface, fontResolvedSynchronously);
         }
      });
   }

   public void getFont(Context context, TextAppearanceFontCallback callback) {
      // Synchronous mode loads the font now; otherwise only the fallback is prepared, to be shown
      // while the fetch runs.
      if (this.isFontLoadingAvailable(context)) {
         this.loadTypeface(context);
      } else {
         this.resolveTypeface();
      }

      // No font resource means there is nothing to fetch, so the fallback counts as loaded.
      if (this.fontId == 0) {
         this.fontLoaded = true;
      }

      if (this.fontLoaded) {
         callback.onFontRetrieved(this.typeface, true);
      } else {
         try {
            // On success the font gets textStyle and is reported with fontResolvedSynchronously
            // false.
            androidx.core.content.res.ResourcesCompat.getFont(context, this.fontId, new androidx.core.content.res.ResourcesCompat.FontCallback() {
               public void onFontRetrieved(Typeface typeface) {
                  TextAppearance.this.typeface = Typeface.create(typeface, TextAppearance.this.textStyle);
                  TextAppearance.this.fontLoaded = true;
                  callback.onFontRetrieved(TextAppearance.this.typeface, false);
               }

               public void onFontRetrievalFailed(int reason) {
                  // Failures also count as loaded, so later calls report the fallback left in the
                  // field instead of retrying.
                  TextAppearance.this.fontLoaded = true;
                  callback.onFontRetrievalFailed(reason);
               }
            }, null);
         } catch (Resources.NotFoundException ex) {
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
         } catch (Exception ex) {
            Log.d("TextAppearance", "Error loading font " + this.fontFamily, ex);
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
         }
      }

   }

   public void updateDrawState(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
      // Colours are chosen for textPaint.drawableState, using each list's default colour when no
      // state matches.
      this.updateTextPaint(context, textPaint, callback);
      // Without a text colour the text is black; without a shadow colour the shadow is
      // transparent.
      textPaint.setColor(textColor != null ? textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor()) : Color.BLACK);
      textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor != null ? shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor()) : Color.TRANSPARENT);
   }

   /**
    * In synchronous mode callback is never called; otherwise updateMeasureState reports the result
    * through it.
    */
   public void updateTextPaint(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
      if (this.isFontLoadingAvailable(context)) {
         this.applyTypeface(textPaint, this.loadTypeface(context));
      } else {
         this.updateMeasureState(context, textPaint, callback);
      }

   }

   public void applyTypeface(TextPaint tp, Typeface typeface) {
      tp.setTypeface(typeface);
      // Style bits the typeface lacks are faked. Example: textStyle 3 (bold italic) on a bold
      // typeface gives fake 2, so there is no fake bold and the skew is -0.25.
      int fake = this.textStyle & ~typeface.getStyle();
      tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
      tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25F : 0.0F);
      tp.setTextSize(this.textSize);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.hasLetterSpacing) {
         tp.setLetterSpacing(this.letterSpacing);
      }

   }
}
