/*
 * Empty class with no fields or methods.
 */
package com.dorlatra.fastsearchinpdf.activity;

public class BooksActivity {

}
