/*
 * Main menu screen of a video editor: each of the nine tool buttons stores a tool key in
 * `selected` and opens a video picker. When a video comes back, onActivityResult turns its URI
 * into a file path, and openNextActivity starts the matching tool screen with a "filepath" extra.
 * Alongside this, a banner ad is loaded: onCreate fetches the ad list, or reuses saved JSON when
 * offline, and getData parses it, shows a random ad, requests the app list and schedules ad
 * rotation. A wave animation and the ad rotation run as self-reposting Handler loops that
 * onDestroy removes. A launch counter decides when a rate dialog appears, and the back key goes
 * through ExitActivity, whose result can finish this screen.
 */
package com.mivolor.videoeditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.app.util.Constant;
import com.app.util.Logger;
import com.app.util.Settings;
import com.app.util.comman;
import com.mivolor.network.AsyncTaskCompleteListener;
import com.mivolor.network.GetDataFromServer;
import com.mivolor.network.JSONObjectADData;
import com.mivolor.network.JSONObjectApp;
import com.mivolor.network.JsonParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.john.waveview.WaveView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener,AsyncTaskCompleteListener<String> {

	
	/**
	 * Request code for the video chooser; onActivityResult matches it before reading the picked
	 * video.
	 */
	private static final int SELECT_FILE = 1;
	
	/**
	 * Request code for ExitActivity; a result of RESULT_CODE with this request code is what lets
	 * onActivityResult finish the screen.
	 */
	public final int REQUEST_CODE = 2;
	public final int RESULT_CODE = 3;
	
	Uri selectedVideoUri;
	Settings settings;
	/**
	 * File path of the picked video, set in onActivityResult just before openNextActivity copies
	 * it into the tool screen's intent.
	 */
	String tempPath;
	InterstitialAd mInterstitialAd;
	AdRequest.Builder adRequestBuilder ;
	/**
	 * Record count reported by the app-list response; checkForCurrentApp uses it as its loop
	 * bound.
	 */
	int total_app;
	/**
	 * Static, so the lists outlive this activity instance; getData replaces list_ad wholesale and
	 * checkForCurrentApp clears and refills list_app.
	 */
	public static ArrayList<JSONObjectApp> list_app = new ArrayList<JSONObjectApp>();
	public static ArrayList<JSONObjectADData> list_ad = new ArrayList<JSONObjectADData>();
	/**
	 * Passed to GetDataFromServer and returned as the count argument of onTaskComplete, which
	 * tells the two requests apart.
	 */
	public static final int APP_LIST = 0;
	public static final int AD_LIST = 1;
	
	RelativeLayout rl_main_app_color;
	int screen_width,screen_height;
	ImageView img_ad;
	ImageView btn_setting;
	private WaveView waveView;
	
	Random r = new Random();
	/**
	 * Index into Constant.colors picked once in onCreate so the header and wave share one color.
	 */
	int idx = 0;
	/**
	 * Wave state: waveIdx is the current level, step the phase from 1 to 4, delay the milliseconds
	 * between ticks.
	 */
	int waveIdx = 0;
	int step = 1;
	int delay = 100;
	Handler handler = new Handler();
	/**
	 * Tool key written by onClick and read after the picker returns; it must match one of the
	 * strings in openNextActivity.
	 */
	String selected;
	// Moves the wave level up and down in a loop, pausing at the top
	Runnable runnable = new Runnable() {
		
		// A four-phase loop where every branch re-posts the runnable, so it runs until onDestroy
		// removes it. Trace: step 1 sets 0 up to 89; at 90 it jumps to 91 and pauses 7 s; step 2
		// sets 91 down to 51 and switches to step 3 at 50; step 3 climbs 50 to 89; at 90 it pauses
		// 7 s again at 91; step 4 sets 91 down to 1 and at 0 returns to step 1.
		@Override
		public void run() {
			if(waveIdx < 90 && step == 1){
				waveView.setProgress(waveIdx);
				waveIdx++;
				handler.postDelayed(runnable, delay);
			}else if(waveIdx == 90 && step == 1){
				step = 2;
				waveIdx+=1;
	            handler.postDelayed(runnable, 7000);				
			}else if(step == 2 && waveIdx > 50){
				waveView.setProgress(waveIdx);
				waveIdx--;
				if(waveIdx <= 50){
					step = 3;
				}
				handler.postDelayed(runnable, delay);
			}else if (step == 3 && waveIdx < 90){
				waveView.setProgress(waveIdx);
				waveIdx++;
				handler.postDelayed(runnable, delay);
			}else if(waveIdx == 90 && step == 3){
				step = 4;
				waveIdx+=1;
	            handler.postDelayed(runnable, 7000);				
			}else if (step == 4){
				waveView.setProgress(waveIdx);
				waveIdx--;
				if(waveIdx <= 0){
					step = 1;
				}
				handler.postDelayed(runnable, delay);				
			}
		}
	};
	

	/**
	 * Options for async ad image loads: stub, empty and error placeholders, memory and disk
	 * caching, and RGB_565 to halve bitmap memory.
	 */
	private DisplayImageOptions optionsUIL;

	/**
	 * Index of the ad now on screen; the img_ad click handler opens that ad's store page.
	 */
	int ads_index=0;
	Handler adsHandler = new Handler();
	/**
	 * Shows a random ad every 120 s; getData schedules the first run. It re-posts itself even
	 * while list_ad is empty, so it keeps checking until onDestroy removes it.
	 */
	final Runnable runnableads = new Runnable() {
		public void run() {
			if(list_ad.size() > 0){
				int idx = r.nextInt(list_ad.size());
				setAds(idx);
			}			
			adsHandler.postDelayed(this, 120000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_);
		UILApplication.getInstance().trackScreenView("Main Screen");
		settings = Settings.getInstance(this);
		rl_main_app_color = (RelativeLayout) findViewById(R.id.rl_main_name);
		
		// One random color index is shared by the header and the wave background so the two match.
		idx = r.nextInt(Constant.colors.length);
		rl_main_app_color.setBackgroundColor(getResources().getColor(Constant.colors[idx]));
		
		waveView = (WaveView) findViewById(R.id.wave_view);
		waveView.setBackgroundColor(getResources().getColor(Constant.colors[idx]));
	       
		
        // Starts the wave loop after 100 ms with waveIdx 0 and step 1.
        handler.postDelayed(runnable, 100);
        
		findViewById(R.id.btn_video_cutter).setOnClickListener(this);
		findViewById(R.id.btn_grab_photo).setOnClickListener(this);
		findViewById(R.id.btn_mute_video).setOnClickListener(this);
		findViewById(R.id.btn_replace_audio).setOnClickListener(this);
		findViewById(R.id.btn_video_rotation).setOnClickListener(this);
		findViewById(R.id.btn_video_to_mp3).setOnClickListener(this);
		findViewById(R.id.btn_slow_fast).setOnClickListener(this);
		findViewById(R.id.btn_video_crop).setOnClickListener(this);
		findViewById(R.id.btn_scale_video).setOnClickListener(this);

		// Built before any ad is requested because setAds passes it to the async image load.
		optionsUIL = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();			
		
		img_ad = (ImageView) findViewById(R.id.img_ad);
		img_ad.setOnClickListener(this);
		
		// Offline, the last saved ad JSON is reused if there is one. Online, the fresh list
		// arrives later through onTaskComplete with AD_LIST.
		if (!comman.isNetworkAvailable(this)) {
			if(!settings.getAdJson().equals("")){
				getData(settings.getAdJson());
			}
		} else {
			callLoadMore(AD_LIST, false,"http://www.adserver.example/DroidAPI/VIDAD/adapi.html");
		}	    
	    
	    btn_setting = (ImageView) findViewById(R.id.btn_setting);
	    btn_setting.setOnClickListener(this);
	    
	    // Runs on every creation, so each launch advances the rate counter.
	    checkRateDialog();
		
	}
	

	/**
	 * A non-empty parse is saved so it can be reused when offline or when the server returns
	 * nothing; an empty one falls back to the saved copy, and with none saved there is no ad.
	 */
	private void getData(String result) {
		// Replaces the shared list, so ads_index can point past the end until the next setAds.
		list_ad = JsonParser.getAdDetail(result);
		if(list_ad.size() > 0){
			settings.setAdJson(result);
		}else if(settings.getAdJson().equals("")){
			return;
		}else{
			getData(settings.getAdJson());
		}
		
	    // The app list is requested only after an ad list has been handled, and only when online.
	    if(comman.isNetworkAvailable(this)){
	    	callLoadMore(APP_LIST,false,"http://www.adserver.example/DroidAPI/app.html");
	    }			

		// Shows one random ad now and starts the rotation 30 s later.
		int adsId = r.nextInt(list_ad.size());
		setAds(adsId);
		adsHandler.postDelayed(runnableads, 30000);
	}
	
	/**
	 * Records the index first so a click opens the ad being shown. Ads flagged "1" are read from
	 * bundled assets. Other ads are fetched by URL, first through a synchronous cache lookup and
	 * then through an async load that sets the image when it completes.
	 */
	private void setAds(int index) {
		ads_index = index;
		Bitmap bitmap;
		if(list_ad.get(index).getIsResource().equals("1")){
			String assetPath  = "VIDAD/"+list_ad.get(index).getAdImg();
			bitmap = comman.getBitmapFromAsset(this,assetPath);
			img_ad.setImageBitmap(getResizeBitmapAds(bitmap));			
			}else if(comman.isNetworkAvailable(this)){
			String ad_url = "http://www.adserver.example/DroidAPI/VIDAD/"+list_ad.get(index).getAdImg();

			Bitmap bitCache = ImageLoader.getInstance().loadImageSync(ad_url);
			if(bitCache!= null){
				img_ad.setImageBitmap(getResizeBitmapAds(bitCache));				
			}else{
				// If the connection dropped after the earlier check, the first ad's bundled image
				// is shown and ads_index is moved to 0 to match.
				if (!comman.isNetworkAvailable(this)) {
					ads_index = 0;
					String assetPath  = "VIDAD/"+list_ad.get(0).getAdImg();
					bitmap = comman.getBitmapFromAsset(this,assetPath);
					img_ad.setImageBitmap(getResizeBitmapAds(bitmap));										
				}else{
					ImageLoader.getInstance().loadImage(ad_url, optionsUIL, new SimpleImageLoadingListener() {							
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							if(loadedImage != null){
								img_ad.setImageBitmap(getResizeBitmapAds(loadedImage));							
							}
						}
					});					
				}
				
			}
		}
	}
	
	/**
	 * Scales to the current screen width and keeps the aspect ratio. Example: on a 1080-wide
	 * screen a 540x100 image gives a scale of 2.0 and becomes 1080x200.
	 */
	public Bitmap getResizeBitmapAds(Bitmap imgScale) {
		
		getScreenSize();
		int width = screen_width;
		float scale = (float) width / imgScale.getWidth();
		return Bitmap.createScaledBitmap(imgScale,
				(int) (imgScale.getWidth() * scale),
				(int) (imgScale.getHeight() * scale), true);
	}	
		
	/**
	 * Display.getSize needs API 13, hence the target annotation; the size is read again on each
	 * call, so rotation is picked up.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screen_width = size.x;
		screen_height = size.y;
	}	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The wave and ad runnables re-post themselves, so they are removed when the screen goes.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		adsHandler.removeCallbacks(runnableads);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setting:
			// The popup is anchored to the settings button; its item handler returns false after
			// acting.
			final PopupMenu popupMenu=new PopupMenu(getApplicationContext(),btn_setting);
			MenuInflater menuInflaterObj=popupMenu.getMenuInflater();
			menuInflaterObj.inflate(R.menu.main, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
			    @Override
				public boolean onMenuItemClick(MenuItem item) {
			        switch (item.getItemId()) {

						case R.id.shareApp:
							UILApplication.getInstance().trackEvent("Ads", "Click", "share");
							initShareIntent("Take look at:");
							break;

						case R.id.rate:
							UILApplication.getInstance().trackEvent("Ads", "Click", "rate");
							// The market scheme opens the store app; when no activity handles it,
							// ActivityNotFoundException falls back to the web store page.
							try{
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())));	
							}catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));	
							}
							break;
						case R.id.inviteFrd:
							initShareIntent("Take look at:");
							break;
			        }
			        return false;
			    }
			});
			popupMenu.show();
			
			break;
		case R.id.img_ad:
			// Guards against ads_index being stale after list_ad was replaced by a shorter list.
			if (list_ad.size() > ads_index) {
				UILApplication.getInstance().trackEvent("Ads","Click",list_ad.get(ads_index).getAdPackage());
				String packageid = list_ad.get(ads_index).getAdPackage();
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ packageid)));
			}			
			break;
		// Each tool button uses the same pattern: store its key, log an event, then open a chooser
		// over external video media with SELECT_FILE. Only the key decides where the picked video
		// goes.
		case R.id.btn_video_cutter:
			selected = "cutter";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_video_rotation:
			selected = "rotation";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_replace_audio:
			selected = "replace";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_grab_photo:
			selected = "grab";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_video_to_mp3:
			selected = "video_to_mp3";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_mute_video:
			selected = "mute";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_slow_fast:
			selected = "slowfast";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_video_crop:
			selected = "crop";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		case R.id.btn_scale_video:
			selected = "scale";
			UILApplication.getInstance().trackEvent("Ads", "Click", selected);
			startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI),"Select File"),SELECT_FILE);					
			break;
		default:
			break;
		}
	}

	/**
	 * The load type travels with the request and comes back as count in onTaskComplete; the
	 * request passes no parameters, and isProgress is passed through to the loader.
	 */
	private void callLoadMore(int load_type_ad, boolean isProgress,String api_url) {
		GetDataFromServer getDataFromServer = new GetDataFromServer(MainActivity.this, load_type_ad);
		getDataFromServer.getJsonFromServer(this, api_url, null, isProgress);
	}
	
	@Override
	public void onTaskComplete(String result, int count) {
		switch (count) {
		case APP_LIST:
			try{
			// An empty app response is only logged and leaves list_app as it was.
			if (!result.equals("")) {						
				total_app = JsonParser.getTotalRecords(result);						
				ArrayList<JSONObjectApp> list_app_tmp = JsonParser.getAppDetail(result);
				checkForCurrentApp(list_app_tmp);	
				
			} else {
				Logger.logger("No data found");
			}		
		}catch(Exception e){
			e.printStackTrace();	
		}
			break;
		case AD_LIST:
			try{
				// An empty ad response falls back to the saved JSON through getData.
				if(!result.equals("")){
						getData(result);
				}else{
					getData(settings.getAdJson());			
				}					
				}catch(Exception e){
					e.printStackTrace();	
				}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds list_app from the first total_app entries and skips the entry whose package equals
	 * this app's, so the app never lists itself.
	 */
	private void checkForCurrentApp(ArrayList<JSONObjectApp> list_app_tmp) {
		list_app.clear();
		for (int i = 0; i < total_app; i++) {
			if (!this.getPackageName().equals(
					list_app_tmp.get(i).getAppPackage())) {
				list_app.add(list_app_tmp.get(i));
			}
		}
	}
	
	/**
	 * Once the user has chosen No Thanks or Rate Now, the counter stops and no dialog appears.
	 * Otherwise the dialog shows when the counter is a multiple of 5 or equals 2, and the counter
	 * then grows by one. Example: counts 0, 2, 5 and 10 show it, while 1, 3 and 4 do not.
	 */
	private void checkRateDialog() {
		if (!settings.getNoThanks()) {
			if (settings.getAppOpenCounter() % 5 == 0) {
				showRateDialog();
			} else if (settings.getAppOpenCounter() == 2) {
				showRateDialog();
			}
			settings.setAppOpenCounter(settings.getAppOpenCounter() + 1);
		}		
	}

	/**
	 * Only Later leaves the flag unset, so the dialog returns on the next qualifying launch. Rate
	 * Now and No Thanks both set the flag for good.
	 */
	public void showRateDialog() {
		AlertDialog raterdialog = new AlertDialog.Builder(this).create();
		raterdialog.setTitle(getResources().getString(R.string.app_name));
		raterdialog.setIcon(R.drawable.ic_launcher);
		raterdialog
				.setMessage("If you enjoy using this App, please take a moment to rate the app. Thank you for your support!");
		raterdialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No Thanks",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.setNoThanks(true);
						dialog.dismiss();
					}
				});
		raterdialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Later",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		raterdialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate Now",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.setNoThanks(true);
						try{
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())));						
						}catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));	
						}						
					}
				});
		raterdialog.show();
	}
	
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(this, ExitActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Shares a plain-text store link to this app, with the given text as the subject.
	 */
	private void initShareIntent(String text) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, text);
		share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id="+getPackageName());

		share.setType("text/plain");
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(share, "send"));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			// A null path, for example when the provider has no DATA column, opens no tool screen.
			if(requestCode == SELECT_FILE)
	        {
				selectedVideoUri = data.getData();
				tempPath = getPath(selectedVideoUri, MainActivity.this);
				if (tempPath != null) {
					openNextActivity(selected);
				}
	        } 
		}
		// Handles the ExitActivity reply; a missing or false "exit" extra keeps the screen open.
		if(resultCode == RESULT_CODE && requestCode == REQUEST_CODE){
			boolean isExit = data.getBooleanExtra("exit", false);
			if (isExit) {
				finish();
			}
		}   
	} 
    
    /**
     * Turns a content URI into a file path from the DATA column of the first row, or null when
     * the provider gives no cursor, row or DATA column. managedQuery ties the cursor to this
     * activity's lifecycle.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity
                .managedQuery(uri, projection, null, null, null);
        if (cursor == null || cursor.getColumnIndex(MediaStore.MediaColumns.DATA) < 0
                || !cursor.moveToFirst()) {
            return null;
        }
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        return cursor.getString(column_index);
    }	
	
	/**
	 * Maps the key set in onClick to its tool activity and sends tempPath as "filepath". An
	 * unknown key starts nothing.
	 */
	private void openNextActivity(String selectedType) {
		if (selectedType.equals("cutter")) {
			Intent intent = new Intent(this, VideoCutterActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("grab")) {
			Intent intent = new Intent(this, GrabPhotoActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("mute")) {
			Intent intent = new Intent(this, MuteActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("replace")) {
			Intent intent = new Intent(this, ReplaceAudioActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("video_to_mp3")) {
			Intent intent = new Intent(this, VideoToMp3Activity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("rotation")) {
			Intent intent = new Intent(this, RotateVideoActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("crop")) {
			Intent intent = new Intent(this, CropVideoActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("slowfast")) {
			Intent intent = new Intent(this, SlowFastVideoActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		} else if (selectedType.equals("scale")) {
			Intent intent = new Intent(this, ScaleVideoActivity.class);
			intent.putExtra("filepath", tempPath);
			startActivity(intent);
		}
	}	

}
