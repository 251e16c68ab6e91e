package pt.vodafone.vodafoneFM.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Class que contêm utilitários para o uso de fontes personalizadas
 */
public class FontUtils {
    /**
     * Define o o tipo de letra
     * @param context, textViewFontFieldName, fontAssetName
     */
    public static void setTypefaceField(Context context, String textViewFontFieldName, String fontAssetName) {
        try {
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            // Overwrites a static Typeface field by reflection, so the instance argument to set is
            // null. Code that uses that field afterwards gets the asset font.
            Field textViewFontField = Typeface.class.getDeclaredField(textViewFontFieldName);
            textViewFontField.setAccessible(true);
            textViewFontField.set(null, customFontTypeface);
        }
        catch (Exception e) {
            // A missing asset or unknown field name is only logged, and the field keeps its
            // previous typeface.
            Log.e("Font", "Can not set custom font " + fontAssetName + " instead of " + textViewFontFieldName);
        }
    }
}
