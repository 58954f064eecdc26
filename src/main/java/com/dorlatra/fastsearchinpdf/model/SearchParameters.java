/*
 * A serializable holder for four public search settings, with no validation; toString prints all
 * four of them.
 */
package com.dorlatra.fastsearchinpdf.model;

import java.io.Serializable;

public class SearchParameters implements Serializable{
    public int type;
    public int maxResult;
    public String query;
    public String filterBook;

    @Override
    public String toString() {
        return "SearchParameters [type=" + type + ", maxResult=" + maxResult
                + ", query=" + query + ", filterBook=" + filterBook + "]";
    }

}
