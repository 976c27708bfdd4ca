/*
 * Describes one purchasable bundle (names, prices, tax rate, provider, serving limits, ingredient
 * ids, images, tags and per-serving pricing) as filled by Gson from JSON and carried between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor form a
 * fixed wire format: every one of the 25 fields is written and read at the same position, with
 * lists and maps going through Java serialization. Any new field has to be added at matching
 * positions in both. The simple name is the same as android.os.Bundle, so a file that uses both
 * must fully qualify one of them.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class Bundle implements Parcelable{
	/**
	 * Unlike every other field, unitPrice is public, so callers can change it directly as well as
	 * through getUnitPrice and setUnitPrice.
	 */
	public double unitPrice;
    private String id;
    private String iUrl;
    private String name;
    private double priceOfDefaultServings;
    private double taxRate;
    private String providerId;
    private String providerKey;
    private String providerName;
    private int startupServings;
    private int maxServings;
    private int servingIncrement;
    private ArrayList<Integer> ingredients;
    private ArrayList<Integer> pantryIngredients;
    private String description;
    private int dishCount;
    private String detailImageUrl;
    private String coverImageUrl;
    private String ingredientListImageUrl;
    private ArrayList<String> tags;
    private String toolsNeeded;
    /**
     * abstract is a reserved Java word, so the JSON key abstract is bound to this field by name
     * through SerializedName.
     */
    @SerializedName("abstract")
    private String abstractStr;
    private int bought;
    private int soldOut;
    /**
     * Each entry is a String-to-String map; no key inside the maps is read or checked anywhere in
     * this class.
     */
    private ArrayList<HashMap<String, String>> servingPricings;

    public Bundle() {

    }

    /**
     * Mirrors writeToParcel read for read: three strings, the three doubles unitPrice,
     * priceOfDefaultServings and taxRate, three strings, three ints, and so on. A read out of step
     * would shift every later value onto the wrong field, or make a typed read fail on data of
     * another type.
     */
    private Bundle(Parcel in) {
        id = in.readString();
        iUrl = in.readString();
        name = in.readString();
        unitPrice = in.readDouble();
        priceOfDefaultServings = in.readDouble();
        taxRate = in.readDouble();
        providerId = in.readString();
        providerKey = in.readString();
        providerName = in.readString();
        startupServings = in.readInt();
        maxServings = in.readInt();
        servingIncrement = in.readInt();

        // readSerializable returns Object, so this cast is unchecked; the list is rebuilt by Java
        // deserialization, and a null list that was written comes back as null.
        ingredients = (ArrayList<Integer>)in.readSerializable();
        pantryIngredients = (ArrayList<Integer>)in.readSerializable();

        description = in.readString();
        dishCount = in.readInt();
        detailImageUrl = in.readString();
        coverImageUrl = in.readString();
        ingredientListImageUrl = in.readString();
        // tags goes through the same serialized path as the ingredient lists, so it too is rebuilt
        // by deserialization, and null stays null.
        tags = (ArrayList<String>)in.readSerializable();
        toolsNeeded = in.readString();
        abstractStr = in.readString();
        bought = in.readInt();
        soldOut = in.readInt();
        // ArrayList, HashMap and String are all Serializable, so the pricing maps come back with
        // the same entries they were written with.
        servingPricings = (ArrayList<HashMap<String, String>>)in.readSerializable();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getiUrl() {
        return iUrl;
    }

    public void setiUrl(String iUrl) {
        this.iUrl = iUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getPriceOfDefaultServings() {
        return priceOfDefaultServings;
    }

    public void setPriceOfDefaultServings(double priceOfDefaultServings) {
        this.priceOfDefaultServings = priceOfDefaultServings;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public int getStartupServings() {
        return startupServings;
    }

    public void setStartupServings(int startupServings) {
        this.startupServings = startupServings;
    }

    public int getMaxServings() {
        return maxServings;
    }

    public void setMaxServings(int maxServings) {
        this.maxServings = maxServings;
    }

    public int getServingIncrement() {
        return servingIncrement;
    }

    public void setServingIncrement(int servingIncrement) {
        this.servingIncrement = servingIncrement;
    }

    public ArrayList<Integer> getIngredients() {
        return ingredients;
    }

    public void setIngredients(ArrayList<Integer> ingredients) {
        this.ingredients = ingredients;
    }

    public ArrayList<Integer> getPantryIngredients() {
        return pantryIngredients;
    }

    public void setPantryIngredients(ArrayList<Integer> pantryIngredients) {
        this.pantryIngredients = pantryIngredients;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDishCount() {
        return dishCount;
    }

    public void setDishCount(int dishCount) {
        this.dishCount = dishCount;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getIngredientListImageUrl() {
        return ingredientListImageUrl;
    }

    public void setIngredientListImageUrl(String ingredientListImageUrl) {
        this.ingredientListImageUrl = ingredientListImageUrl;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getToolsNeeded() {
        return toolsNeeded;
    }

    public void setToolsNeeded(String toolsNeeded) {
        this.toolsNeeded = toolsNeeded;
    }

    public String getAbstractStr() {
        return abstractStr;
    }

    public void setAbstractStr(String abstractStr) {
        this.abstractStr = abstractStr;
    }

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public void setSoldOut(int soldOut){
    	this.soldOut = soldOut;
    }
    
    public int getSoldOut() {
        return soldOut;
    }

    public void setServingPricings(
            ArrayList<HashMap<String, String>> servingPricings) {
        this.servingPricings = servingPricings;
    }

    public ArrayList<HashMap<String, String>> getServingPricings() {
        return servingPricings;
    }

    /**
     * Prints only the label and none of the fields, so a logged Bundle always appears as Bundle{}
     * whatever it holds.
     */
    public String toString() {
        return "Bundle{" + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(iUrl);
        dest.writeString(name);
        dest.writeDouble(unitPrice);
        dest.writeDouble(priceOfDefaultServings);
        dest.writeDouble(taxRate);
        dest.writeString(providerId);
        dest.writeString(providerKey);
        dest.writeString(providerName);
        dest.writeInt(startupServings);
        dest.writeInt(maxServings);
        dest.writeInt(servingIncrement);
        dest.writeSerializable(ingredients);
        dest.writeSerializable(pantryIngredients);
        dest.writeString(description);
        dest.writeInt(dishCount);
        dest.writeString(detailImageUrl);
        dest.writeString(coverImageUrl);
        dest.writeString(ingredientListImageUrl);
        dest.writeSerializable(tags);
        dest.writeString(toolsNeeded);
        dest.writeString(abstractStr);
        dest.writeInt(bought);
        dest.writeInt(soldOut);
        dest.writeSerializable(servingPricings);
    }

    /**
     * Android finds this static field by its name CREATOR to rebuild instances; createFromParcel
     * hands the parcel to the private constructor, and newArray lets the framework allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<Bundle> CREATOR
            = new Parcelable.Creator<Bundle>() {
        public Bundle createFromParcel(Parcel in) {
            return new Bundle(in);
        }

        public Bundle[] newArray(int size) {
            return new Bundle[size];
        }
    };
}
