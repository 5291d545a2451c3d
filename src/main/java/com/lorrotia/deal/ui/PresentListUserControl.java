/*
 * Fetches the gifts and attachments of one product from a service and renders them as numbered
 * text rows in an inflated layout. The constructor wires a service invoker whose callback goes to
 * BindList, then BindData starts the call with the product number. BindList turns the reply into
 * maps with GetListFromJsonArry and adds headers and rows through drowText. Rows with Status 1
 * open ProductInfo for that product when tapped. The raw result array is also kept in
 * presentJsonString.
 */
package com.lorrotia.deal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotia.deal.MainActivity;
import com.lorrotia.deal.ProductInfo;
import com.lorrotia.deal.R;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentListUserControl extends LinearLayout {
		/**
		 * Upper-cased "Y" shows attachment rows; any other value hides them.
		 */
		String ISFlag="";
		String productNo;
		List<Map<String, Object>> presentList;
		ActivityBase currentActivity;
		ServiceInvoder serviceInvoder;
		LinearLayout presentLayout;
		
		/**
		 * Press state shared by all rows through the single gesture detector: true after a down
		 * event, false after a tap-up.
		 */
		boolean bIsTextDown;

	    /**
	     * Raw JSON of the last successful result array; it stays empty until a reply with
	     * ResultCode 1 is handled.
	     */
	    public String presentJsonString;


	public PresentListUserControl(Context context,String pno,String isFlag) {
		super(context);
		// The context must be an ActivityBase, because its layout inflater and
		// startActivityForResult are used. isFlag must be non-null because it is upper-cased.
		currentActivity =(ActivityBase)context;
		this.productNo = pno;
		this.ISFlag = isFlag.toUpperCase();
		serviceInvoder = new ServiceInvoder(currentActivity, R.string.service_get_product_presents)
		{
			@Override
			public void onCallBack(ResultInfo resultInfo) {
				PresentListUserControl.this.BindList(resultInfo);		
								
			}					
		};
		
		currentActivity.getLayoutInflater().inflate(R.layout.present_list_user_control, this);
		presentLayout = (LinearLayout) findViewById(R.id.present_layout);
		
		// Set before BindData, so a reply handled during that call is not overwritten.
		this.presentJsonString="";
		
		BindData();
				
	}

	private void BindData() {
		// A fresh list on each call, so records from an earlier parse aren't carried into the
		// next.
		presentList = new ArrayList<Map<String, Object>>();
		serviceInvoder.synCallService(this.productNo);
	}

	private void BindList(ResultInfo resultInfo) {
			try {				
				String resultString = resultInfo.getResult();
				JSONObject jsonObject = new JSONObject(resultString);
				// Only ResultCode 1 is rendered; other codes and parse errors leave the layout
				// unchanged.
				if(jsonObject.getInt("ResultCode") == 1)
				{
					JSONArray RecordList = jsonObject.getJSONArray("Result");					
					this.presentJsonString = RecordList.toString();
					
					GetListFromJsonArry(RecordList);
					int length = presentList.size();
					
					if(length != 0){
						TextView tv = new TextView(currentActivity);
						String strType="";
						 Boolean isAttachShow = false;
						 Boolean isPresentShow = false;
						 // itemNo counts every record in order, and the gift header resets it to
						 // 1. For example, records A, A, G with flag Y give attachment rows 1 and
						 // 2, then the gift header and gift row 1. With flag N the attachments are
						 // counted but not shown.
						 int itemNo = 0;
						for(int i=0; i<length; i++){
							itemNo = itemNo+1;
							
							@SuppressWarnings("unchecked")
							HashMap<String,Object> map = (HashMap<String, Object>)presentList.get(i);							
							String ptype = (String)map.get("PType");
							if(ptype.toUpperCase().equals("A")){
								// The attachment header is added once, before the first attachment
								// row, and only when attachments are shown.
								if(this.ISFlag.equals("Y") && isAttachShow == false){
									tv = new TextView(currentActivity);
									strType="附件：";
									tv.setText(strType);
									tv.setTextColor(Color.parseColor("#333333"));
									presentLayout.addView(tv);
									isAttachShow = true;
																			
								}
								if(this.ISFlag.equals("Y")){
									drowText(strType, tv, itemNo, map);									
								}
								
							}
							else{	
								// Any type other than A counts as a gift; its header is added
								// once, and numbering restarts there.
								if(isPresentShow == false){
								    itemNo = 1;
									tv = new TextView(currentActivity);
									strType="赠品(赠完为止)：";
									tv.setText(strType);
									tv.setTextColor(Color.parseColor("#333333"));
									presentLayout.addView(tv);
									isPresentShow = true;										
								}	
							drowText(strType, tv, itemNo, map);
							}
	
						}
					
						
					}
					 
				}
			} catch (JSONException e) {			
				e.printStackTrace();				
			}
		}
	
	private void drowText(String strType, TextView tv, int itemNo,HashMap<String, Object> map) {
		TextView tv1 = new TextView(currentActivity);
		// Row text is the number, the product name and the quantity, e.g. "1.Pen[×2] ".
		tv1.setText(String.valueOf(itemNo) + "." + (String)map.get("ProductName") + "[×"+map.get("PdtNum")+"] ");
		Integer status = (Integer) map.get("Status");
		// Only Status 1 rows are blue and open product details; other rows are grey and get no
		// touch handling.
		if(status == 1){
			final String productno = (String)map.get("ProductNo");
			tv1.setTextColor(Color.BLUE);

			tv1.setOnTouchListener(new OnTouchListener() {
				
				@Override
				  public boolean onTouch(View v, MotionEvent event) {					  
					
	                // The row reacts to what the shared detector reports. A down greys the
	                // background; a completed single tap turns it white and opens ProductInfo with
	                // this row's ProductNo, so the result comes back to the activity under
	                // PRODUCTDETAIL_REQUEST_CODE.
	                boolean handled = itemGestureDetector.onTouchEvent(event);
	                if(handled){
	                if(bIsTextDown){
	                        v.setBackgroundColor(Color.GRAY);
	                }
	                else{
	                	 //抬起
	                		v.setBackgroundColor(Color.WHITE);
	                		   
	                        Intent intent = new Intent(currentActivity, ProductInfo.class);
	         				Bundle bundle = new Bundle();          		                
	         				//将productNo传给ProductInfo
	         				bundle.putString("ProductNo",productno);
	         				intent.putExtras(bundle);
	         				currentActivity.startActivityForResult(intent, MainActivity.PRODUCTDETAIL_REQUEST_CODE);	         				
	                }               
	          }             
	          // Returning the detector's result consumes only the events it handled; the rest go
	          // on to the view's usual handling.
	          return handled;

				  }
			});
		}
		else{
			tv1.setTextColor(Color.parseColor("#999999"));
		}
		presentLayout.addView(tv1);
	}	
	
	/**
	 * Only onDown and onSingleTapUp report handling and set the press flag; scroll and fling
	 * return false.
	 */
	private GestureDetector itemGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {		
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			bIsTextDown=false;
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;	
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			bIsTextDown=true;
			return true;
		}
	});

	

	/**
	 * Copies a fixed set of fields from each record, reading quantity, prices, Status and IsVatInv
	 * as ints. A missing field throws, and the catch keeps the records added before it while
	 * dropping the rest.
	 */
	private void GetListFromJsonArry(JSONArray recordList) {
		try {
			int length = recordList.length();
			if(length != 0){
				for (int i = 0; i < length; i++){
					 JSONObject jsonObject = recordList.getJSONObject(i);	
					 HashMap<String, Object> map = new HashMap<String, Object>();
					 map.put("ProductNo", jsonObject.getString("ProductNo"));
					 map.put("PType", jsonObject.getString("PType"));
					 map.put("ProductName", jsonObject.getString("ProductName"));
					 map.put("PdtNum", jsonObject.getInt("PdtNum"));
					 map.put("ProductUnit", jsonObject.getString("ProductUnit"));
					 map.put("MarketPrice", jsonObject.getInt("MarketPrice"));
					 map.put("SalePrice", jsonObject.getInt("SalePrice"));
					 map.put("Status", jsonObject.getInt("Status"));
					 map.put("IsVatInv", jsonObject.getInt("IsVatInv"));
					 presentList.add(map);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
