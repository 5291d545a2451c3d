/*
 * Serializable bean for one product's display data: number, name, image URL, color and several
 * prices. All of these are held as strings, so no value is parsed or checked here. Each field has
 * a getter and setter that only return or assign it, and productInfoMap carries any extra
 * key/value data alongside them.
 */
package com.lorrotia.deal.entity;

import java.io.Serializable;
import java.util.HashMap;

public class ProductInfoEntity implements Serializable {

	/**
	 * Fixed serialization version; a stream written with a different value fails to deserialize
	 * into this class.
	 */
	private static final long serialVersionUID = 1L;
	private String productNo;
	private String pdtImageUrl;
	private String productName;
	private String salePrice;  // 销售价格
	private String marketPrice;
	
	private String salePriceDesc;  // 销售价格描述
	private String promotionsOrgPrice;
	private String specialofferOrgPrice;
	private String pdtColor;
	
	/**
	 * Serializing the entity also serializes this map, so every value put in it must itself be
	 * serializable.
	 */
	private HashMap<String, Object>productInfoMap;
	
	public String getPdtImageUrl(){
		return this.pdtImageUrl;
	}
	public void setPdtImageUrl(String pdtImageUrl){
		this.pdtImageUrl = pdtImageUrl;
	}

	
	public String getProductNo(){
		return this.productNo;
	}
	public void setProductNO(String productNo){
		this.productNo = productNo;
	}
	
	public String getProductName(){
		return this.productName;
	}
	public void setProductName(String productName){
		this.productName = productName;
	}
	
	public String getSalePrice(){
		return this.salePrice;
	}
	public void setSalePrice(String salePrice){
		this.salePrice = salePrice;
	}
	
	public String getMarketPrice(){
		return this.marketPrice;
	}
	public void setMarketPrice(String marketPrice){
		this.marketPrice = marketPrice;
	}
	
	public String getSalePriceDesc(){
		return this.salePriceDesc;
	}
	public void setSalePriceDesc(String salePriceDesc){
		this.salePriceDesc = salePriceDesc;
	}
	public String getPromotionsOrgPrice(){
		return promotionsOrgPrice;
	}
	public void setPromotionsOrgPrice(String promotionsOrgPrice){
		this.promotionsOrgPrice= promotionsOrgPrice;
	}
	public String getSpecialofferOrgPrice(){
		return specialofferOrgPrice;
	}
	public void setSpecialofferOrgPrice(String specialofferOrgPrice){
		this.specialofferOrgPrice= specialofferOrgPrice;
	}
	
	public String getPdtColor(){
		return pdtColor;
	}
	public void setPdtColor(String pdtColor){
		this.pdtColor= pdtColor;
	}
	
	/**
	 * Keeps the caller's map reference, so later changes to that map show through
	 * getProductInfoMap.
	 */
	public void setProductInfoMap(HashMap<String, Object> productInfoMap){
		this.productInfoMap= productInfoMap;
	}
	public HashMap<String, Object> getProductInfoMap(){
		return this.productInfoMap;
	}
}
