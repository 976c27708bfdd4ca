/*
 * Plain data holder for one line item of a purchase: order id, SKU, item name and category, unit
 * price, quantity and currency code, all as public fields with no logic.
 */
package com.dalteno.android.data.Models;

public class GaTransactionItem{
    public String OrderId;
    public String Sku;
    public String ItemName;
    public String ItemCategory;
    public double Price;
    public long Quantity;
    public String CurrencyCode;
}
