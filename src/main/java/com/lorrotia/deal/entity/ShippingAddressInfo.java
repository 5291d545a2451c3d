/*
 * Holds a delivery address as code fields, matching name fields and contact data, and builds
 * display text from the names only. AddressLine joins AddressLine1, the location names and street
 * text, with AddressLine2, the postcode, receiver and phone, using a newline. Null or empty fields
 * are skipped in both lines.
 */
package com.lorrotia.deal.entity;

import com.lorrotia.deal.common.StringUtil;

/**
 * user shipping address
 * 
 */
public class ShippingAddressInfo {
    public String AddressID;

    public String ReceiveName;

    public String ReceiveCity;

    public String ReceiveDevision;

    public String ReceiveTown;

    public String ReceiveDistrict;

    public String ReceiveDistrictName;

    public String ReceiveAddr;

    public String ReceivePhone2;

    public String ReceiveCityName;

    public String ReceiveDevisionName;

    public String ReceiveTownName;

    public String ReceivePostno;

    public DCInfo DC;

    public String AddressLine() {
        return AddressLine1() + "\n" + AddressLine2();
    }

    public String AddressLine1() {
        // Order is district name, city, devision, town, then street; no separator is added, so
        // names X, Y and street Z give "XYZ".
        String addressline = StringUtil.isNullOrEmpty(ReceiveDistrictName) ? "" : ReceiveDistrictName;
        addressline += StringUtil.isNullOrEmpty(ReceiveCityName) ? "" : ReceiveCityName;
        addressline += StringUtil.isNullOrEmpty(ReceiveDevisionName) ? "" : ReceiveDevisionName;
        addressline += StringUtil.isNullOrEmpty(ReceiveTownName) ? "" : ReceiveTownName;
        addressline += StringUtil.isNullOrEmpty(ReceiveAddr) ? "" : ReceiveAddr;
        return addressline;
    }

    public String AddressLine2() {
        String addressline = StringUtil.isNullOrEmpty(ReceivePostno) ? "" : ReceivePostno;
        // A full-width comma precedes the name and phone only when each is present; without a
        // postcode the line starts with one, e.g. name N and phone P give "，N，P".
        addressline += StringUtil.isNullOrEmpty(ReceiveName) ? "" : "，" + ReceiveName;
        addressline += StringUtil.isNullOrEmpty(ReceivePhone2) ? "" : "，" + ReceivePhone2;
        return addressline;
    }
}
