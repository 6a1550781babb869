/*
 * Offers a choice of which kind of item to create and forwards the "choise_part" extra it received
 * to the editor it opens. The three create buttons start the same editor activity, differing only
 * in the "type" extra. Another button opens the list of the user's own releases, and back closes
 * the screen.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

/*
 * 用于选择新建哪种资讯
 */
public class ZX_ReleaseActivity extends BaseActivity {
	
	/**
	 * Holds the "choise_part" extra, or null if the launching intent lacks it; it is forwarded
	 * unchanged either way.
	 */
	public String choisePart = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zx_release);
		try{
			// Broadcasts media-mounted for the external storage root; any exception is printed and
			// creation continues.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
			e.printStackTrace();
			}
			
		Intent intent = getIntent();
		choisePart = intent.getStringExtra("choise_part");
	}
	
	@Override
	public void things(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.self_rel_save:
			Intent mIntent=new Intent();
			mIntent.setClass(this, ZX_Release_Self_Activity.class);
			startActivity(mIntent);
			break;
		// Single, single-image and multi-image map to "type" values "1", "2" and "3".
		case R.id.zx_release_single:
			Intent textIntent=new Intent();
			textIntent.putExtra("choise_part", choisePart);
			textIntent.putExtra("type","1");
			textIntent.setClass(this, ZX_ReleseSingleTextActivity.class);
			startActivity(textIntent);
			break;
		case R.id.zx_release_single_image:
			Intent singleImageIntent=new Intent();
			singleImageIntent.putExtra("choise_part", choisePart);
			singleImageIntent.putExtra("type","2");
			singleImageIntent.setClass(this, ZX_ReleseSingleTextActivity.class);
			startActivity(singleImageIntent);
			break;
		case R.id.zx_release_mul_image:
			Intent multiImageIntent=new Intent();
			multiImageIntent.putExtra("choise_part", choisePart);
			multiImageIntent.putExtra("type","3");
			multiImageIntent.setClass(this, ZX_ReleseSingleTextActivity.class);
			startActivity(multiImageIntent);
			break;
		}
	}
}
