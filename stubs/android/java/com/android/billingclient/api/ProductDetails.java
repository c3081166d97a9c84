// Stand-in for the billing library's ProductDetails (billing is not rebuilt): the type that
// com.torverel.ivorysdk.core.Product holds. It carries no product: nothing here is paid.
package com.android.billingclient.api;

public final class ProductDetails {
}
