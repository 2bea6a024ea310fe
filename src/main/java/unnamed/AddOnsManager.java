package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.utility.Tracing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The products the user owns and the catalogue of add-ons. Besides the app itself (product 0), a
 * product is available only once it has been added: store purchases (ids below 1000) through the
 * store's purchase flow, free add-ons (ids from 1000) when they are loaded. Nothing else is owned
 * until then. The catalogue is read from
 * AddOns.json in the add-on folder, or from the app's assets: an array of objects whose keys are
 * AddOnItem's field names. The sync modes first fetch it, and the files its items name, from the
 * sync server at the address in the setting kAddOnSyncServer (none set: no sync).
 */
public class AddOnsManager {

    public enum ParseMode {
        AddOnsParseLocally,
        AddOnsParseSyncServer,
        AddOnsParseSyncServerForceFullLoad
    }

    public interface AddOnFilter {
        boolean matches(AddOnItem item, GPSCoordinateType location);
    }

    public interface SelectionCallback {
        void onSelected();
    }

    private static final String productIdsKey = "kAddOnProductIds";
    private static final String catalogueName = "AddOns.json";
    private static final String syncServerKey = "kAddOnSyncServer";

    private static AddOnsManager instance;
    private static TreeSet<Integer> productIds;
    private static final Map<Integer, String> productNames = new HashMap<Integer, String>();
    private static final Map<String, Integer> productForView = new HashMap<String, Integer>();

    private final Context context;
    private Vector<AddOnItem> items = new Vector<AddOnItem>();
    private Vector<Vector> visibleGroups;
    private String searchText;
    private int scope;
    private GPSCoordinateType position;
    private AddOnItem.AddOnType typeFilter;
    private AddOnFilter filter;

    private AddOnsManager(Context context) {
        this.context = context.getApplicationContext();
        reloadUsingParseMode(ParseMode.AddOnsParseLocally, this.context);
    }

    public static synchronized AddOnsManager getInstance(Context context) {
        if (instance == null)
            instance = new AddOnsManager(context);
        return instance;
    }

    // Owned products

    private static synchronized TreeSet<Integer> ownedProducts() {
        if (productIds == null) {
            productIds = new TreeSet<Integer>();
            String stored = PoorMansPalmOS.PrefGetAppStringPreference(productIdsKey);
            if (stored != null && stored.length() > 0)
                for (String id : stored.split(","))
                    productIds.add(Integer.parseInt(id));
        }
        return productIds;
    }

    public static synchronized void addProductId(int productId) {
        if (ownedProducts().add(productId)) {
            StringBuilder stored = new StringBuilder();
            for (Integer id : productIds)
                stored.append(stored.length() > 0 ? "," : "").append(id);
            PoorMansPalmOS.PrefSetAppStringPreference(productIdsKey, stored.toString());
        }
    }

    /** Product 0 is the app itself; a product that a build lacks has the id 9999. */
    public static synchronized boolean isProductAvailable(int productId) {
        return productId == 0 || ownedProducts().contains(productId);
    }

    public static boolean isAvailable(int productId) {
        return isProductAvailable(productId);
    }

    /** The edition of this build (0 Rookie, 1 Petrolhead, 2 Grand Prix). */
    public static int getLevel() {
        return Defines.editionIndex;
    }

    public static int getActiveLevel() {
        return getLevel();
    }

    public static boolean hasLevel1() {
        return getLevel() >= 1;
    }

    /**
     * Remembers the product's name and the view it unlocks. A view whose product is no store
     * purchase (id from 1000, such as 9999 for none) counts as a free product name. Returns whether
     * the view can be used.
     */
    public static synchronized boolean registerProductName(int productId, String viewName, String productName) {
        productNames.put(productId, productName);
        if (viewName != null)
            productForView.put(viewName, productId);
        return productId >= 1000 || isProductAvailable(productId);
    }

    public static synchronized boolean isFreeProductName(String viewName) {
        Integer productId = productForView.get(viewName);
        return productId != null && productId >= 1000;
    }

    /** The names of the registered products that are available, or null if there are none. */
    public static synchronized String getProductNames() {
        String names = null;
        for (Map.Entry<Integer, String> entry : productNames.entrySet())
            if (entry.getValue() != null && isProductAvailable(entry.getKey()))
                names = names == null ? entry.getValue() : names + ", " + entry.getValue();
        return names;
    }

    /** Tells the user that the product is now provided; the callback runs when the dialog closes. */
    public static void showDialogWithCallback(int productId, final SelectionCallback callback, Activity activity) {
        String name = productNames.get(productId);
        if (name == null && instance != null && instance.getAddOnByProductId(productId) != null)
            name = instance.getAddOnByProductId(productId).getDisplayName();
        new AlertDialog.Builder(activity)
                .setTitle(name != null ? name : String.valueOf(productId))
                .setMessage(StringUtils.LOCSTR("The add-on is now available."))
                .setCancelable(false)
                .setPositiveButton(StringUtils.LOCSTR("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onSelected();
                    }
                })
                .show();
    }

    public static void startSync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getInstance(context).reloadUsingParseMode(ParseMode.AddOnsParseSyncServer, context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Files

    public static String getAssetPath(String fileName) {
        File folder = new File(PoorMansPalmOS.applicationContext.getFilesDir(), "AddOns");
        folder.mkdirs();
        return new File(folder, fileName).getPath();
    }

    private static InputStream open(String fileName, Context context) throws java.io.IOException {
        File file = new File(getAssetPath(fileName));
        if (file.exists())
            return new FileInputStream(file);
        return context.getAssets().open(fileName);
    }

    /** Loads an image of the catalogue; null if there is none. Images are not translated. */
    public static Drawable loadImageInParseMode(String imageName, ParseMode parseMode, out_boolean mustTranslate, Context context) {
        if (mustTranslate != null)
            mustTranslate.value = false;
        try {
            InputStream in = open(imageName, context);
            try {
                return Drawable.createFromStream(in, imageName);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Catalogue

    /** The sync server's address, or null when none is set. */
    private static URL syncServer() {
        String address = PoorMansPalmOS.PrefGetAppStringPreference(syncServerKey);
        try {
            return address != null && address.length() > 0 ? new URL(address.endsWith("/") ? address : address + "/") : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Stores the sync server's catalogue and the images and icons its items name (a full load
     * fetches those again that are stored already). Runs on a worker thread that the caller waits
     * for, since the callers read the catalogue right after.
     */
    private static void sync(final URL server, final boolean fullLoad) {
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] catalogue = fetch(new URL(server, catalogueName));
                    JSONArray array = new JSONArray(new String(catalogue, "UTF-8"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        JSONArray images = object.optJSONArray("images");
                        for (int k = -1; k < (images != null ? images.length() : 0); k++) {
                            String name = k < 0 ? object.optString("icon", null) : images.getString(k);
                            if (name != null && name.equals(new File(name).getName()) && !name.equals("..")
                                    && (fullLoad || !new File(getAssetPath(name)).exists()))
                                store(name, fetch(new URL(server, name)));
                        }
                    }
                    store(catalogueName, catalogue);
                } catch (Exception e) {
                    if (Tracing.isClassEnabled(36))
                        Tracing.TRACEW(36, 4, "add-on sync failed: " + e);
                }
            }
        });
        fetch.start();
        try {
            fetch.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] fetch(URL url) throws java.io.IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        InputStream in = connection.getInputStream();
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void store(String fileName, byte[] data) throws java.io.IOException {
        File file = new File(getAssetPath(fileName));
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!part.renameTo(file))
            throw new java.io.IOException("cannot store " + file);
    }

    /**
     * Reads the catalogue again: a sync mode fetches it from the sync server first, if one is set.
     * Then the lists hear of the change.
     */
    public synchronized void reloadUsingParseMode(ParseMode parseMode, Context context) {
        URL server = syncServer();
        if (parseMode != ParseMode.AddOnsParseLocally && server != null)
            sync(server, parseMode == ParseMode.AddOnsParseSyncServerForceFullLoad);
        Vector<AddOnItem> loaded = new Vector<AddOnItem>();
        try {
            InputStream in = open(catalogueName, context);
            byte[] data;
            try {
                data = readAll(in);
            } finally {
                in.close();
            }
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++)
                loaded.add(parseItem(array.getJSONObject(i), server));
        } catch (Exception e) {
            // no catalogue yet: the list stays empty
        }
        items = loaded;
        visibleGroups = null;
        if (parseMode != ParseMode.AddOnsParseLocally)
            GPSNotificationCenter.sharedNotificationCenter().postNotifications(0x10000000000000L);
    }

    /** An item of the catalogue; its addresses may be relative to the sync server's, its date is UTC. */
    static AddOnItem parseItem(JSONObject object, URL server) throws Exception {
        AddOnItem item = new AddOnItem();
        item.type = AddOnItem.AddOnType.AddOnTypeUndefined;
        item.trackSetType = AddOnItem.TrackSetType.TrackSetUndefined;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field field;
            try {
                field = AddOnItem.class.getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == int.class)
                field.setInt(item, object.getInt(key));
            else if (type == long.class)
                field.setLong(item, object.getLong(key));
            else if (type == String.class)
                field.set(item, object.getString(key));
            else if (type == URL.class)
                field.set(item, server != null ? new URL(server, object.getString(key)) : new URL(object.getString(key)));
            else if (type == Date.class) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                field.set(item, format.parse(object.getString(key)));
            }
            else if (type.isEnum())
                field.set(item, Enum.valueOf((Class<Enum>) type, object.getString(key)));
        }
        if (object.has("latitude") && object.has("longitude"))
            item.setCoordinate(object.getDouble("longitude"), object.getDouble("latitude"));
        if (object.has("images")) {
            JSONArray images = object.getJSONArray("images");
            for (int i = 0; i < images.length(); i++)
                item.addImage(images.getString(i));
        }
        if (object.has("icon"))
            item.cachedIcon = object.getString("icon");
        return item;
    }

    public synchronized void setFilter(String searchText, int scope, GPSCoordinateType position,
                                       AddOnItem.AddOnType typeFilter, AddOnFilter filter) {
        this.searchText = searchText;
        this.scope = scope;
        this.position = position;
        this.typeFilter = typeFilter;
        this.filter = filter;
        visibleGroups = null;
    }

    private boolean isVisible(AddOnItem item) {
        if (typeFilter != null && typeFilter != AddOnItem.AddOnType.AddOnTypeUndefined && item.type != typeFilter)
            return false;
        if (position != null) {
            if (filter != null)
                return filter.matches(item, position);
            GPSCoordinateType itemPosition = item.getCoordinate();
            if (itemPosition == null || FixTypes.calcDistance10(position, itemPosition) >= 100000)
                return false;
        }
        return item.matchesSearch(searchText, scope);
    }

    /** The items that pass the filter, one group per add-on type in the order of AddOnType. */
    public synchronized Vector<Vector> getVisibleGroups() {
        if (visibleGroups == null) {
            visibleGroups = new Vector<Vector>();
            for (AddOnItem.AddOnType type : AddOnItem.AddOnType.values()) {
                Vector<AddOnItem> group = new Vector<AddOnItem>();
                for (AddOnItem item : items)
                    if (item.type == type && isVisible(item))
                        group.add(item);
                if (group.size() > 0)
                    visibleGroups.add(group);
            }
        }
        return visibleGroups;
    }

    public synchronized int getAddOnId(AddOnItem item) {
        return items.indexOf(item);
    }

    public synchronized AddOnItem getAddOnById(int addOnId) {
        return addOnId >= 0 && addOnId < items.size() ? items.get(addOnId) : null;
    }

    public synchronized AddOnItem getAddOnByProductId(int productId) {
        for (AddOnItem item : items)
            if (item.productId == productId)
                return item;
        return null;
    }

    public AddOnItem findAddOnForProduct(int productId) {
        return getAddOnByProductId(productId);
    }

    /** With visibleOnly, only the items that pass the current filter are searched. */
    public synchronized AddOnItem findAddOn(Integer productId, boolean visibleOnly) {
        AddOnItem item = getAddOnByProductId(productId);
        return item != null && (!visibleOnly || isVisible(item)) ? item : null;
    }

    /** The add-on that unlocks the named view. */
    public AddOnItem findAddOnByName(String viewName) {
        Integer productId = productForView.get(viewName);
        return productId != null ? getAddOnByProductId(productId) : null;
    }
}
