/*
 * Three shipping choices; Invalid comes first, so its ordinal is zero.
 */
package com.lorrotia.deal.entity;

/**
 * shipping method
 * 
 */
public enum ShippingMethodType {
    Invalid, Express, SelfFetch
}
