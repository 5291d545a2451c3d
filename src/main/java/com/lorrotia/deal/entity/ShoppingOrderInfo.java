/*
 * Mutable order draft that gathers amounts, coupon and rules, bonus, invoice details, remark,
 * total weight and a recalculated DC. The fields are public and filled in by outside code. The
 * only behavior is IsTuanOrder, which derives group-buy status from WapTuanId.
 */
package com.lorrotia.deal.entity;

import java.util.ArrayList;

public class ShoppingOrderInfo {
    ////////////////////////////////////////
	// 订单金额
	////////////////////////////////////////
    /**
     * 订单商品总价
     */
    public double ItemTotalAmount;
    /**
     * 运费
     */
    public double OrderShippingCharge;
    /**
     * 折扣
     */
    public double DiscountRate;
    /**
     * 红利折扣金额
     */
    public double BonusDiscountAmout;
    /**
     * 总折扣金额
     */
    public double Discount;
    /**
     * 订单金额
     */
    public double FinalAmount;
    
    /**
     * 团购ID
     * >= 0 时为团购订单
     */
    public int WapTuanId = -1;
    
    ////////////////////////////////////////
   	// 促销折扣 
   	////////////////////////////////////////
    public CouponTicketInfo CouponTicketInfo;
    /**
     * Applied rules, each an id with an amount string; null until assigned.
     */
    public ArrayList<RuleInfo> RuleInfo;

    ////////////////////////////////////////
	// 红利折扣
	////////////////////////////////////////
    public int Bonus;
      
    ////////////////////////////////////////
	// 发票信息
	////////////////////////////////////////
    /**
     * 发票类型
     */
    public int InvType;
    /**
     * Invoice strings start as null and nothing here checks them against InvType.
     */
    public String InvCompany;
    public String InvTitle;
    public String InvRemark;
    public String TaxpayerNo; // 纳税人识别号
    public String RegisterAddr; // 注册地址
    public String RegisterPhone; // 注册电话
    public String BankAccount; // 开户银行
    public String DepositAccount; // 银行账号
    
    /**
     * 用户留言
     */
    public String Remark;
    
    /**
     * 总重量
     */
    public double TotalWeight;
    /**
     * 重新计算后的DC
     */
    public DCInfo ChangedDC;
    
    /**
     * 是否是团购订单
     */
    public boolean IsTuanOrder() {
    	// WapTuanId starts at -1, so a fresh order is not group-buy; zero already counts, e.g.
    	// WapTuanId=0 returns true.
    	return WapTuanId >= 0;
    }
}
