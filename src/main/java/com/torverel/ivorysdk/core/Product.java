/*
 * Immutable record of one store product, linking the billing library's ProductDetails and Purchase
 * to the product's name, id, consumable flag and extra data parsed as JSON.
 */
package com.torverel.ivorysdk.core;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
  public final String name;
  public final String productId;
  public final boolean isConsumable;
  public final ProductDetails productInstance;
  public final JSONObject productDataJSON;
  public final Purchase purchaseInstance;

    private Product(String name, String productId, boolean isConsumable, ProductDetails product, String productData, Purchase purchase) {
        this.name = name;
        this.productId = productId;
        this.isConsumable = isConsumable;
        this.productInstance = product;

        // Invalid productData is logged rather than thrown, which leaves productDataJSON null, so
        // readers must check it before use.
        JSONObject temp = null;
        try {
            temp = new JSONObject(productData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.productDataJSON = temp;
        this.purchaseInstance = purchase;
    }
}
