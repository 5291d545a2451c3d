/*
 * Plain holder of three payment strings: id, type and transaction type.
 */
package com.lorrotia.deal.entity;

/**
 * Oms PaymentType
 * 
 */
public class OmsPaymentTypeInfo {
    public String PaymentId;

    public String PaymentType;

    public String TransactionType;
}
