/*
 * Shows the shopping cart as a view inside the host activity, binding the item list taken from the
 * activity's CartInfo into rows. Each row has a quantity field, a delete button and an optional
 * sub-list of attachments and gifts parsed from the row's "Present" text. Changes go through
 * CartInfo: updateQuantity, removeCartItem and removePresent. Each of these updates the bottom
 * cart icon and calls initData, which builds new adapters from the held list. The fields
 * productNo, uniteProductNo and txtQuantity are scratch state shared between the click listeners
 * and the confirmation dialogs they open.
 */
package com.lorrotia.deal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;
import com.lorrotia.deal.ui.OnDisplayListner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 购物车的Layout
 */
public class CartLayout extends LinearLayout implements OnDisplayListner {
	
	private static final String TAG = "CartLayout";
	private static final double DEFULT_TOTAL = 0.00;
	
	private ActivityBase currentActivity;
	private LinearLayout llAddToCardTopBar;
	private TextView lblShoppingTips;
	private LinearLayoutListView lvCartItem;
	private LinearLayout llDivider;
	private LinearLayout llTotalAmount;
	private TextView lblProductTotal;
	private Button btnUpdateQuantity;
	private Button btnGoPay;
	private ImageView ivCart;
	private Intent mIntent;
	private EditText txtQuantity;
	private View vCartItem;
	private Button btnDeleteCartItem;
	private LinearLayoutListView lvPresent;
	private String[] fileds;
	private int[] controlIds;
	
	private SimpleAdapter cartAdapter;
	private SimpleAdapter presentAdapter;
	private String productNo;
	private String uniteProductNo;
	
	//购物车和礼品列表信息
	private ArrayList<HashMap<String, Object>> cartItemList;
	
	private CartInfo cart;
	
	/**
	 * The context must be an ActivityBase, or the cast throws ClassCastException. The layout is
	 * inflated and the cart, icon and item list are read before initComponents, because it and the
	 * listeners depend on them.
	 */
	public CartLayout(Context context) {
		super(context);
		this.currentActivity = (ActivityBase) context;
		this.currentActivity.getLayoutInflater().inflate(R.layout.cart, this);
		this.cart = this.currentActivity.getCart();
		this.ivCart = cart.getIvCart();
		this.cartItemList = cart.getCartItemList();
		initComponents();
	}
	
	private void initComponents(){
		llAddToCardTopBar = (LinearLayout) findViewById(R.id.llAddToCardTopBar);
		currentActivity.SetTopBar(currentActivity.getString(R.string.cart_navigator_title), 
				llAddToCardTopBar, false, null, false, null, null);
		lblShoppingTips = (TextView) findViewById(R.id.lblShoppingTips);
		// The tips label starts hidden; onDisplay and removeCartItem decide later whether it shows
		// and which text it carries.
		lblShoppingTips.setVisibility(View.INVISIBLE);
		lvCartItem = (LinearLayoutListView) findViewById(R.id.lvCartItem);
		lvCartItem.setOnItemClickListener(cartItemClickListener); 
		llDivider = (LinearLayout) findViewById(R.id.llDivider);
		llTotalAmount = (LinearLayout) findViewById(R.id.llTotalAmount);
		lblProductTotal = (TextView) findViewById(R.id.lblProductTotal);
		// Brings the bottom cart icon in line with the current cart contents as soon as the view
		// is built.
		this.cart.updateCartBottomImageView(this.ivCart);
		
		btnUpdateQuantity = (Button) findViewById(R.id.btnUpdateQuantity);//更新商品数量
		btnUpdateQuantity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateQuantity();
			}

		});
		btnGoPay = (Button) findViewById(R.id.btnCartNavigatorGoPay);
		btnGoPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIntent = new Intent();
				mIntent.setClass(currentActivity, OrderActivity.class);
				// Starts the order screen with ORDER_REQUEST_CODE, so results come back to the host
				// activity under that code.
				currentActivity.startActivityForResult(mIntent, MainActivity.ORDER_REQUEST_CODE);
			}
		});
	}
	
	/**
	 * 更新购物车中商品数量
	 */
	private void updateQuantity(){
		
		// Walks the row views currently attached to the list. Rows validated before a failing row
		// have already been written to the cart, and they stay written.
		int iChild = lvCartItem.getChildCount();
		int updateCount = 0;
		for(int i=0;i<iChild;i++){
			vCartItem= lvCartItem.getChildAt(i);
			txtQuantity =(EditText) vCartItem.findViewById(R.id.txtProductQuantity);
			btnDeleteCartItem = (Button) vCartItem.findViewById(R.id.btnDeleteCartItem);
			// The product number is read from the delete button's tag, which setViewText sets from
			// the row's ProductNo.
			String productNo = btnDeleteCartItem.getTag().toString();
			String strQuantity = txtQuantity.getText().toString();
			boolean isNullOrEmpty = StringUtil.isNullOrEmpty(strQuantity);
			// An empty string does not start with "0", so empty input is handled only by the check
			// below.
			boolean isStartWithZero = strQuantity.startsWith("0");
			// Empty input stops the whole pass; the remaining rows are not read.
			if(isNullOrEmpty){
				ActivityBase.Shake(txtQuantity, currentActivity);
				//不为空测试提示
				Toast msg = Toast.makeText(currentActivity  , currentActivity.getString(R.string.cart_msg_txt_input_quantity_check1), Toast.LENGTH_SHORT);
				msg.show();
				break;
			}
			if(isStartWithZero){
				// A leading zero means either "0", "00" and the like, which parse to 0 and remove
				// the item, or a value such as "05", which parses to 5 and is rejected with a
				// warning.
				int strToInt = Integer.parseInt(strQuantity);
				if(strToInt == 0){//删除产品
					removeCartItem(productNo);
				}else{
					ActivityBase.Shake(txtQuantity, currentActivity);
					//不能以0开头测试提示
					Toast msg = Toast.makeText(currentActivity  , currentActivity.getString(R.string.cart_msg_txt_input_quantity_check2), Toast.LENGTH_SHORT);
					msg.show();
				}
				// Both zero cases stop the loop, so updateCount stays below iChild and the success
				// block below does not run. A removal has already refreshed the list through
				// removeCartItem.
				break;
			}
			int quantity = Integer.parseInt(strQuantity);
			// A null return means CartInfo accepted the quantity; any other return is the message
			// shown to the user.
			String message = this.cart.updateItemQuantity(productNo, quantity);
			if(message==null){
				updateCount++;
			}else{
				ActivityBase.Shake(txtQuantity, currentActivity);
				Toast msg = Toast.makeText(currentActivity , message , Toast.LENGTH_SHORT);
				msg.show();
				// The temporary quantity is reset to 0 both here on failure and after full
				// success.
				cart.setTempQty(0);
				break;
			}
		}
		// Success requires every row to pass. For example, 3 rows with 3 accepted quantities gives
		// 3 == 3; if the second row fails, the loop stops at count 1. With no rows, 0 == 0 also
		// shows the success message.
		if(updateCount == iChild){
			//显示修改成功提示信息
			Toast msg = Toast.makeText(currentActivity, currentActivity.getString(R.string.cart_msg_update_quantity_success), 
					Toast.LENGTH_SHORT);
			msg.show();
			lblProductTotal.setText(StringUtil.formatMoney(cart.getItemTotalAmount()));
			btnGoPay.setVisibility(View.VISIBLE);
			this.cart.updateCartBottomImageView(ivCart);
			cart.setTempQty(0);
			initData();
		}
	}
	/**
	 * Tapping a row marks its quantity field selected and makes it select all text when it gains
	 * focus, so a new number replaces the old one.
	 */
	private OnClickListener cartItemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			txtQuantity =(EditText) v.findViewById(R.id.txtProductQuantity);
			txtQuantity.setSelected(true);
			txtQuantity.setSelectAllOnFocus(true);
			
		}
	};
	
	private OnClickListener deleteCartItemListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The product number is kept in a field because the dialog callback runs later; a
			// second tap before confirming overwrites it.
			productNo = v.getTag().toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setTitle(currentActivity.getString(R.string.text_default_title))
			.setCancelable(true)
			.setMessage(currentActivity.getString(R.string.cart_msg_whether_delete_cartitem))
			.setPositiveButton(currentActivity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removeCartItem(productNo);
				}
			}).setNegativeButton(currentActivity.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
				}
			}).show();
		}
	};
	
	/**
	 * Removes the item and rebuilds the list, then switches between the emptied-cart state
	 * (after-shopping tips, divider and total hidden) and the normal state with a refreshed total.
	 */
	private void removeCartItem(String productNo){
		this.cart.removeCartItem(productNo);
		cart.updateCartBottomImageView(ivCart);
		initData();
		if(cartItemList.isEmpty()){
			lblShoppingTips.setVisibility(View.VISIBLE);
			lblShoppingTips.setText(R.string.cart_msg_shopping_after_tips);
			llDivider.setVisibility(View.INVISIBLE);
			llTotalAmount.setVisibility(View.INVISIBLE);
			Toast msg = Toast.makeText(currentActivity, currentActivity.getString(R.string.cart_msg_is_emptied), Toast.LENGTH_SHORT);
			msg.show();
		}else{
			lblShoppingTips.setVisibility(View.INVISIBLE);
			//展示分割线
			llDivider.setVisibility(View.VISIBLE);
			llTotalAmount.setVisibility(View.VISIBLE);
			lblProductTotal.setText(StringUtil.formatMoney(cart.getItemTotalAmount()));
		}
	}
	
	/**
	 * This span is never attached to text here; the present list's row listener calls its onClick
	 * directly with the row view.
	 */
	private ClickableSpan deletePresentListener = new ClickableSpan() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the "PrimaryPdtNo-ProductNo" key that the present row listener puts on
			// the view just before this call.
			uniteProductNo = v.getTag().toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setTitle(currentActivity.getString(R.string.text_default_title))
			.setCancelable(true)
			.setMessage(currentActivity.getString(R.string.cart_msg_whether_delete_present))
			.setPositiveButton(currentActivity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					removePresent(uniteProductNo);
				}

			}).setNegativeButton(currentActivity.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
				}
			}).show();
		}
	};
	
	private void removePresent(String uniteProductNo) {
		this.cart.removePresent(uniteProductNo);
		cart.updateCartBottomImageView(ivCart);
		initData();
	}
	
	@Override
	public void onDisplay() {
		// When the list is empty, the before-shopping tips are shown, the divider and total are
		// hidden, and the icon is first set to bt4. The updateCartBottomImageView call at the end
		// runs after that.
		if(cartItemList.isEmpty()){
			Toast msg = Toast.makeText(currentActivity, currentActivity.getString(R.string.cart_msg_is_empty), Toast.LENGTH_SHORT);
			msg.show();
			initData();
			lblShoppingTips.setVisibility(View.VISIBLE);
			lblShoppingTips.setText(R.string.cart_msg_shopping_before_tips);
			ivCart.setBackgroundResource(R.drawable.bt4);
			llDivider.setVisibility(View.INVISIBLE);
			llTotalAmount.setVisibility(View.INVISIBLE);
		}else{
			initData();
			lblShoppingTips.setVisibility(View.INVISIBLE);
			//展示分割线
			llDivider.setVisibility(View.VISIBLE);
			llTotalAmount.setVisibility(View.VISIBLE);
		}
		this.cart.updateCartBottomImageView(ivCart);
	}
	
	/**
	 * Left empty; this view needs no action for this callback.
	 */
	@Override
	public void onTransfer() {
		
	}
	
	/**
	 * Builds a new adapter on each call. The entries in fileds and controlIds pair by position,
	 * for example "Quantity" with txtProductQuantity. Both fields are overwritten again in
	 * initPresentData.
	 */
	private void initData(){
		fileds = new String[]{"ProductName","Present","SalePrice","Quantity","ProductNo"};
		controlIds = new int[]{R.id.lblProductName,R.id.lblPresentInfo,R.id.lblProductSalePrice,R.id.txtProductQuantity,R.id.btnDeleteCartItem};
		cartAdapter = new SimpleAdapter(currentActivity , cartItemList, R.layout.cart_item, fileds, controlIds){
			// SimpleAdapter sends any TextView target through setViewText, and EditText and Button
			// are TextViews. That is why the quantity field and the delete button arrive here and
			// are told apart by id.
			public void setViewText(TextView v,String text){
				if(v instanceof TextView && v.getId() == R.id.lblProductName){
					v.setText(text);
				}else if(v instanceof TextView && v.getId() == R.id.lblPresentInfo){
					// An empty Present value hides the row's nested list. Otherwise the value is
					// parsed into entries and bound to that list.
					if(text.equalsIgnoreCase("")){
						lvPresent = (LinearLayoutListView) v.getRootView().findViewById(R.id.lvPresent);
						lvPresent.setVisibility(View.GONE);
					}else{
						lvPresent = (LinearLayoutListView) v.getRootView().findViewById(R.id.lvPresent);
						initPresentData(lvPresent, text);
						lvPresent.setVisibility(View.VISIBLE);
					}
				}else if(v instanceof TextView && v.getId() == R.id.lblProductSalePrice){
					v.setText(StringUtil.formatMoney(text));
				}else if(v instanceof EditText && v.getId() == R.id.txtProductQuantity){
					v.setText(text);
					
				}else if(v instanceof Button && v.getId() == R.id.btnDeleteCartItem){
					// The ProductNo is kept as the button tag, not shown. updateQuantity and the
					// delete listener read it back from there.
					v.setTag(text);
					v.setOnClickListener(deleteCartItemListener);
				}
			}
		};
		lvCartItem.setAdapter(cartAdapter);
		lblProductTotal.setText(StringUtil.formatMoney(this.cart.getItemTotalAmount()));
	}

	private void initPresentData(LinearLayoutListView listview,String text){
		/*       --------------
		 * 这里处理字符串text的任务
		 *       --------------
		 */
		ArrayList<HashMap<String, Object>> presentItemList = handlePresentString(text);
		
		fileds = new String[]{"PresentInfo","UniteProductNo"};
		// SimpleAdapter binds only as many keys as there are target ids, so only PresentInfo is
		// displayed. UniteProductNo stays in the row map for the click handler.
		controlIds = new int[]{R.id.lblPresentInfoExt};
		presentAdapter = new SimpleAdapter(currentActivity , presentItemList, 
				R.layout.cart_present_item, fileds, controlIds){
			public void setViewText(TextView v,String text){
				if(v instanceof TextView && v.getId() == R.id.lblPresentInfoExt){
					v.setText(text);
				}
			}
		};
		listview.setOnItemClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the row's UniteProductNo from its data map onto the clicked view, so that
				// deletePresentListener can read it as the tag.
				v.setTag(listview.getData(v).get("UniteProductNo"));
				deletePresentListener.onClick(v);
			}
		});
		listview.setAdapter(presentAdapter);
	}
	
	/**
	 * Turns the same brace-grouped text into numbered lines. For example, groups with
	 * ProductName=a, PdtNum=2 and ProductName=b, PdtNum=1 give "1.a[x2]\n2.b[x1]", with the last
	 * newline dropped.
	 */
	private String handlePresentString2(String text){
		String rest = text;
		
		String pname = "";
		String pdtnum = "";
		StringBuffer sb = new StringBuffer();
		int index = 0;
		
		// Drops the first and last characters of the text; only the brace-delimited groups inside
		// are read.
		rest = rest.substring(1, rest.length()-1);
		while(rest.length() != 0){
			String temp = rest.substring(rest.indexOf("{")+1, rest.indexOf("}"));
			rest = rest.substring(rest.indexOf("}")+1, rest.length());
			String[] pairs = temp.split(",");
			for(String s:pairs){
				if(s.trim().contains("ProductName=")){
					pname = s.trim().split("=")[1];
				}else if(s.trim().contains("PdtNum=")){
					pdtnum = s.trim().split("=")[1];
				}else if(s.trim().contains("ProductNo=")){
					String pno = s.trim().split("=")[1];
				}
			}
			
			sb.append((++index) + "." + pname + "[x" + pdtnum + "]" + "\n");
		}
		String result = sb.substring(0, sb.length()-1);
		sb.delete(0, sb.length());
		return result;
	}
	
	
	/**
	 * Parses the text into one map per shown entry, with the display line under PresentInfo and
	 * "PrimaryPdtNo-ProductNo" under UniteProductNo. The parsed values are declared outside the
	 * loop, so a group without some key keeps the value from the previous group.
	 */
	private ArrayList<HashMap<String,Object>> handlePresentString(String text){
		ArrayList<HashMap<String,Object>> presentList = new ArrayList<HashMap<String,Object>>();
		String rest = text;
		String pname = "";
//		pno = ProductNo 商品本身的编号
//		ppno =PrimaryPdtNo 被赠品的产品编号
//		uppno = UniteProductNo  ppno-pno
		String pdtnum = "";
		String pno = "";
		String ppno = "";
		String ptype = "";
		String flag = "";
		String presentLine = "";
		int ishow = 0;
		int gshow = 0;
		
		rest = rest.substring(1, rest.length()-1);
		while(rest.length() != 0){
			// Takes the text between the first "{" and the first "}". For example, "{a=1}, {b=2}"
			// yields "a=1", and rest becomes ", {b=2}". The next pass yields "b=2" and leaves rest
			// empty, which ends the loop.
			String temp = rest.substring(rest.indexOf("{")+1, rest.indexOf("}"));
			rest = rest.substring(rest.indexOf("}")+1, rest.length());
			// Each part is trimmed and split on "=", and the value is element 1. A value that
			// itself contains "=" is therefore cut at that point.
			String[] pairs = temp.split(",");
			for(String s:pairs){
				if(s.trim().contains("ProductName=")){
					pname = s.trim().split("=")[1];
				}else if(s.trim().contains("PdtNum=")){
					pdtnum = s.trim().split("=")[1];
				}else if(s.trim().contains("ProductNo=")){
					pno = s.trim().split("=")[1];
				}else if(s.trim().contains("PrimaryPdtNo=")){
					ppno = s.trim().split("=")[1];
				}else if(s.trim().contains("PType=")){
					ptype = s.trim().split("=")[1];
				}else if(s.trim().contains("AttachmentFlag=")){
					flag = s.trim().split("=")[1];
				}
			}
			presentLine = "";
			// PType A is listed only when AttachmentFlag is Y. The first such line gets the "附件："
			// header, and numbering is kept separate from gifts.
			if(ptype.equalsIgnoreCase("A")){
				if(flag.equalsIgnoreCase("Y")){
					if(ishow == 0){
						presentLine = "附件：\n" + (++ishow) + "." + pname + "  [x"
								+ pdtnum + "]";
					}else{
						presentLine = (++ishow) + "." + pname + "  [x"
								+ pdtnum + "]";
					}
					
				}
			}else if(ptype.equalsIgnoreCase("G")){
				// Gift lines (PType G) get their own counter and header. For example, a G entry
				// and then a second G entry give "赠品：\n1.x  [x1]", then "2.y  [x3]".
				if(gshow == 0){
					presentLine = "赠品：\n" + (++gshow) + "." + pname + "  [x"
							+ pdtnum + "]";
				}else{
					presentLine = (++gshow) + "." + pname + "  [x"
							+ pdtnum + "]";
				}
			}
			// Groups with any other PType, or A without flag Y, leave presentLine empty and
			// produce no row.
			if(!StringUtil.isNullOrEmpty(presentLine)){
				String uppno = ppno +"-"+pno;
				HashMap<String, Object> presentItem = new HashMap<String, Object>();
				presentItem.put("PresentInfo",presentLine );
				presentItem.put("UniteProductNo", uppno);
				presentList.add(presentItem);
			}
		}
		return presentList;
	}
	
}
