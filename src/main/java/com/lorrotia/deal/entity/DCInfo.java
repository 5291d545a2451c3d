/*
 * Plain string fields for a DC, referenced by address and order types.
 */
package com.lorrotia.deal.entity;

public class DCInfo {
    public  String DCCode;
    public  String LeagleentityCode;
    public  String IsCOD;
}
