/*
 * Static helpers for look and feel: a detail-level check against a stored app preference, color
 * and drawable lookups in the AppTheme styleable, vehicle icon and tile tables, and flag resources
 * by country code. It can also replace the platform's default typefaces with fonts bundled as
 * assets. applyDedicatedFont picks a font set from Defines.sportId and hands it to
 * overrideSystemTypefaces. That method rewrites static fields of Typeface through reflection, so
 * later lookups of the default and sans-serif faces in this process return the bundled fonts.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.tripmaster.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ThemeHelper
{
  /**
   * Detail levels are ordered: a need is met when the stored level is at least as high, so Full
   * also enables Standard.
   */
  public static int detailLevelNone = 0;

  public static int detailLevelStandard = 1;

  public static int detailLevelFull = 2;

  /**
   * Parallel tables of 20 drawable ids each, read with the same index.
   */
  public static int[] vehicleIcons = { R.drawable.listiconvehicles, R.drawable.listiconcar, R.drawable.listiconmotorbike, R.drawable.listiconkart,
      R.drawable.listiconbicycle, R.drawable.listiconhorse, R.drawable.listiconski, R.drawable.listiconfeet, R.drawable.listiconspeedboat,
      R.drawable.listiconsailboat, R.drawable.listiconjetski, R.drawable.listicon4x4, R.drawable.listiconvan, R.drawable.listiconmotorhome,
      R.drawable.listiconcaravan, R.drawable.listicontrailer, R.drawable.listiconhorsetrailer, R.drawable.listiconcoach, R.drawable.listicontruck,
      R.drawable.listiconquad };

  public static int[] vehicleTiles = { R.drawable.vehiclelist_gray, R.drawable.tilecar_gray, R.drawable.tilemotorbike_gray, R.drawable.tilekart_gray,
      R.drawable.tilebicycle_gray, R.drawable.tilehorse_gray, R.drawable.tileski_gray, R.drawable.tilefeet_gray, R.drawable.tilespeedboat_gray,
      R.drawable.tilesailboat_gray, R.drawable.tilejetski_gray, R.drawable.tile4x4_gray, R.drawable.tilevan_gray, R.drawable.tilemotorhome_gray,
      R.drawable.tilecaravan_gray, R.drawable.tiletrailer_gray, R.drawable.tilehorsetrailer_gray, R.drawable.tilecoach_gray, R.drawable.tiletruck_gray,
      R.drawable.tilequad_gray };

  public static boolean isDetailLevelEnabled(int detailLevelNeeded)
  {
    int uIDetailLevel;
    uIDetailLevel = PoorMansPalmOS.PrefGetAppIntPreference("kUIDetailLevel");

    return uIDetailLevel >= detailLevelNeeded;
  }

  public static int getThemeColor(int forResource, Context context)
  {
    Resources.Theme theme = context.getTheme();
    TypedArray typedArray = theme.obtainStyledAttributes(R.styleable.AppTheme);
    // forResource is an index into the AppTheme styleable, not a resource id; an unset attribute
    // falls back to a fixed color. recycle() hands the array back for reuse, so it is not read
    // afterwards.
    final int color = typedArray.getColor(forResource, 0xffff0000);
    typedArray.recycle();

    return color;
  }

  public static Drawable getThemeDrawable(int forResource, Context context)
  {
    Resources.Theme theme = context.getTheme();
    TypedArray typedArray = theme.obtainStyledAttributes(R.styleable.AppTheme);
    // Null when the theme does not set the attribute.
    final Drawable drawable = typedArray.getDrawable(forResource);
    typedArray.recycle();

    return drawable;
  }

  public static void applyDedicatedFont(Context context)
  {
    // Negative ids and 0 leave the system fonts alone; any other id without a case only logs an
    // error.
    if (Defines.sportId >= 0)
    {
      switch (Defines.sportId)
      {
        case 8:
          overrideSystemTypefaces(context, "FrutigerLTStd-Bold.otf", "FrutigerLTStd-Italic.otf", "FrutigerLTStd-Italic.otf", "FrutigerLTStd-Roman.otf");
          break;
          
        case 9:
          overrideSystemTypefaces(context, "Kanit-Medium.otf", "Kanit-LightItalic.otf", "Kanit-MediumItalic.otf", "Kanit-Light.otf");
          break;
        case 0:
          break;
          
        default:
          Log.e("ERROR", "dedicated font is not supported!");
          break;
      }
    }
  }
  
  private static void overrideSystemTypefaces(Context context, String fileNameBold, String fileNameItalic, String fileNameBoldItalic, String fileNameRegular)
  {
    try
    {
      Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), fileNameBold);
      Typeface italicTypeface = Typeface.createFromAsset(context.getAssets(), fileNameItalic);
      Typeface boldItalicTypeface = Typeface.createFromAsset(context.getAssets(), fileNameBoldItalic);
      Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), fileNameRegular);
      
      Map<String, Typeface> newSystemTypefaceMap;

      newSystemTypefaceMap = new HashMap<String, Typeface>();

      // Reads of Typeface.DEFAULT and the other replaced fields after this return the asset fonts,
      // while objects that already hold the old value keep it.
      newSystemTypefaceMap.put("DEFAULT", regularTypeface);
      newSystemTypefaceMap.put("DEFAULT_BOLD", boldTypeface);
      newSystemTypefaceMap.put("SANS_SERIF", regularTypeface);

      newSystemTypefaceMap.put("sDefaultTypeface", regularTypeface);
      
      Set<String> keySet = newSystemTypefaceMap.keySet();

      for (String key : keySet)
      {
        // Each field is set in its own try, so a field missing on a given platform version skips
        // only that one.
        try
        {
          Field field = Typeface.class.getDeclaredField(key);
          field.setAccessible(true);

          field.set(null, newSystemTypefaceMap.get(key));
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }

      try
      {
        Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
        sDefaults.setAccessible(true);
        // The array order follows the style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC, which
        // index sDefaults.
        sDefaults.set(null, new Typeface[] { regularTypeface, boldTypeface, italicTypeface, boldItalicTypeface });
      }

      catch (Throwable t)
      {
        t.printStackTrace();
      }

      try
      {
        Map<String, Typeface> sSystemFontMap;

        sSystemFontMap = new HashMap<String, Typeface>();
        // The replacement map holds only sans-serif, so other family names are no longer found in
        // it.
        sSystemFontMap.put("sans-serif", regularTypeface);

        Field field = Typeface.class.getDeclaredField("sSystemFontMap");
        field.setAccessible(true);
        field.set(null, sSystemFontMap);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }

    }
    catch (Throwable t)
    {
      // Reached chiefly when an asset font fails to load; since all four load before any field is
      // written, nothing is changed then.
      t.printStackTrace();
    }

  }

  public static Drawable getFlagDrawable(String isoCountryCode, Context context)
  {
    // The resource name is built as flag + code + .png, for example flagDE.png for DE.
    return DrawingUtils.getDrawableByName("flag" + isoCountryCode + ".png", context);
  }

  public static int getFlagResource(String isoCountryCode, Context context)
  {
    return DrawingUtils.getResourceIdByName("flag" + isoCountryCode + ".png", context);
  }

  public static int getTintColor(Context context)
  {
    return context.getResources().getColor(R.color.ColorTint);
  }
}
