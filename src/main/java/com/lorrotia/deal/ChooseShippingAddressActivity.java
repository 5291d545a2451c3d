/*
 * Lists the signed-in user's saved shipping addresses and, when one is tapped, checks with the
 * server that the address is still valid. It then runs the distribution-center (DC) stock check in
 * SetDC before copying the address into the shared cart. SetDC stores the DC result on the cart
 * through setShoppingOrderDC, and UserChoose may stop the flow with a dialog about out-of-stock
 * products or used-up gifts. The callback that fills the cart and finishes with RESULT_OK runs
 * only when nothing blocks. The add-address and self-fetch buttons open child screens, and an OK
 * result from either one also finishes this screen.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.DCInfo;
import com.lorrotia.deal.entity.OmsPaymentTypeInfo;
import com.lorrotia.deal.entity.SelfFetchAddressInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.entity.ShippingWayInfo;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;
import com.lorrotia.deal.ui.OnCallBackListner;
import com.lorrotia.deal.ui.ScreenManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen the checkout flow opens to pick a delivery address; it ends with RESULT_OK only once the
 * cart's address and DC have been set here or by a child screen.
 */
public class ChooseShippingAddressActivity extends ActivityBase{
	
	/**
	 * onActivityResult does not check which of these two codes came back, so both children are
	 * treated alike.
	 */
	static final int ADD_SHIPPING_ADDRESS_REQUEST_CODE=1;
	static final int CHOOSE_SELF_FETCH_ADDRESS_REQUEST_CODE=2;
	
	LinearLayout llChooseShippingAddressTopBar;
	LinearLayoutListView lvExsitAddress;
	LinearLayout btnAddShippingAddress;
	LinearLayout btnChooseSelfFetchAddress;
	
	TextView lblNoExsitAddress;
	/**
	 * Product numbers of the cart, read in init and passed to SetDC as the item list for the stock
	 * check.
	 */
	String  prodctNos="";
	
	/**
	 * Shared by two calls: loadShippingAddressFromServer builds it only while it is null, and each
	 * row tap replaces it with a validation invoker.
	 */
	ServiceInvoder serviceInvoder;
	CartInfo cartInfo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_shipping_address);
		init();
	}
	
	private void init(){
		// The cart must be read first, because setBtnChooseSelfFetchVisiable below builds its
		// request from the cart's product IDs.
		cartInfo=getCart();
		prodctNos=cartInfo.getProdctNos();
		
		llChooseShippingAddressTopBar=(LinearLayout)findViewById(R.id.llChooseShippingAddressTopBar);
		SetTopBar(getString(R.string.choose_shipping_address_lbl_title_text), llChooseShippingAddressTopBar,false,"",null);
		
		btnChooseSelfFetchAddress=(LinearLayout)findViewById(R.id.btnChooseSelfFetchAddress);
		btnChooseSelfFetchAddress.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChooseShippingAddressActivity.this,ChooseSelfFetchAddressActivity.class);	           			   					
				startActivityForResult(intent, CHOOSE_SELF_FETCH_ADDRESS_REQUEST_CODE);
			}
			
		});
		// Runs the self-fetch check with a call whose result is read on the spot, so the button's
		// visibility is settled before the list is loaded.
		setBtnChooseSelfFetchVisiable();
		
		btnAddShippingAddress=(LinearLayout)findViewById(R.id.btnAddShippingAddress);
		btnAddShippingAddress.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChooseShippingAddressActivity.this,AddShippingAddressActivity.class);	           			   					
				startActivityForResult(intent, ADD_SHIPPING_ADDRESS_REQUEST_CODE);
				
			}
			
		});
		
		lvExsitAddress=(LinearLayoutListView)findViewById(R.id.lvExsitAddress);
		lvExsitAddress.setOnItemClickListener(
			new View.OnClickListener(){
				public void onClick(View v) {
					// The row map is one built by getShippingAddressList, so every key read below
					// comes from there.
					final Map<String, Object> rowMap=lvExsitAddress.getData(v);
					final String addressId=rowMap.get("Id").toString();
					
					// The first server call checks that the tapped address is still valid; the DC
					// stock check runs only after it answers true.
					serviceInvoder=new ServiceInvoder(ChooseShippingAddressActivity.this,
							R.string.service_is_valid_address,null,
							getString(R.string.shipping_address_is_valid_msg)){
						@Override
						public void onCallBack(ResultInfo result) {
							if(result.getResponseCode()==HttpURLConnection.HTTP_OK){
								
								try {
									JSONObject resultJSONObject=new JSONObject(result.getResult());
									// A ResultCode of 1 means the call worked, and Result then
									// holds whether the address is valid; any other code shows the
									// server's ErrorMessage.
									if(resultJSONObject.getInt("ResultCode")==1){
										if(resultJSONObject.getBoolean("Result")){
											// IDs may arrive as numbers such as 12.0, so they are
											// parsed as doubles and cut to int, giving "12.0" →
											// 12. A town of 0, which is also the default for a
											// missing town, becomes an empty string so no town is
											// sent.
											int devisionId=Double.valueOf(rowMap.get("ReceiveDevision").toString()).intValue();
											int townId=Double.valueOf(rowMap.get("ReceiveTown").toString()).intValue();
											String townId_str=null;
											if(townId==0){
												townId_str="";
											}
											else{
												townId_str=String.valueOf(townId);
											}
											
											// isSelfGet is 0 here, so setShoppingOrderDC stores
											// the DC on the shipping address rather than the
											// self-fetch address.
											SetDC(ChooseShippingAddressActivity.this,String.valueOf(devisionId),townId_str,prodctNos,0,new OnCallBackListner(){
												@Override
												public void Callback(Object data) {
													// The address is copied into the cart only in this
													// callback, which runs only when no stock or gift
													// dialog stops the flow. A blocked address leaves
													// the earlier cart address untouched.
													cartInfo.ShippingAddress.AddressID=addressId;
													cartInfo.ShippingAddress.ReceiveName=(String)rowMap.get("ReceiveName");
													cartInfo.ShippingAddress.ReceivePhone2=(String)rowMap.get("ReceivePhone2");
													cartInfo.ShippingAddress.ReceiveDevision=rowMap.get("ReceiveDevision").toString();
													cartInfo.ShippingAddress.ReceiveCity=rowMap.get("ReceiveCity").toString();
													cartInfo.ShippingAddress.ReceiveDistrict=rowMap.get("ReceiveDistrict").toString();
													cartInfo.ShippingAddress.ReceiveTown=rowMap.get("ReceiveTown").toString();
													cartInfo.ShippingAddress.ReceivePostno=(String)rowMap.get("ReceivePostno");
													cartInfo.ShippingAddress.ReceiveAddr=(String)rowMap.get("ReceiveAddr");
													cartInfo.ShippingAddress.ReceiveCityName=(String)rowMap.get("ReceiveCityName");
													cartInfo.ShippingAddress.ReceiveDevisionName=(String)rowMap.get("ReceiveDevisionName");
													cartInfo.ShippingAddress.ReceiveDistrictName=(String)rowMap.get("ReceiveDistrictName");
													cartInfo.ShippingAddress.ReceiveTownName=(String)rowMap.get("ReceiveTownName");
													// Choosing a delivery address forces express
													// shipping and resets the shipping way and payment
													// type to new empty objects, so earlier choices must
													// be made again.
													cartInfo.ShippingMethod=ShippingMethodType.Express;
													cartInfo.ShippingWay=new ShippingWayInfo();
													cartInfo.OmsPaymentType=new OmsPaymentTypeInfo();
													
													setResult(RESULT_OK);
													finish();
												}	
											});
											
										}else{
											showMessageBox(R.string.shipping_address_is_novalid);
										}
										
									}else{
										showMessageBox(resultJSONObject.getString("ErrorMessage"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else{
								showMessageBox(result.getMessage());
							}
						}
						
					};
					serviceInvoder.asynCallServiceWithProgressDialog(addressId);	
				}
			}				
		);
		
		lblNoExsitAddress=(TextView)findViewById(R.id.lblnoExsitAddress);
		lblNoExsitAddress.setVisibility(View.INVISIBLE);
		
		//加载地址信息
		loadShippingAddressFromServer();
	}
	
	/**
	 * Starts with the button shown and hides it only when the call returns HTTP OK, ResultCode 1
	 * and a false Result. Any exception, other status or other code leaves it visible.
	 */
	private void setBtnChooseSelfFetchVisiable(){
		
		//判斷是否能自提
		boolean showSelfFetchButton=true;
		ServiceInvoder getJudgeActiveSelfGetByProductNos=new ServiceInvoder(this,R.string.service_get_Judge_Active_Self_Get_By_ProductNos_code);
		try{
			ResultInfo resultInfo=getJudgeActiveSelfGetByProductNos.synCallServiceWithResult(cartInfo.getProductIdString(), 1);
			if (resultInfo.getResponseCode()==HttpURLConnection.HTTP_OK){
				JSONObject jsonObject=new JSONObject(resultInfo.getResult());

				if(jsonObject.getInt("ResultCode")==1){
					showSelfFetchButton=jsonObject.getBoolean("Result");
				}
			}
		}catch (Exception e) {
			//出错时默认显示自提按钮
		}

		//顯示自提地址按鈕
		if(showSelfFetchButton){
			btnChooseSelfFetchAddress.setVisibility(View.VISIBLE);
		}
		else{
			btnChooseSelfFetchAddress.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled child leaves this list on screen; an OK result is passed up so the caller
		// sees the same outcome.
		if(resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Static so other screens can run the same DC check with their own activity. The callback is
	 * reached only through setShoppingOrderDC; a failed request or a ResultCode other than 1 shows
	 * a message and stops there.
	 */
	public static void SetDC(final ActivityBase currentActivity, String receiveDevision, String receiveTown, String strItem, final int isSelfGet,
			final OnCallBackListner callBack){
		
		final CartInfo cart=currentActivity.getCart();
		
		ServiceInvoder getShippingDCServiceInvoder=new ServiceInvoder(currentActivity,R.string.service_get_check_dc_stock_code,
				null,currentActivity.getString(R.string.com_msg_loading)
				){
			@Override
			public void onCallBack(ResultInfo result) {
				
				try {
					// The empty branch only lets HTTP OK through; any other status returns early
					// after showing the message.
					if(result.getResponseCode()==HttpURLConnection.HTTP_OK){
						
					}else{
						currentActivity.showMessageBox(result.getMessage());
						return;
					}
					
					JSONObject resultJSONObject=new JSONObject(result.getResult());
					if(resultJSONObject.getInt("ResultCode")==1){
						
						setShoppingOrderDC(isSelfGet,cart,resultJSONObject,callBack);
					
					}else{
						String errorMessage= resultJSONObject.getString("ErrorMessage");
						currentActivity.showMessageBox(errorMessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Arguments go to the service in this order: division, town, the self-get flag, the cart's
		// WapTuanId, and the product list.
		getShippingDCServiceInvoder.asynCallServiceWithProgressDialog(receiveDevision,receiveTown,isSelfGet,cart.ShoppingOrder.WapTuanId,strItem);
	}	
	
	/**
	 * Element 0 of Result is always the main DC. With one element, ChangedDC is cleared and the
	 * main DC's missing list is checked. With two or more, element 1 becomes ChangedDC and only
	 * its missing list is checked, and later elements are ignored. An empty array makes get(0)
	 * throw, which SetDC catches.
	 */
	public static void  setShoppingOrderDC(int isSelfGet, CartInfo cart, JSONObject resultJSONObject, final OnCallBackListner callBack) throws JSONException{
		JSONArray dcJsonArray=resultJSONObject.getJSONArray("Result");
		
		//第一个dc
		DCInfo mainDC=new DCInfo();
		JSONObject mainDCJson=(JSONObject)dcJsonArray.get(0);
		mainDC.DCCode=mainDCJson.getString("DCCode");
		mainDC.LeagleentityCode=mainDCJson.getString("LeagleentityCode");
		mainDC.IsCOD=mainDCJson.getString("IsCOD").toString();
		if(isSelfGet==1)
			cart.SelfFetchAddress.DC=mainDC;
		else
			cart.ShippingAddress.DC=mainDC;
		
		// optString gives an empty string for an absent key, so the length test is what sends the
		// flow to UserChoose or straight to the callback.
		final String noStockItemList=mainDCJson.optString("NoStockProductNOList");
		
		//只有一个DC
		if(dcJsonArray.length()==1){
			cart.ShoppingOrder.ChangedDC=null;
			if(noStockItemList!=null&&noStockItemList.length()>0){
				UserChoose(noStockItemList,callBack);
			}else{
				callBack.Callback(1);
			}		
		}
		else{
			//第二个DC
			JSONObject backupDCJson=(JSONObject)dcJsonArray.get(1);
			DCInfo changedDC= new DCInfo();
			String  dcCode=backupDCJson.optString("DCCode");
			changedDC.DCCode=dcCode;
			changedDC.LeagleentityCode=backupDCJson.getString("LeagleentityCode");
			changedDC.IsCOD=backupDCJson.getString("IsCOD");
			cart.ShoppingOrder.ChangedDC=changedDC;
			
			final String backupNoStockItemList=backupDCJson.optString("NoStockProductNOList");
			//判断有无自动变更DC的商品
			if(backupNoStockItemList!=null&&backupNoStockItemList.length()>0){
				UserChoose(backupNoStockItemList,callBack);
			}else{
				callBack.Callback(1);
			}
		}
   		
	}

	/**
	 * Takes the activity and cart from ScreenManager's current screen rather than from a
	 * parameter. Matching uses String.contains on the whole productNos text, so a number counts if
	 * it appears anywhere inside it; "123" matches within "9123,456".
	 */
	public static void UserChoose(final String productNos, final OnCallBackListner callBack) {
		
		final ActivityBase currentActivity=(ActivityBase)ScreenManager.currentActivity();
		final CartInfo cart=currentActivity.getCart();

		final StringBuilder sbProductNames=new StringBuilder();
		final StringBuilder sbPresentNames=new StringBuilder();
		final ArrayList<String> presentNOList= new ArrayList<String>();
		final ArrayList<HashMap<String, Object>> cartItemList=cart.getCartItemList();
		
		// i numbers the blocking-product lines and j the gift lines, each counting from 1, so the
		// two dialog lists are numbered separately.
		int i=1,j=1;
		for (HashMap<String, Object> cartItem : cartItemList) {
			String	productNO=cartItem.get("ProductNo").toString();
			
			//商品没有库存提示
			if(productNos.contains(productNO)){
				sbProductNames.append(i++ +"."+cartItem.get("ProductName")+"\n");
			}
			
			//获得赠品
			Object objPresent=cartItem.get("Present");
			
			//在赠品中是否有
			if(objPresent!=null){
				// Each matched present number is recorded for removal whatever its type. Type G is
				// listed as a gift, while type A with AttachmentFlag Y is listed with the
				// products, so it blocks the order.
				ArrayList<HashMap<String, Object>> presentList=(ArrayList<HashMap<String, Object>>)objPresent;
				for (HashMap<String, Object> present : presentList) {
					String presentProductNO=present.get("ProductNo").toString();
					String pType=present.get("PType").toString();
					String attachmentFlag=present.get("AttachmentFlag").toString();
		
					if(productNos.contains(presentProductNO)){
						presentNOList.add(presentProductNO);
						if(pType.equalsIgnoreCase("G")){
							sbPresentNames.append(j++ +"."+present.get("ProductName")+"\n");
						}
						else if(pType.equalsIgnoreCase("A")&&attachmentFlag.equalsIgnoreCase("Y")){
							sbProductNames.append(i++ +"."+present.get("ProductName")+"\n");
						}
					}
				}
			}
		}
		

		// Missing products outrank missing gifts. DCs on both address kinds are cleared, and
		// callBack is never called here, so the caller's completion step does not run. One button
		// just closes the dialog and the other opens page 4 of MainActivity.
		if(sbProductNames.length()>0){
			SelfFetchAddressInfo info=cart.SelfFetchAddress;
			
			cart.ShippingAddress.DC = null;
			info.DC = null;
			
			DialogInterface.OnClickListener gotoCartClickListener = new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface dialog, int which) { 
					MainActivity mainActivity=(MainActivity)ScreenManager.gotoActivity(MainActivity.class);   
					mainActivity.gotoPage(4);
				}    
			}; 
			
			DialogInterface.OnClickListener okCartClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			
			currentActivity.showMessageBox(null, "以下商品在您选择的地区无货：\n"+sbProductNames.toString(), "选择其他地址" , okCartClickListener,"去购物车修改", gotoCartClickListener);
		}
		else if(sbPresentNames.length()>0){
			
			// Confirming drops the used-up presents from the cart and then continues with the
			// callback; canceling clears both DCs and stops.
			DialogInterface.OnClickListener removeGeftClickListener = new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface dialog, int which) { 
					for (HashMap<String, Object> cartItem : cartItemList) {
						//获得赠品
						Object objPresent=cartItem.get("Present");
						
						//在赠品中是否有
						if(objPresent!=null){
							ArrayList<HashMap<String, Object>> presentList=(ArrayList<HashMap<String, Object>>)objPresent;
							// Each present number removes at most one matching entry from this
							// item's list. The break leaves the inner loop right after remove,
							// which keeps it from iterating a list it has just changed.
							for (String presentNO : presentNOList) {
								for (HashMap<String, Object> present : presentList) {
									String presentProductNO=present.get("ProductNo").toString();
									if(presentNO.equals(presentProductNO))
									{
										presentList.remove(present);
										break;
									}
								}
							}
						}
					}	
					callBack.Callback(1);
				}    
			}; 
			
			DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					
					SelfFetchAddressInfo info=cart.SelfFetchAddress;

					cart.ShippingAddress.DC = null;
					info.DC = null;
				}
			};
			currentActivity.showMessageBox(null, "以下赠品在您选择的地区已经赠完，是否继续购买？\n"+sbPresentNames.toString(), "确定" , removeGeftClickListener,"取消", cancelClickListener);
		}
		else{
			// No product or gift of the cart was matched, so the flow continues at once.
			callBack.Callback(1);
		}

	}

	
	/**
	 * Called once from init; the request sends the user ID from UserPreferences, and the answer's
	 * Result array goes to binddata.
	 */
	private void loadShippingAddressFromServer(){
		
		if(serviceInvoder==null){
			serviceInvoder=new ServiceInvoder(ChooseShippingAddressActivity.this,
					R.string.service_get_shipping_address_code,null,
					getString(R.string.choose_shipping_address_msg_loading_data)){
				@Override
				public void onCallBack(ResultInfo result) {
					if(result.getResponseCode()==HttpURLConnection.HTTP_OK){
						
						try {
							JSONObject resultJSONObject=new JSONObject(result.getResult());
							if(resultJSONObject.getInt("ResultCode")==1){
							
								JSONArray shippingAddressJsonArray=resultJSONObject.getJSONArray("Result");
								binddata(shippingAddressJsonArray);
								
							}else{
								showMessageBox(resultJSONObject.getString("ErrorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else{
						showMessageBox(result.getMessage());
					}
				}
				
			};
		}

		serviceInvoder.asynCallServiceWithProgressDialog(UserPreferences.getUserID());
		
	}
	
	/**
	 * An empty array shows the "no address" label and still binds an empty adapter. The four map
	 * keys fill the address, name, mobile and postcode views of each row.
	 */
	private void binddata(JSONArray shippingAddressJsonArray){
		ArrayList<HashMap<String, ?>> addressList;
		try {
			if(shippingAddressJsonArray.length()==0)
				lblNoExsitAddress.setVisibility(View.VISIBLE);
			else
				lblNoExsitAddress.setVisibility(View.INVISIBLE);

			// A JSONException from any one address stops the whole bind, so the list stays as it
			// was.
			addressList = getShippingAddressList(shippingAddressJsonArray);
			
			String[] from=new String[] {"AddressLine1","ReceiveName","ReceivePhone2","ReceivePostno"};
			SimpleAdapter adapterShippingAddress=new SimpleAdapter(this,addressList,R.layout.choose_shipping_address_item,
					from,new int[] {R.id.txtAddress,R.id.txtName,R.id.txtMobile,R.id.txtPostcode});
			lvExsitAddress.setAdapter(adapterShippingAddress);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Required keys are read with get, which throws when one is missing. Postcode, town, town name
	 * and the two address lines fall back to opt or defaults.
	 */
	private ArrayList<HashMap<String, ?>> getShippingAddressList(JSONArray shippingAddressJsonArray) throws JSONException{

		JSONObject addressJsonObject;
		ArrayList<HashMap<String, ?>> shippingAddressList = new ArrayList<HashMap<String, ?>>();
		int length=shippingAddressJsonArray.length();
		
		for(int i=0;i<length;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			addressJsonObject=shippingAddressJsonArray.getJSONObject(i);
			map.put("Id", addressJsonObject.get("Id"));
			map.put("MemId", addressJsonObject.get("MemId"));
			map.put("Usertype", addressJsonObject.get("Usertype"));
			map.put("ReceiveName",addressJsonObject.get("ReceiveName"));
			map.put("ReceivePhone2", addressJsonObject.get("ReceivePhone2"));
			// opt returns null for an absent key, so the postcode column shows an empty string
			// instead.
			map.put("ReceivePostno", addressJsonObject.opt("ReceivePostno")==null?"":addressJsonObject.opt("ReceivePostno"));
			map.put("ReceiveDistrict",addressJsonObject.get("ReceiveDistrict"));
			
			if(addressJsonObject.has("ReceiveTown")){
				map.put("ReceiveTown",addressJsonObject.get("ReceiveTown"));
			}
			else{
				// A missing town is stored as 0.0 so the click handler's Double parse yields 0 and
				// sends an empty town.
				map.put("ReceiveTown",Double.valueOf("0.0"));
			}
			map.put("ReceiveCity",addressJsonObject.get("ReceiveCity"));
			map.put("ReceiveDevision",addressJsonObject.get("ReceiveDevision"));
			
			map.put("ReceiveAddr", addressJsonObject.get("ReceiveAddr"));
			map.put("IsValide", addressJsonObject.get("IsValide"));
		
			map.put("ReceiveDistrictName",addressJsonObject.get("ReceiveDistrictName"));
			if(addressJsonObject.has("ReceiveTownName")){
				map.put("ReceiveTownName",addressJsonObject.get("ReceiveTownName"));
			}
			else{
				map.put("ReceiveTownName","");
			}
			map.put("ReceiveCityName",addressJsonObject.get("ReceiveCityName"));
			map.put("ReceiveDevisionName",addressJsonObject.get("ReceiveDevisionName"));
			
			// These may be null when absent; AddressLine1 is the text shown as each row's address.
			map.put("AddressLine1", addressJsonObject.opt("AddressLine1"));
			map.put("AddressLine2", addressJsonObject.opt("AddressLine2"));
			
			shippingAddressList.add(map);
		}
		
		return shippingAddressList;
	}
}
