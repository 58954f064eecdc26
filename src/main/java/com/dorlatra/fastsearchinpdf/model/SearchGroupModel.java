package com.dorlatra.fastsearchinpdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One book's hits: the book's name and path, and its items.
 */
public class SearchGroupModel {

    private String name;
    private String path;
    private ArrayList<SearchItemModel> items = new ArrayList<SearchItemModel>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<SearchItemModel> getItems() {
        return items;
    }

    public void addItem(SearchItemModel item) {
        items.add(item);
    }

    /**
     * Orders the hits by page number, read as a number, so page 2 comes before page 10.
     */
    public void sort() {
        Collections.sort(items, new Comparator<SearchItemModel>() {

            @Override
            public int compare(SearchItemModel lhs, SearchItemModel rhs) {
                return Integer.valueOf(lhs.getPage()).compareTo(Integer.valueOf(rhs.getPage()));
            }
        });
    }
}
