/*
 * Declares a public class with no members.
 */
package com.lorrotia.deal;

public class SearchableDemo {
}
