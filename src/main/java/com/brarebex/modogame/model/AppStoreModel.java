/*
 * A Parcelable holder of a Uri and a store string, so it can travel in Intents and Bundles.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.brarebex.modogame.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One place a game can be downloaded from: the store's key and its URL.
 */
public class AppStoreModel implements Parcelable {
    private Uri uri;
    private String appstore;

    public AppStoreModel() {
    }

    protected AppStoreModel(Parcel in) {
        // Reads in the order writeToParcel writes: the Uri first, then the string. Changing one
        // side without the other mixes up the fields.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.appstore = in.readString();
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getAppstore() {
        return appstore;
    }

    public void setAppstore(String appstore) {
        this.appstore = appstore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag 0 writes the Uri in full, and readParcelable restores it with the Uri class loader.
        dest.writeParcelable(this.uri, 0);
        dest.writeString(this.appstore);
    }

    /**
     * CREATOR is the static field the Parcel framework looks up by name to rebuild instances.
     */
    public static final Parcelable.Creator<AppStoreModel> CREATOR = new Parcelable.Creator<AppStoreModel>() {
        public AppStoreModel createFromParcel(Parcel source) {
            return new AppStoreModel(source);
        }

        public AppStoreModel[] newArray(int size) {
            return new AppStoreModel[size];
        }
    };
}
