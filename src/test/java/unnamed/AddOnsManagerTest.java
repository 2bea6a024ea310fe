/*
 * Checks AddOnsManager in two ways. First, a fresh application's preferences start with no owned
 * ids. Adding ids then changes an item's availability, allows its name to be registered, and is
 * persisted as a comma-joined list in the kAddOnProductIds preference. Second, parseItem is run on
 * a JSON catalogue entry that has every key, and on one that has only productId.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product availability: nothing is owned until the store or the loading of a free add-on adds it. */
@RunWith(RobolectricTestRunner.class)
public class AddOnsManagerTest {

    /**
     * Builds a feature item with only its id set, so getAvailability depends on that id alone.
     */
    private static AddOnItem item(int productId) {
        AddOnItem item = new AddOnItem();
        item.productId = productId;
        item.type = AddOnItem.AddOnType.AddOnTypeFeature;
        return item;
    }

    @Test
    public void storeAndFreeProductsAreUnavailableUntilAdded() {
        // AddOnsManager keeps owned ids in PoorMansPalmOS preferences, which need the application
        // context first.
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());

        // unpaid default: a store product and a free add-on are not owned, the app itself is
        assertFalse(AddOnsManager.isProductAvailable(69));
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreNotLoaded, item(69).getAvailability());
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityFreeNotLoaded, item(1500).getAvailability());
        assertTrue(AddOnsManager.isProductAvailable(0));
        // A store product's name cannot be registered until the product is owned. 9999 is accepted
        // at once, and its name then counts as free.
        assertFalse(AddOnsManager.registerProductName(69, "Engine", "Engine"));
        assertFalse(AddOnsManager.isFreeProductName("Engine"));
        assertTrue(AddOnsManager.registerProductName(9999, "Trim", "Sail Trim"));
        assertTrue(AddOnsManager.isFreeProductName("Trim"));
        // null, not an empty string, while no owned product has a name; the free name Trim is not
        // included.
        assertEquals(null, AddOnsManager.getProductNames());

        // the purchase flow's call
        AddOnsManager.addProductId(69);
        // Ids are stored in the order they are added, which gives "69,1500" below.
        AddOnsManager.addProductId(1500);
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreActive, item(69).getAvailability());
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityFreeActive, item(1500).getAvailability());
        assertTrue(AddOnsManager.registerProductName(69, "Engine", "Engine"));
        // Once 69 is owned and named, its name is the only one listed.
        assertEquals("Engine", AddOnsManager.getProductNames());
        assertEquals("69,1500", PoorMansPalmOS.PrefGetAppStringPreference("kAddOnProductIds"));
    }

    @Test
    public void catalogueItemsTakeEveryFieldTypeAndResolveAddressesAgainstTheSyncServer() throws Exception {
        AddOnItem item = AddOnsManager.parseItem(new JSONObject("{\"productId\": 1077, \"trackLength\": 39570, \"name\": \"Test Ring\","
            + " \"type\": \"AddOnTypeTrackSet\", \"trackSetType\": \"TrackSetKarttrack\", \"url\": \"sets/TestRing.hpoil\","
            + " \"resourceUrl\": \"http://127.0.0.1:1/other.hpoil\", \"date\": \"2024-06-01T08:30:00Z\", \"latitude\": 48.25,"
            + " \"longitude\": 11.5, \"images\": [\"a.png\"], \"icon\": \"i.png\", \"unknownKey\": 1}"), new URL("http://127.0.0.1:8080/store/"));
        assertEquals(1077, item.productId);
        assertEquals(39570L, item.trackLength);
        assertEquals("Test Ring", item.name);
        assertEquals(AddOnItem.AddOnType.AddOnTypeTrackSet, item.type);
        assertEquals(AddOnItem.TrackSetType.TrackSetKarttrack, item.trackSetType);
        assertEquals(new URL("http://127.0.0.1:8080/store/sets/TestRing.hpoil"), item.url);
        assertEquals(new URL("http://127.0.0.1:1/other.hpoil"), item.resourceUrl);
        // The date string, with its trailing Z, is read as UTC into epoch milliseconds.
        assertEquals(1717230600000L, item.date.getTime());
        assertEquals(48.25, item.getCoordinate().latitude, 0.0);
        assertEquals(1, item.images.size());
        // The icon key fills the cachedIcon field.
        assertEquals("i.png", item.cachedIcon);
        // an item without the optional keys keeps its defaults
        AddOnItem bare = AddOnsManager.parseItem(new JSONObject("{\"productId\": 5}"), null);
        assertEquals(AddOnItem.AddOnType.AddOnTypeUndefined, bare.type);
        // With no url key and a null base, url stays null.
        assertEquals(null, bare.url);
        assertEquals(65535, bare.sortOrder);
    }
}
