package com.dalteno.android.data;

/**
 * The reply of bundle/GetDishDetails; no screen reads its fields.
 */
public class BundleDish {
}
