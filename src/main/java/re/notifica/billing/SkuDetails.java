/*
 * Parses a store product JSON string into its id, price and title. The constructor throws
 * JSONException on malformed JSON or a missing productId, while a missing price or title becomes
 * an empty string.
 */
package re.notifica.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's details of an in-app product, read from the store's JSON.
 */
public class SkuDetails {

    private String sku;
    private String price;
    private String title;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.sku = object.getString("productId");
        this.price = object.optString("price");
        this.title = object.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
