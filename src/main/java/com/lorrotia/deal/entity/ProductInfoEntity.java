package com.lorrotia.deal.entity;

import java.io.Serializable;
import java.util.HashMap;

public class ProductInfoEntity implements Serializable {

	/**
	 * Keep this fixed so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String productNo;
	private String pdtImageUrl;
	private String productName;
	/**
	 * Prices are stored as given strings, never parsed or validated here.
	 */
	private String salePrice;  // 销售价格
	private String marketPrice;
	
	private String salePriceDesc;  // 销售价格描述
	private String promotionsOrgPrice;
	private String specialofferOrgPrice;
	private String pdtColor;
	
	/**
	 * Serialization succeeds only if every value placed in the map is itself Serializable.
	 */
	private HashMap<String, Object>productInfoMap;
	
	public String getPdtImageUrl(){
		return this.pdtImageUrl;
	}
	public void setPdtImageUrl(String setPdtImageUrl){
		this.pdtImageUrl = setPdtImageUrl;
	}

	
	public String getProductNo(){
		return this.productNo;
	}
	/**
	 * The setter is spelled setProductNO while the getter is getProductNo, so callers must use
	 * these exact names.
	 */
	public void setProductNO(String setProductNO){
		this.productNo = setProductNO;
	}
	
	public String getProductName(){
		return this.productName;
	}
	public void setProductName(String setProductName){
		this.productName = setProductName;
	}
	
	public String getSalePrice(){
		return this.salePrice;
	}
	public void setSalePrice(String setSalePrice){
		this.salePrice = setSalePrice;
	}
	
	public String getMarketPrice(){
		return this.marketPrice;
	}
	public void setMarketPrice(String setMarketPrice){
		this.marketPrice = setMarketPrice;
	}
	
	public String getSalePriceDesc(){
		return this.salePriceDesc;
	}
	public void setSalePriceDesc(String setSalePriceDesc){
		this.salePriceDesc = setSalePriceDesc;
	}
	public String getPromotionsOrgPrice(){
		return promotionsOrgPrice;
	}
	public void setPromotionsOrgPrice(String setPromotionsOrgPrice){
		this.promotionsOrgPrice= setPromotionsOrgPrice;
	}
	public String getSpecialofferOrgPrice(){
		return specialofferOrgPrice;
	}
	public void setSpecialofferOrgPrice(String setSpecialofferOrgPrice){
		this.specialofferOrgPrice= setSpecialofferOrgPrice;
	}
	
	public String getPdtColor(){
		return pdtColor;
	}
	public void setPdtColor(String setPdtColor){
		this.pdtColor= setPdtColor;
	}
	
	/**
	 * The map is stored by reference, so later changes by the caller show through.
	 */
	public void setProductInfoMap(HashMap<String, Object> productInfoMap){
		this.productInfoMap= productInfoMap;
	}
	public HashMap<String, Object> getProductInfoMap(){
		return this.productInfoMap;
	}
}
