/*
 * Holds shared keys and numeric codes for resource kinds, transaction kinds and sale payment
 * kinds, plus a helper that shows a long snackbar with a custom background colour.
 */
package com.fenrerio.vendedor;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class Constant {
    public static final String RESOURCE_TYPE_KEY = "resourceType";
    public static final String RESOURCE_TYPE_PLACES = "places";
    public static final String RESOURCE_TYPE_PRODUCTS = "products";
    public static final String RESOURCE_TYPE_SELLERS = "sellers";

    /**
     * Transaction kinds run from 0 to 6, and code compares against these numbers, so changing one
     * changes what every comparison against it matches.
     */
    public static final int TRANSACTION_TYPE_ASSIGN_PRODUCT_INITIAL = 0;
    public static final int TRANSACTION_TYPE_ASSIGN_PRODUCT = 1;
    public static final int TRANSACTION_TYPE_REMOVE_PRODUCT = 2;
    public static final int TRANSACTION_TYPE_SALE = 3;
    public static final int TRANSACTION_TYPE_TRANSFER = 4;
    public static final int TRANSACTION_TYPE_TRANSFER_FOR_DELETE = 5;
    public static final int TRANSACTION_TYPE_TRANSFER_AUTHORIZATION = 6;

    /**
     * Sale payment codes start again at 0, so 0 to 2 also mean transaction kinds above; which
     * meaning applies depends on which set the value is read against.
     */
    public static final int TRANSACTION_TYPE_SALE_CASH = 0;
    public static final int TRANSACTION_TYPE_SALE_CASH_DIDI = 1;
    public static final int TRANSACTION_TYPE_SALE_CARD_DIDI = 2;

    /**
     * The colour goes on the snackbar's root view, so it replaces the whole background; bkColor is
     * a colour value, not a colour resource ID.
     */
    public static void showSnackbar(View view, String snackText, int bkColor){
        Snackbar snackbar = Snackbar.make(view, snackText, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(bkColor);
        snackbar.show();
    }
}
