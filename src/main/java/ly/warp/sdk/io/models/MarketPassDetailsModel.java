/*
 * Builds the supermarket pass from its JSON: the barcode, total_discount (0 when missing) and one
 * Supermarket for each element of the supermarkets array, each holding a logo string. The
 * no-argument constructor leaves the barcode null, the total at 0 and the list empty.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's supermarket pass: its EAN-13 barcode, the total saved with it and the supermarkets
 * that take it.
 */
public class MarketPassDetailsModel {

    private String barcode;
    private double totalDiscount;
    private final ArrayList<Supermarket> supermarkets = new ArrayList<>();

    public MarketPassDetailsModel() {
    }

    public MarketPassDetailsModel(JSONObject json) {
        barcode = json.optString("barcode");
        totalDiscount = json.optDouble("total_discount", 0);
        JSONArray supermarketsJson = json.optJSONArray("supermarkets");
        // The null check in the loop condition turns a missing supermarkets array into an empty
        // list instead of an exception.
        for (int i = 0; supermarketsJson != null && i < supermarketsJson.length(); i++) {
            supermarkets.add(new Supermarket(supermarketsJson.optJSONObject(i)));
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public ArrayList<Supermarket> getSupermarkets() {
        return supermarkets;
    }

    public static class Supermarket {

        private final String logo;

        public Supermarket(JSONObject json) {
            logo = json.optString("logo");
        }

        public String getLogo() {
            return logo;
        }
    }
}
