package com.fennotix.loan.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One loan product of the backend: code is its id, brand its name, description the page URL.
 */
public class Product implements Parcelable {
    private String code;
    private String brand;
    private String description;
    private String icon;
    private String func;
    private String putFunc;

    public Product(String code, String brand, String description, String icon, String func, String putFunc) {
        this.code = code;
        this.brand = brand;
        this.description = description;
        this.icon = icon;
        this.func = func;
        this.putFunc = putFunc;
    }

    public String getCode() {
        return code;
    }

    public String getBrand() {
        return brand;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getFunc() {
        return func;
    }

    public String getPutFunc() {
        return putFunc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(brand);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeString(func);
        dest.writeString(putFunc);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
