/*
 * Lets the user pick one value for each option of a group deal and resolves the picks to a single
 * deal id. bindTuanSpecifica fetches the option records asynchronously. bindProductData groups
 * them through getListFromJSONArray into option name, then value, then deal ids, and builds a
 * title and a table of buttons for each name, tagging each button with its deal-id list. Each
 * click runs selectSpecifica, which updates selectedButtons, enables only values compatible with
 * the other picks, then repaints. The complete button intersects all picks and, when exactly one
 * deal remains, opens TuanInfo or returns it as the result, depending on Source.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTuanspecifica extends ActivityBase{

	
		/**
		 * Prefix that the selected value texts are appended to, comma-separated, when the choice
		 * is completed.
		 */
		String MyChoose = "您选择了：";		
		
		LinearLayout llTuanButtonContainer;
		LinearLayout llTuanButtonTitle;
		/**
		 * Option name mapped to each of its values, each value mapped to the deal ids that carry
		 * it; rebuilt by getListFromJSONArray.
		 */
		HashMap<Object,HashMap<Object,List<Object>>> specificHashMap;
		
		/**
		 * At most one selected button per option table, keyed by that table; getTuanIdList
		 * intersects these buttons' tags.
		 */
		HashMap<LinearLayout,View> selectedButtons = new HashMap<LinearLayout,View>();
		/**
		 * Every value button of each option table, used to enable and repaint whole tables.
		 */
		HashMap<LinearLayout,List<View>> llValueButtons = new HashMap<LinearLayout,List<View>>();
		List<Object> tuanList = new ArrayList<Object>();
		/**
		 * Reverse lookup from a value button to the option table that holds it.
		 */
		HashMap<View, LinearLayout> buttonToLinearLayout = new HashMap<View, LinearLayout>();
		TextView txtTopBarTitle;
		ImageButton ibback;
		ImageButton ibcomplite;
		
		String TuanId;
		String GroupId;
		String Source;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.select_tuan_specification);
			llTuanButtonContainer=(LinearLayout) this.findViewById(R.id.llselecttuanspecificamain);
			ibback=(ImageButton) this.findViewById(R.id.ibTuanSelectBack);
			ibcomplite=(ImageButton) this.findViewById(R.id.ibTuanSelectComplite);
			
			// TuanId and GroupId are sent to the service and passed on with the result; Source
			// decides where the chosen deal goes.
			TuanId = getStringParameter("TuanId");
			GroupId = getStringParameter("GroupId");
			Source = getStringParameter("Source");
			
			ibback.setOnClickListener(new View.OnClickListener()
			{
			
				@Override
				public void onClick(View v) {
					ChooseTuanspecifica.this.setResult(RESULT_CANCELED);
					ChooseTuanspecifica.this.finish();
				} 				
			});
			
			ibcomplite.setOnClickListener(new View.OnClickListener()
			{
				@Override 
				public void onClick(View v)
				{		
					// The message appears when nothing is picked and also when the picks match
					// zero or several deals.
					if (selectedButtons.size() == 0) //是不是没有选择任何属性
					{
						showMessageBox("请选择属性");
					}
					else
					{
						// Null excludes no table, so this is the intersection over every pick;
						// e.g. Red [1,2] with L [2,3] leaves [2].
						List<Object> tuanIdList = getTuanIdList(null);//属性所对应的团购列表
						
						if (tuanIdList.size() == 1) //最终选择剩下的团购只有一个的时候
						{
							// Values come in HashMap order; e.g. Red and L give prefix + ",Red,L",
							// and replaceFirst then drops the leading comma.
							Collection<View> viewSet = selectedButtons.values();
							for (View view : viewSet) {
								MyChoose = MyChoose+","+((Button)view).getText();
							}
							MyChoose=MyChoose.replaceFirst(",", "");
							if(Source.equals("TuanList")){
								
								Intent intent = new Intent(ChooseTuanspecifica.this,TuanInfo.class);
								intent.putExtra("TuanId", tuanIdList.get(0).toString());
								intent.putExtra("GroupId", GroupId);
								intent.putExtra("MyChoose", MyChoose);
								// TuanInfo's result goes on to the group page's activity, as from a row.
								intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
								ChooseTuanspecifica.this.startActivity(intent);
								}
							// Returns the deal on the intent that launched this screen, with
							// RESULT_OK.
							if(Source.equals("TuanInfo")){
								Intent intent = ChooseTuanspecifica.this.getIntent(); 
								intent.putExtra("TuanId", tuanIdList.get(0).toString());
								intent.putExtra("GroupId", GroupId);
								intent.putExtra("MyChoose", MyChoose);
								ChooseTuanspecifica.this.setResult(RESULT_OK, intent);
								}
							
							// Finishes in every single-deal case, so any other Source value just
							// closes the screen.
							ChooseTuanspecifica.this.finish();
						}
						else
						{
							showMessageBox("请选择属性");
						}
					}
				}
			});
			
			bindTuanSpecifica(); 
				
		}

		private void bindTuanSpecifica() {
		
			ServiceInvoder serviceInvoder= new ServiceInvoder(ChooseTuanspecifica.this,R.string.service_get_tuan_info_code) {
				
				@Override
				public void onCallBack(ResultInfo result) {
					// 当执行结束后，及通过此函数将结构更新到系统。
					try {
						// Any parsing failure is printed and leaves the option area empty.
						bindProductData(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			serviceInvoder.asynCallService(TuanId,GroupId);
		}
		
		/**
		 * Expects {"Result":{"Goulist":[...]}}. Names and values are laid out in HashMap key
		 * order, not in server order.
		 */
		protected void bindProductData(ResultInfo resultInfo) throws JSONException {
			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);
			jsonObject = jsonObject.getJSONObject("Result");
			JSONArray RecordList = jsonObject.getJSONArray("Goulist");
			getListFromJSONArray(RecordList);
						
			Set<Object> nameSet = specificHashMap.keySet();
			for(Object name : nameSet){ // 属性名层
				
				llTuanButtonTitle = new LinearLayout(this); 
								
				TextView textView = new TextView(this);				
				textView.setTextColor(getResources().getColor(R.color.dark_text));
				textView.setText(name.toString());
				llTuanButtonTitle.setBackgroundResource(R.drawable.select_my_choose_title_bg);
				llTuanButtonTitle.addView(textView);
				llTuanButtonContainer.addView(llTuanButtonTitle);
				
				// 把属性值放到按钮上
				HashMap<Object,List<Object>> valueTuanIdList = specificHashMap.get(name);
				Set<Object> valueSet = valueTuanIdList.keySet();
				TableLayout.LayoutParams tablayoutParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				tablayoutParams.setMargins(10, 5, 10, 5);
				TableLayout valueLinearLayout = new TableLayout(this);
				valueLinearLayout.setLayoutParams(tablayoutParams);
				List<View> buttonList = new ArrayList<View>();
				// The table is registered before its buttons so that checkIsEnable and
				// setSelectedButtonBackGround cover it.
				llValueButtons.put(valueLinearLayout, buttonList);
				int index = 0;
				TableRow tr=new TableRow(this);
				tr.setGravity(Gravity.CENTER);
				tr.layout(10, 10, 10, 10);
				for(Object value : valueSet){  // 属性值层
					// A new row is started every third value, e.g. five values give rows of 3 and
					// 2. At index 0 the row made before the loop is replaced.
					if(index%3 == 0)
					{
					tr = new TableRow(this);
				    valueLinearLayout.addView(tr);
					}
					index++;
					
					Button btnSelect=new Button(this);
					btnSelect.setGravity(Gravity.CENTER);
					// The tag is the value's deal-id list, read by getTuanIdList and
					// checkIsEnable.
					btnSelect.setTag(valueTuanIdList.get(value));
					btnSelect.setBackgroundResource(R.drawable.select_my_choose);
					btnSelect.setText(value.toString());
					buttonList.add(btnSelect);
					btnSelect.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) { 
								selectSpecifica(v.getTag(),v);					
						}					
					}); //属性值 的 按钮
					tr.addView(btnSelect);					
					
					buttonToLinearLayout.put(btnSelect, valueLinearLayout);
				}												
				llTuanButtonContainer.addView(valueLinearLayout);
			}
			
		}
		
		/**
		 * The selection is updated first so the enable check sees it; repainting comes last and
		 * overrides the reset background.
		 */
		protected void selectSpecifica(Object tag,View view) {
			
			addClickedButtonToTemp(view);
			checkIsEnable(view);
			setSelectedButtonBackGround();
		}
		
		/**
		 * Clicking the selected button again deselects it; clicking another button in the same
		 * table replaces the selection.
		 */
		private void addClickedButtonToTemp(View v) {
			LinearLayout currLayout = buttonToLinearLayout.get(v);
			if(selectedButtons.containsKey(currLayout)) 
			{
				if(selectedButtons.get(currLayout) == v) //如果选中的核心组件等于刚当前产生点击事件的组件，那么是非选定状态
				{
					selectedButtons.remove(currLayout);
					v.setBackgroundResource(R.drawable.select_my_choose);
				}
				else
				{
					selectedButtons.remove(currLayout);
					selectedButtons.put(currLayout, v);
				}
			}
			else
			{
				selectedButtons.put(currLayout, v);
			}
		}
		
		private void setSelectedButtonBackGround() 
		{
			Set<LinearLayout> linearLayoutSet = llValueButtons.keySet();
			for(LinearLayout linearLayout : linearLayoutSet)  //根据属性层(属性名和其所有属性值的layout)
			{
				View selectedButton = selectedButtons.get(linearLayout);
				List<View> buttonList = llValueButtons.get(linearLayout);
				for(View button : buttonList)
				{
					if(button == selectedButton)
					{
						button.setBackgroundResource(R.drawable.select_mychoose);
					}
					else
					{
						button.setBackgroundResource(R.drawable.select_my_choose_nm);
					}
				}
			}
		}
		
		//选择组件结束 检验所有剩余组件是否可选   属性未全部选定时，剩余组件全部可选（已团购为判断标准）
		private void checkIsEnable(View clickedButton) {
			// For each other table, intersects the picks outside that table and enables only
			// buttons sharing a deal with the result. E.g. Red [1,2] picked: L [2,3] stays
			// enabled, S [4] is disabled. An empty intersection enables the whole table. The
			// clicked button's own table is left as is.
			LinearLayout currentLinearLayout = buttonToLinearLayout.get(clickedButton);
			Set<LinearLayout> linearLayoutSet = llValueButtons.keySet();
			
			for(LinearLayout linearLayout : linearLayoutSet)
			{
				if(linearLayout != currentLinearLayout)
				{
					List<Object> tuanIdList = getTuanIdList(linearLayout); // 属性所对应的团购有

					int tuanIdListSize = tuanIdList.size();
					
					List<View> buttonList = llValueButtons.get(linearLayout);
					for(View button : buttonList)
					{
						if(button != clickedButton)
						{
							if(tuanIdListSize == 0) //其它属性都未选定时，需要全部设置为true
							{
								button.setEnabled(true);
							}
							else
							{
								button.setEnabled(false);
								@SuppressWarnings("unchecked")
								List<Object> btnTuanIdList = (List<Object>)button.getTag();
								for(Object object : tuanIdList) {
									if(btnTuanIdList.contains(object)){
										button.setEnabled(true);
										break;
									}
								}
							}
						}
					}
				}
				
			}
		}
		
		/**
		 * Intersects the deal-id tags of all selected buttons except the one in the given table.
		 * With no such selection the result is empty. Kept ids follow the order of the first
		 * pick's list.
		 */
		private ArrayList<Object> getTuanIdList(LinearLayout currentLinearLayout) {
			ArrayList<Object> intersectTuanList = new ArrayList<Object>(); //求各个适用项（属性）的团购的交集
			boolean isFirst = true;
			Set<LinearLayout> linearLayoutSet = selectedButtons.keySet();
			for(LinearLayout linearLayout : linearLayoutSet)
			{
				if(linearLayout != currentLinearLayout)// 排除当前属性名层
				{	
					View button = selectedButtons.get(linearLayout);	
					@SuppressWarnings("unchecked")
					ArrayList<Object> tuanIdList = (ArrayList<Object>)button.getTag();
					// Only the first selection seeds the running list; an empty one stays empty.
					if(isFirst)
					{
						intersectTuanList.addAll(tuanIdList);
						isFirst = false;
					}
					else
					{
						ArrayList<Object> tempTuanIdList = new ArrayList<Object>();
						for(Object object : intersectTuanList) {
							if(tuanIdList.contains(object)){
								tempTuanIdList.add(object);
							}
						}
						intersectTuanList = tempTuanIdList;
					}
					
					
				}
			}
			return intersectTuanList;
		}
	

	
		/**
		 * Runs once per response. A record that lacks OptionName, OptionItemName or TuanId makes
		 * get throw, so it is skipped before any map is changed. A repeated deal id under the same
		 * name and value is appended twice.
		 */
		private void getListFromJSONArray(JSONArray JSONArraylist) {
			specificHashMap = new HashMap<Object, HashMap<Object,List<Object>>>();
			int listCount = JSONArraylist.length();
			for(int i=0;i<listCount;i++)
			{
				try {
					JSONObject jsonObject = (JSONObject)JSONArraylist.get(i);
					
					Object name = jsonObject.get("OptionName");
					Object value = jsonObject.get("OptionItemName");
					Object tuan = jsonObject.get("TuanId");
					HashMap<Object,List<Object>> valueHashMap;
					List<Object> tuanList;
					if(specificHashMap.containsKey(name))
					{
						
						valueHashMap = specificHashMap.get(name);
						if(valueHashMap.containsKey(value))
						{
							tuanList = valueHashMap.get(value);
						}
						else
						{
							tuanList = new ArrayList<Object>();
							valueHashMap.put(value, tuanList);
						}
						tuanList.add(tuan);
					}
					else
					{
						valueHashMap = new HashMap<Object, List<Object>>();
						tuanList = new ArrayList<Object>();
						valueHashMap.put(value, tuanList);
						tuanList.add(tuan);
						specificHashMap.put(name, valueHashMap);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
		}
			
}
