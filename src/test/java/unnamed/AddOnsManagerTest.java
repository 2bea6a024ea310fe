package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product availability: nothing is owned until the store or the loading of a free add-on adds it. */
@RunWith(RobolectricTestRunner.class)
public class AddOnsManagerTest {

    private static AddOnItem item(int productId) {
        AddOnItem item = new AddOnItem();
        item.productId = productId;
        item.type = AddOnItem.AddOnType.AddOnTypeFeature;
        return item;
    }

    @Test
    public void storeAndFreeProductsAreUnavailableUntilAdded() {
        PoorMansPalmOS.setApplicationContext(RuntimeEnvironment.getApplication());

        // unpaid default: a store product and a free add-on are not owned, the app itself is
        assertFalse(AddOnsManager.isProductAvailable(69));
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreNotLoaded, item(69).getAvailability());
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityFreeNotLoaded, item(1500).getAvailability());
        assertTrue(AddOnsManager.isProductAvailable(0));
        assertFalse(AddOnsManager.registerProductName(69, "Engine", "Engine"));
        assertFalse(AddOnsManager.isFreeProductName("Engine"));
        assertTrue(AddOnsManager.registerProductName(9999, "Trim", "Sail Trim"));
        assertTrue(AddOnsManager.isFreeProductName("Trim"));
        assertEquals(null, AddOnsManager.getProductNames());

        // the purchase flow's call
        AddOnsManager.addProductId(69);
        AddOnsManager.addProductId(1500);
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityAppStoreActive, item(69).getAvailability());
        assertEquals(AddOnItem.AddOnAvailability.AddOnAvailabilityFreeActive, item(1500).getAvailability());
        assertTrue(AddOnsManager.registerProductName(69, "Engine", "Engine"));
        assertEquals("Engine", AddOnsManager.getProductNames());
        assertEquals("69,1500", PoorMansPalmOS.PrefGetAppStringPreference("kAddOnProductIds"));
    }
}
