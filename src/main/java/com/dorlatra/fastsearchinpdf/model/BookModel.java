/*
 * A parcelable book record holding an id, a title and a path. Equality and hashing depend on the
 * path alone, so a set or list lookup treats two records with the same path as one book, whatever
 * their id or title.
 */
package com.dorlatra.fastsearchinpdf.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One book: the MediaStore id as text, its title and its file's path (data). Two books are equal
 * when their paths are, as in the scanning table, where data is UNIQUE.
 */
public class BookModel implements Parcelable {

    private String id;
    private String title;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookModel && TextUtils.equals(data, ((BookModel) o).data);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null path hashes to 0, and TextUtils.equals counts two null
        // paths as equal.
        return data == null ? 0 : data.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields back in this same order; changing one side without the
        // other mixes up the fields.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(data);
    }

    public static final Parcelable.Creator<BookModel> CREATOR = new Parcelable.Creator<BookModel>() {

        public BookModel createFromParcel(Parcel in) {
            BookModel book = new BookModel();
            book.id = in.readString();
            book.title = in.readString();
            book.data = in.readString();
            return book;
        }

        public BookModel[] newArray(int size) {
            return new BookModel[size];
        }
    };
}
