/*
 * Shows the child categories of one category and drills down on tap. onCreate reads CategoryID and
 * CategoryTitle, requests the children and sets the top bar. Each reply becomes rows of name, id
 * and level bound to item text views. A tap reads those views back: a level text of "3.0" opens
 * ProductSearchListActivity, and anything else opens another ProductListActivity for the tapped
 * category. An empty child list opens the product search for the current category right away.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListActivity extends ActivityBase {
	LinearLayoutListView lvCategoryList;
	/**
	 * Created on the first load and reused, so its callback is built only once.
	 */
	ServiceInvoder serviceInvoder;
	LinearLayout llTopBar;
	int  categoryId;
	String categoryTitle;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_2_list);
		lvCategoryList = (LinearLayoutListView) findViewById(R.id.lvCategoryList);
		Bundle bundle = this.getIntent().getExtras();
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		categoryId = bundle.getInt("CategoryID");
		categoryTitle = bundle.getString("CategoryTitle");
		loadCategoryList(categoryId);
		SetTopBar(categoryTitle, llTopBar, true, "", false, "", null);
		lvCategoryList.setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView name = (TextView) v.findViewById(R.id.tvCategoryName);
				TextView id = (TextView) v.findViewById(R.id.tvCategoryID);
				TextView level = (TextView) v.findViewById(R.id.tvCategoryLevel);
				// The level text is the string form of the value the adapter bound, so only a
				// value that renders as "3.0", such as a Double 3.0, takes the search branch;
				// every other level opens a deeper category list.
				if((""+level.getText()).equals("3.0"))
				{
					// parseInt works on the id text because getCategoryList stored Id as an int,
					// so it renders without a decimal point.
					OnClickCategory(Integer.parseInt(""+id.getText()),""+name.getText());
				}else
				{
					OnClickSubCategory(Integer.parseInt(""+id.getText()),""+name.getText());
				}
			}
		});
		

	}
	private void loadCategoryList(int categoryId) {
		if (serviceInvoder == null) {
			serviceInvoder = new ServiceInvoder(this,R.string.service_get_category_level2_code, null, this.getString(R.string.category_Loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					// A non-200 response shows the invoker's message; a 200 with ResultCode other
					// than 1 shows the server's ErrorMessage.
					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try {

							JSONObject resultJSONObject = new JSONObject(result.getResult());
							if (resultJSONObject.getInt("ResultCode") == 1) {
								JSONArray categoryJsonArray = resultJSONObject.getJSONArray("Result");
								if(categoryJsonArray.length()==0)
								{
									// The search screen opens, but binddata still runs with the
									// empty array, so this screen stays behind it with an empty
									// list.
									OnClickCategory(ProductListActivity.this.categoryId,categoryTitle);
								}
								binddata(categoryJsonArray);
							} else {
								showMessageBox(resultJSONObject.getString("ErrorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						showMessageBox(result.getMessage());
					}

				}
			};
		}
		serviceInvoder.asynCallServiceWithProgressDialog(categoryId);
	}
	protected void binddata(JSONArray categoryJsonArray)
			throws JSONException {
		ArrayList<HashMap<String, ?>> categoryList = getCategoryList(categoryJsonArray);
		String[] from = new String[] { "CategoryName", "Id", "CategoryLevel" };
		// Only the three keys in from are shown, mapped in order to name, id and level views; the
		// other map entries are not bound.
		SimpleAdapter adapterCategory = new SimpleAdapter(this, categoryList,R.layout.category_2_list_item, from, new int[] {R.id.tvCategoryName, R.id.tvCategoryID, R.id.tvCategoryLevel }); 
		lvCategoryList.setAdapter(adapterCategory);
	}
	
	protected void OnClickSubCategory(int categoryId,String title) {
		
		 Intent intent = new Intent(this, ProductListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("CategoryID", categoryId);
			bundle.putString("act", "category");
			bundle.putString("CategoryTitle", title);
			intent.putExtras(bundle);
			startActivity(intent);
	}


	protected void OnClickCategory(int categoryId,String title) {
		
		 Intent intent = new Intent(this, ProductSearchListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("act", "category");
			bundle.putInt("CategoryID", categoryId);
			bundle.putString("CategoryTitle", title);
			intent.putExtras(bundle);
			startActivity(intent);
	}
	
	

	private ArrayList<HashMap<String, ?>> getCategoryList(
			JSONArray categoryJsonArray) {
		JSONObject jsonObject;
		ArrayList<HashMap<String, ?>> CategoryList = new ArrayList<HashMap<String, ?>>();
		int length = categoryJsonArray.length();
		for (int i = 0; i < length; i++) {
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				jsonObject = categoryJsonArray.getJSONObject(i);
				// Going through text and parseDouble turns both 12 and 12.0 into the int 12, which
				// the click handler later reads back with Integer.parseInt.
				map.put("Id", (int) Double.parseDouble(""+ jsonObject.opt("Id")));
				map.put("CategoryCode", jsonObject.opt("CategoryCode"));
				map.put("CategoryName", jsonObject.opt("CategoryName"));
				map.put("CategoryLevel", jsonObject.opt("CategoryLevel"));
				map.put("PCategoryId", jsonObject.opt("PCategoryId"));
				map.put("Status", jsonObject.opt("Status"));
				map.put("Isleaf", jsonObject.opt("Isleaf"));
				CategoryList.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
				// Stops at the first unreadable element and returns the rows built before it.
				break;
			}
		}
		return CategoryList;
	}

}
