package lib.bluegames.com.clubaudition.iap.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the store reports as owned, by SKU.
 */
public class Inventory {
	/**
	 * LinkedHashMap keeps the store's order; a second purchase of the same SKU replaces the first.
	 */
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		// Null when the SKU isn't owned.
		return mPurchaseMap.get(sku);
	}

	/** The SKUs of the owned purchases of the given item type. */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
