/*
 * Carries an ingredient update: a version code, two image path strings and the list of changed
 * Ingredient objects, as filled by Gson and passed between Android components as a Parcelable. The
 * three strings are parcelled as strings, and the list goes through Java serialization.
 */
package com.dalteno.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class IngredientRsp implements Parcelable {
	/**
	 * Without SerializedName annotations Gson uses the field names as JSON keys, so version_code,
	 * ImagePathFirst, ImagePathLast and UpdateIngredients must keep these exact spellings to keep
	 * matching the JSON.
	 */
	private String version_code;
	private String ImagePathFirst;
	private String ImagePathLast;
	private ArrayList<Ingredient> UpdateIngredients;

	public String getVersion_code() {
		return version_code;
	}

	public void setVersion_code(String version_code) {
		this.version_code = version_code;
	}

	public String getImagePathFirst() {
		return ImagePathFirst;
	}

	public void setImagePathFirst(String ImagePathFirst) {
		this.ImagePathFirst = ImagePathFirst;
	}

	public String getImagePathLast() {
		return ImagePathLast;
	}

	public void setImagePathLast(String ImagePathLast) {
		this.ImagePathLast = ImagePathLast;
	}

	public ArrayList<Ingredient> getUpdateIngredients() {
		return UpdateIngredients;
	}

	public void setUpdateIngredients(ArrayList<Ingredient> ingredients) {
		this.UpdateIngredients = ingredients;
	}

	public String toString() {
		return "IngredientRsp{" + "version_code='" + version_code + '\'' + ", ImagePathFirst='" + ImagePathFirst + '\'' + ", ImagePathLast='" + ImagePathLast + '\'' + ", UpdateIngredients=" + UpdateIngredients + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version_code);
		dest.writeString(ImagePathFirst);
		dest.writeString(ImagePathLast);
		// Java serialization requires every element to be Serializable at runtime; if an element
		// is not, writing fails with an exception instead of skipping that element.
		dest.writeSerializable(UpdateIngredients);
	}

	public IngredientRsp() {
	}

	/**
	 * Reads the three strings and then the list in the same order as writeToParcel; the cast from
	 * readSerializable is unchecked.
	 */
	private IngredientRsp(Parcel in) {
		version_code = in.readString();
		ImagePathFirst = in.readString();
		ImagePathLast = in.readString();
		UpdateIngredients = (ArrayList<Ingredient>) in.readSerializable();

	}

	public static final Parcelable.Creator<IngredientRsp> CREATOR = new Parcelable.Creator<IngredientRsp>() {
		@Override
				public IngredientRsp createFromParcel(Parcel in) {
					return new IngredientRsp(in);
				}

		@Override
		public IngredientRsp[] newArray(int size) {
			return new IngredientRsp[size];
		}
	};
}
