package com.welneren.project_jsnh;

import android.content.Context;
import android.graphics.Bitmap;

import com.d.a.a.a.b.c;
import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.d.a.b.a.k;
import com.pt.app.ShareApplication;

public class Application extends ShareApplication{  
	@Override
	public void onCreate() {  
	  super.onCreate();  
	  Context context = getApplicationContext();  
	    
	  // Built once per process here, since Application.onCreate runs before any activity is
	  // created.
	  c_2 ilo = new c_2.a_2()
		.b(true)
		.c(true)
		.d(false)
		.d(true)
		.a(Bitmap.Config.ARGB_8888)
		.a();
	  e_2 config = new e_2.a_2(context)
		.a(3)
		.a()
		.a(new c())
		.a(ilo)
		.a(k.LIFO)
		.b();
	  d_2.a().a(config);
	}

}
