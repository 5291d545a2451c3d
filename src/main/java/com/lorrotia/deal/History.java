/*
 * A page that inflates the history layout into itself. Each time it is displayed, it sets a fixed
 * text and starts an asynchronous load of a remote image into its image view; leaving the page
 * does nothing.
 */
package com.lorrotia.deal;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotia.deal.net.AsyncImageLoader;
import com.lorrotia.deal.ui.OnDisplayListner;

public class History extends LinearLayout implements OnDisplayListner {  
	FrameLayout fL;
	Activity currentActivity;
    TextView    tv1 ;
    ImageView   iView ; 
    
    
	public History(Context context) {
		super(context);
		
		// The context must be an Activity, because its layout inflater is used; any other context
		// fails this cast.
		currentActivity = (Activity) context;
        currentActivity.getLayoutInflater().inflate(R.layout.history, this); 
        
        tv1=(TextView)findViewById(R.id.tv1);
        iView=(ImageView)findViewById(R.id.iddd);
	}

	
	public void setViewImage(ImageView v, String value) {
		// A new AsyncImageLoader is created on every call rather than one shared loader.
		new AsyncImageLoader().loadImage(v, value);
	}
 
	//在切换屏幕的时候调用
	public void onDisplay()
	{
		tv1.setText("History TextView 赋值测试 成功！");
		setViewImage(iView, "http://ww3.sinaimg.cn/large/72cf3936jw6df3x1830h2j.jpg");
	}

	//在切换到其他屏幕的时候调用
	public void onTransfer() {
		
	}
}
