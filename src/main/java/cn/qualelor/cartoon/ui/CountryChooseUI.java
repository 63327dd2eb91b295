/*
 * Country picker screen: onCreate only loads the layout and sets the page name. The nested
 * CountrySortController turns each entry string into a SortModel holding a country name and
 * dialing code. When an entry is tapped, the controller passes its name, the code with a leading
 * plus and the bare code to RegistDialog.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.sortlist.ClearEditText;
import io.rong.imkit.mention.SideBar;
import cn.qualelor.cartoon.sortlist.SortListController;
import cn.qualelor.cartoon.sortlist.SortModel;
import cn.qualelor.cartoon.common.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryChooseUI extends BaseActivity{
	public static  final String KEY_SORT_MODEL="SortModel";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_PHONE_TAB_NUM = "phone_tab_num";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_choose);
		setPageName("CountryChooseUI");
		Log.d("CountryChooseUI", "onCreate");
		
	}
	public class CountrySortController extends SortListController {
		public CountrySortController(Activity aActivity, SideBar sideBar, TextView dialog, 
				ListView sortListView, ClearEditText countryEdit,int key) {
			super(AppUtils.getAppContext(aActivity), sideBar, dialog, sortListView, countryEdit,key);
		}
		
		@Override
		protected void onItemClick(SortModel aModel, View view, int position, long id) {
			super.onItemClick(aModel, view, position, id);
			Intent intent=new Intent(CountryChooseUI.this,RegistDialog.class);
			// Each value comes from the model filled by parseSortString, under the same extra keys
			// used there.
			intent.putExtra(KEY_SORT_MODEL, new String(aModel.getName()));
			intent.putExtra(KEY_PHONE, new String(aModel.getExtra(KEY_PHONE)));
			intent.putExtra(KEY_PHONE_TAB_NUM, new String(aModel.getExtra(KEY_PHONE_TAB_NUM)));
			AppUtils.startActivity(CountryChooseUI.this, RegistDialog.class, intent, true);
		}
		
		// expects a JSON array of [country name, dialing code]
		@Override
		protected void parseSortString(SortModel aModel, String aString) {
			try {
				JSONArray ary = new JSONArray(aString);
				aModel.setName(new String(ary.getString(0)));
				// For an entry ["Name", 86] this stores +86 under KEY_PHONE and 86 under
				// KEY_PHONE_TAB_NUM.
				int tabNum=ary.getInt(1);
				aModel.putExtra(KEY_PHONE, new String("+"+tabNum));
				aModel.putExtra(KEY_PHONE_TAB_NUM, ""+tabNum);
			} catch (JSONException e) {
				Log.d("CountryChooseUI", "parseSortString error:"+aString);
				e.printStackTrace();
			}
		}
	}
}
