package com.dorlatra.fastsearchinpdf.model;

/**
 * One hit: its 1-based page as text and the highlighted fragment of the paragraph.
 */
public class SearchItemModel {

    private String page;
    private String content;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
