/*
 * Integer codes for two list update kinds: REFRESH (1) and LOAD (2).
 */
package com.dalteno.android.ui.ingredients;

public class RefreshType {
	
	public static final int REFRESH = 1;
	public static final int LOAD    = 2;
	
}
