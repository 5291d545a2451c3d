/*
 * Carrier option whose charge string defaults to "0" when unset.
 */
package com.lorrotia.deal.entity;

/**
 * shipping way
 * 
 */
public class ShippingWayInfo {

    public String CarrierTypeId;

    public String CarrierName;

    public String ISEMS;

    public String ShippingCharge = "0";
}
