/*
 * Asset browser source that loads no items and has a null name; its of factory returns null.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class MultiCamFile extends AssetBrowserSource
{
  public String label;

  @Override
  public void loadItems(Context context)
  {

  }

  @Override
  public String getSummary(Context context)
  {
    // A summary exists only when snapshots are supported; otherwise the caller gets null.
    if (Defines.supportsSnapshots)
    {
      return String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Videos_stored_on_____Use_iCloud_to_transfer_footage_to_this_device_), getName());
    }

    return null;
  }

  @Override
  public String getName()
  {
    return null;
  }

  @Override
  public String getDescription()
  {
    return StringUtils.LOCSTR(R.string.ls_MultiCam);
  }

  public static MultiCamFile of(String url)
  {
    return null;
  }
}
