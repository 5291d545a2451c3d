/*
 * Lists a product's comments page by page. onCreate fills the top bar, then InitControls reads the
 * extras, puts a product header into the comment layout, and wires a scroll listener and a
 * Handler. InitData then resets paging and requests page 1. BindData sends the page index, page
 * size and product number with the Handler. handleMessage parses the reply, stores the total count
 * and appends rows to the shared list, then either builds the adapter on the first load or
 * notifies it. Stopping on the last row requests the next page while more records remain.
 */
package com.lorrotia.deal;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.ProductInfoEntity;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ProductInfoUserControl;
import com.lorrotia.deal.ui.WebImageSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfomationComment extends ActivityBase {
	ActivityBase currentActivity=this;
	ListView lvProductCommentList;
	Handler handler;
	/**
	 * PageIndex counts from 1. RecordCount is the total from the last reply and stays 0 until one
	 * arrives, which keeps the scroll listener from paging.
	 */
	int PageSize = 10, PageIndex = 1, RecordCount = 0;	
	SimpleAdapter adapter;
	String productNo;
	LinearLayout commentLayout,llproductInfoComment;
	int DisplayWidth;
	/**
	 * While true, the next successful reply rebuilds the header text and adapter; it is cleared
	 * once that is done.
	 */
	boolean bInit;
	ProductInfoEntity productInfo = new ProductInfoEntity();
	TextView tvListHeader;
	/**
	 * Shared with the adapter, which reads it in place; rows are appended, and only InitData
	 * replaces it with a new list.
	 */
	List<Map<String, Object>> list=null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_infomation_comment);
		llproductInfoComment=(LinearLayout)findViewById(R.id.llproductInfoComment);
		SetTopBar("商品评论", llproductInfoComment, true, "", true, "", LorrotiaApp.GotoHomeActivity(MainActivity.class), R.drawable.back, R.drawable.goto_home);
		DisplayWidth=getWindowManager().getDefaultDisplay().getWidth();
		InitControls();
		InitData();
	}

	private void InitData() {
		// The reset has to come before BindData because the request reads PageIndex and PageSize.
		bInit = true;
		PageIndex = 1;
		PageSize = 10;
		RecordCount = 0;
		list = new ArrayList<Map<String, Object>>();	
		
		BindData();
	}
	
	private void InitControls() {
		Bundle bundle = this.getIntent().getExtras();
		productNo = bundle.getString("ProductNo");
		productInfo = (ProductInfoEntity) bundle.getSerializable("ProductInfo");
		commentLayout=(LinearLayout)findViewById(R.id.comment_display_layout);
		ProductInfoUserControl productInfoLayout = new ProductInfoUserControl(currentActivity, productInfo.getProductInfoMap());
		// Index 0 puts the product header above everything else in the comment layout.
		commentLayout.addView(productInfoLayout,0);
		tvListHeader = (TextView)findViewById(R.id.tv_listheader);

		lvProductCommentList = (ListView) findViewById(R.id.lvProductCommentList);
		
		lvProductCommentList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With PageIndex 2, PageSize 10 and RecordCount 25, 20 < 25 and page 3 is asked
				// for; on page 3, 30 is not below 25, so loading stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& PageIndex * PageSize < RecordCount) {
						// PageIndex is advanced before the response arrives, and taken back if
						// none can be read.
						PageIndex++;
						BindData();
					}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		
		// Built inside InitControls, which onCreate calls before InitData, so the handler exists
		// when the first request is sent.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The reply JSON arrives in the message bundle under the key "Result".
					String result = msg.getData().getString("Result");
					JSONObject jsonObject = new JSONObject(result);
					int resultCode = jsonObject.getInt("ResultCode");

					if (resultCode == 1) {
						JSONObject searchResult = jsonObject.getJSONObject("Result");
						JSONArray commentList = searchResult.getJSONArray("RecordList");
						RecordCount = searchResult.getInt("RecordCount");
						AppendListFromJSONArray(commentList);
						String[] fileds = new String[] { "Content", "NickNameAndCommentDate" };
						int[] controlIds = new int[] { R.id.lblProductComment, R.id.lblCommentUserDate };
						// On the first load the header shows the total count, or a no-comments
						// text when the list is empty.
						if (adapter == null || bInit) {
							if (list != null && list.size() > 0) {
								 tvListHeader.setText("    该商品评论有" + RecordCount + "条：");
							 } else {
								 tvListHeader.setText("    该商品暂无评论");
							 }
							tvListHeader.setBackgroundColor(Color.rgb(239, 236, 221));	
					        // The adapter binds Content and NickNameAndCommentDate from each row
					        // to the two labels of the item layout.
					        adapter = new WebImageSimpleAdapter(ProductInfomationComment.this, list, R.layout.product_infomation_comment_item, fileds, controlIds);
					        lvProductCommentList.setAdapter(adapter);
					        bInit = false;
					    } else {
					        adapter.notifyDataSetChanged();
					    }
					}
					// The page toast shows whenever the list has rows, even when this reply's
					// ResultCode was not 1.
					if (list != null && list.size() != 0) {
						Toast.makeText(currentActivity, "第" + PageIndex + "页", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A page that brought no answer is asked for again on the next scroll.
					PageIndex--;
				}
			}
		};
		
		
	}

	private void BindData() {
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,R.string.service_get_product_comment_code, null, "正在加载数据，请稍候...");
		// Arguments go in the order page index, page size, product number.
		serviceInvoder.asynCallServiceWithProgressDialog(handler, new Object[] { PageIndex, PageSize,productNo });
	}

	private void AppendListFromJSONArray(JSONArray commentList) {
			JSONObject jsonObject;
			try {
				int length = commentList.length();
				for (int i = 0; i < length; i++) {					
					jsonObject = commentList.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Content", jsonObject.optString("Content"));					
					// The second label reads NickName, then a full-width colon, then CreateDate in
					// brackets, formatted as year-month-day hours:minutes:seconds.
					map.put("NickNameAndCommentDate", jsonObject.optString("NickName") 
							+ "：[" + StringUtil.GetFormatDateStringFromJsonDate(jsonObject.optString("CreateDate"), "yyyy-MM-dd HH:mm:ss") + "]");
					list.add(map);
				}
			}
			catch (JSONException e) {			
				e.printStackTrace();
			}			
	}
}
