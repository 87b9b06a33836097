/*
 * A parcelable holder of one backend product's six string fields, so a product can travel in an
 * Intent or Bundle; the constructor and the parcel reader take the fields in the same order.
 */
package com.fennotix.loan.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One loan product of the backend: code is its id, webUrl its page.
 */
public class Product implements Parcelable {
    private String code;
    private String name;
    private String webUrl;
    private String icon;
    private String func;
    private String putFunc;

    public Product(String code, String name, String webUrl, String icon, String func, String putFunc) {
        this.code = code;
        this.name = name;
        this.webUrl = webUrl;
        this.icon = icon;
        this.func = func;
        this.putFunc = putFunc;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getWebUrl() {
        return webUrl;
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
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel, which passes the
        // strings straight to the constructor; swapping two lines would swap those fields on the
        // other side.
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(webUrl);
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
