/*
 * Shows a list of other apps when the user is about to leave, taken from MainActivity.list_app,
 * with Okay and Back buttons. The adapter builds each row and routes taps on its install icon to
 * the activity's onClick. onClick reads the row position stored as the icon's tag and opens that
 * app's Play Store page. Okay returns result code 3 with an "exit" extra set to true and finishes,
 * while Back only finishes without setting a result.
 */
package com.mivolor.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.util.Constant;
import com.mivolor.network.JSONObjectApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

public class ExitActivity extends Activity implements View.OnClickListener {
	ListView list_app;
	Random r = new Random();
	ArrayList<JSONObjectApp> list_app_tmp;
	AdapterAppList adapter;
	/**
	 * Returned only by the Okay button, together with the "exit" extra.
	 */
	public final int RESULT_CODE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exit);
		UILApplication.getInstance().trackScreenView("Exit Screen");
		findViewById(R.id.ad_okay_btn).setOnClickListener(this);
		findViewById(R.id.ad_back_btn).setOnClickListener(this);

		list_app = (ListView) findViewById(R.id.ad_list);

		// This is the same list object MainActivity holds, not a copy, so the adapter shows
		// whatever that list contains. An empty list still gets an adapter, and the empty-text
		// view is shown as well.
		list_app_tmp = MainActivity.list_app;
		adapter = new AdapterAppList(this, this);
		list_app.setAdapter(adapter);

		if (list_app_tmp.isEmpty()) {
			findViewById(R.id.ad_txt_empty_list).setVisibility(View.VISIBLE);
		}

	}

	static class ViewHolder {
		RelativeLayout ll_app_item;
		TextView txt_name, txt_desc;

		ImageView img_rate, img_icon, img_install;
	}

	public class AdapterAppList extends BaseAdapter {
		LayoutInflater inflater;
		View.OnClickListener listener;
		Activity context;

		public AdapterAppList(Activity context, View.OnClickListener listener) {
			try {
				this.context = context;
				this.listener = listener;
				inflater = LayoutInflater.from(context);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public int getCount() {
			return list_app_tmp.size();
		}

		@Override
		public Object getItem(int position) {
			return list_app_tmp.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so the holder is
			// only a local grouping of the row's views.
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ad_list_items, null);
			holder.ll_app_item = (RelativeLayout) convertView
					.findViewById(R.id.ll_app_item);
			holder.txt_name = (TextView) convertView
					.findViewById(R.id.ad_app_name);

			holder.txt_desc = (TextView) convertView
					.findViewById(R.id.ad_app_desc);

			holder.img_icon = (ImageView) convertView
					.findViewById(R.id.ad_app_icon);
			holder.img_rate = (ImageView) convertView
					.findViewById(R.id.ad_app_rate);
			holder.img_install = (ImageView) convertView
					.findViewById(R.id.ad_app_install);

			holder.txt_name.setText(list_app_tmp.get(position).getAppName());
			holder.txt_desc.setText(list_app_tmp.get(position)
					.getAppDescription());
			// The star image is picked at random each time a row is drawn, so it can change when
			// the row scrolls back into view.
			int random_num = r.nextInt(Constant.ad_app_star.length);
			holder.img_rate.setImageResource(Constant.ad_app_star[random_num]);
			String path = "http://www.app-catalog.example/DroidAPI/"
					+ list_app_tmp.get(position).getAppIcon() + ".png";
			// Icon names with spaces would otherwise give an invalid URL, so each space is encoded
			// as %20.
			path = path.replaceAll(" ", "%20");

			if (!TextUtils.isEmpty(path)) {
				// Cancels any earlier Picasso load aimed at this image view before starting the
				// new one.
				Picasso.with(context).cancelRequest(holder.img_icon);
				Picasso.with(context).load(path)
						.into(holder.img_icon);
			}

			// The position is stored as the tag so the shared click listener can tell which row's
			// install icon was tapped.
			holder.img_install.setTag(position);
			holder.img_install.setOnClickListener(listener);

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_back_btn:
			finish();
			break;
		case R.id.ad_okay_btn:

			Intent i = new Intent();
			i.putExtra("exit", true);
			setResult(RESULT_CODE, i);
			finish();
			break;
		case R.id.ad_app_install:
			// The tag is set to the row position in getView, so the index is parsed back from its
			// text form.
			int index = Integer.parseInt(v.getTag().toString());
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ list_app_tmp.get(index).getAppPackage())));
			break;

		default:
			break;
		}
	}

}
