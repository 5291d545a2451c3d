/*
 * Shows a fixed menu of nine category tiles, each wired in onCreate to a hard-coded category id
 * and a title string. Tapping a tile opens ProductListActivity with that id and title passed as
 * extras.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrotia.deal.ui.ActivityBase;

public class CategoryActivity extends ActivityBase {
	LinearLayout llcategory01;
	LinearLayout llcategory02;
	LinearLayout llcategory03;
	LinearLayout llcategory04;
	LinearLayout llcategory05;
	LinearLayout llcategory06;
	LinearLayout llcategory07;
	LinearLayout llcategory08;
	LinearLayout llcategory09;
	LinearLayout llTopBar;// 顶端条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.category_list);

		llcategory01 = (LinearLayout) findViewById(R.id.llcategory01);
		llcategory02 = (LinearLayout) findViewById(R.id.llcategory02);
		llcategory03 = (LinearLayout) findViewById(R.id.llcategory03);
		llcategory04 = (LinearLayout) findViewById(R.id.llcategory04);
		llcategory05 = (LinearLayout) findViewById(R.id.llcategory05);
		llcategory06 = (LinearLayout) findViewById(R.id.llcategory06);
		llcategory07 = (LinearLayout) findViewById(R.id.llcategory07);
		llcategory08 = (LinearLayout) findViewById(R.id.llcategory08);
		llcategory09 = (LinearLayout) findViewById(R.id.llcategory09);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		this.SetTopBar(getString(R.string.category_list_title), llTopBar, true,
				"", false, "", null);
		// Each tile gets its id and title at wiring time; the ids are passed through unchanged.
		OnClickCategory(2, getString(R.string.category_list_title1),
				llcategory01);
		OnClickCategory(4, getString(R.string.category_list_title2),
				llcategory02);
		OnClickCategory(3, getString(R.string.category_list_title3),
				llcategory03);
		OnClickCategory(1, getString(R.string.category_list_title4),
				llcategory04);
		OnClickCategory(5, getString(R.string.category_list_title5),
				llcategory05);
		OnClickCategory(215, getString(R.string.category_list_title6),
				llcategory06);
		OnClickCategory(1036, getString(R.string.category_list_title7),
				llcategory07);
		OnClickCategory(1160, getString(R.string.category_list_title8),
				llcategory08);
		OnClickCategory(1257, getString(R.string.category_list_title9),
				llcategory09);

	}

	/**
	 * categoryId and categoryTitle are final so the listener can capture them. Each tile gets its
	 * own listener.
	 */
	protected void OnClickCategory(final int categoryId, final String categoryTitle,
			LinearLayout layout) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClickCategory(categoryId, categoryTitle);
			}
		});
	}

	/**
	 * Packs the id under "CategoryID" and the title under "CategoryTitle" in a Bundle attached to
	 * the intent, then starts the product list activity.
	 */
	protected void OnClickCategory(int iCategoryId, String strCategoryTitle) {
		Intent intent = new Intent();
		intent.setClass(this, ProductListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CategoryID", iCategoryId);
		bundle.putString("CategoryTitle", strCategoryTitle);

		intent.putExtras(bundle);
		startActivity(intent);
	}

}
