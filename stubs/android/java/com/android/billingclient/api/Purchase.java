// Stand-in for the billing library's Purchase (billing is not rebuilt): the type that
// com.torverel.ivorysdk.core.Product holds. No purchase is ever made, so none exists.
package com.android.billingclient.api;

public final class Purchase {
}
