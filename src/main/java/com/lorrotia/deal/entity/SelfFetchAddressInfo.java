/*
 * Self-fetch address record whose AddressLine builds display text from the point's name and
 * address and the receiver's name and phone.
 */
package com.lorrotia.deal.entity;

import com.lorrotia.deal.common.StringUtil;

/**
 * SelfFetchAddress
 * 
 */
public class SelfFetchAddressInfo {
    public double SelfGetid;

    public String ReceiveName;

    public String SelfGetName;

    public String City;

    public String Devision;

    public String Town;

    public String District;
    public String ReceivePhone2;

    public String SlefGetAddress;

    public DCInfo DC;

    /**
     * Null or empty parts become empty strings but both newlines stay, so the text always has
     * three lines; e.g. only ReceiveName="A" gives "\n\nA". The phone gets a leading comma only
     * when present.
     */
    public String AddressLine() {
        String addressline = StringUtil.isNullOrEmpty(SelfGetName) ? "" : SelfGetName;
        addressline += "\n";
        addressline += StringUtil.isNullOrEmpty(SlefGetAddress) ? "" : SlefGetAddress;
        addressline += "\n";
        addressline += StringUtil.isNullOrEmpty(ReceiveName) ? "" : ReceiveName;
        addressline += StringUtil.isNullOrEmpty(ReceivePhone2) ? "" : "," + ReceivePhone2;
        return addressline;
    }
}
