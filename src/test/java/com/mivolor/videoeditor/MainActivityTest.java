/*
 * Drives MainActivity and ExitActivity under Robolectric against a stub ad server. The tests cover
 * the start screen's colours, wave and ad, the tool buttons' pick-and-open flow, the rate dialog's
 * schedule in Settings, the settings menu, the exit flow, and the ad and app lists online and
 * offline. MainActivity keeps list_ad and list_app in static fields, so setUp empties them before
 * each test. Tests that must run offline call networkDown after the server has started.
 */
package com.mivolor.videoeditor;

import static com.mivolor.videoeditor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.app.util.Constant;
import com.app.util.Settings;
import com.john.waveview.WaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The expected share text; MARKET is the page that rating opens.
	 */
	private static final String STORE = "http://play.google.com/store/apps/details?id=com.mivolor.videoeditor";
	private static final String MARKET = "market://details?id=com.mivolor.videoeditor";

	@Before
	public void setUp() throws Exception {
		// Static lists outlive an activity and a test, so leftovers would satisfy the size checks
		// below.
		MainActivity.list_ad = new ArrayList<>();
		MainActivity.list_app.clear();
		TestSupport.startAdServer();
	}

	/**
	 * setup brings the activity to resumed and visible.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The README's start command runs this: the app starts on its main screen. */
	@Test
	public void appStartsOnMainScreen() throws Exception {
		MainActivity main = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof UILApplication);
		// The header and the wave must share one colour, and it must be one of Constant.colors.
		int header = ((ColorDrawable) main.findViewById(R.id.rl_main_name).getBackground()).getColor();
		WaveView wave = (WaveView) main.findViewById(R.id.wave_view);
		assertEquals(header, ((ColorDrawable) wave.getBackground()).getColor());
		boolean known = false;
		for (int color : Constant.colors) {
			known |= main.getResources().getColor(color) == header;
		}
		assertTrue(known);
		// Advancing the main looper by three seconds must carry waveIdx past 20.
		shadowOf(main.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue("the wave rises", main.waveIdx > 20);
		// The ad image comes from the stub server, so the test waits for it.
		await("the ad", () -> ((ImageView) main.findViewById(R.id.img_ad)).getDrawable() != null);
	}

	@Test
	public void eachToolButtonPicksAVideoAndOpensItsTool() throws Exception {
		TestSupport.networkDown();
		MainActivity main = start();
		ShadowActivity shadow = shadowOf(main);
		// The two arrays run in parallel: button i must open tool i.
		int[] buttons = { R.id.btn_video_cutter, R.id.btn_grab_photo, R.id.btn_mute_video,
				R.id.btn_replace_audio, R.id.btn_video_rotation, R.id.btn_video_to_mp3,
				R.id.btn_slow_fast, R.id.btn_video_crop, R.id.btn_scale_video };
		Class<?>[] tools = { VideoCutterActivity.class, GrabPhotoActivity.class, MuteActivity.class,
				ReplaceAudioActivity.class, RotateVideoActivity.class, VideoToMp3Activity.class,
				SlowFastVideoActivity.class, CropVideoActivity.class, ScaleVideoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent chooser = shadow.getNextStartedActivity();
			// The button starts a chooser that wraps a pick from the external video store.
			Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
			File picked = new File("/sdcard/clip" + i + ".mp4");
			// Answering with a picked file must start the matching tool, with the file's path in
			// the filepath extra.
			shadow.receiveResult(chooser, Activity.RESULT_OK,
					new Intent().setData(TestSupport.pickable(picked)));
			Intent tool = shadow.getNextStartedActivity();
			assertEquals(tools[i].getName(), tool.getComponent().getClassName());
			assertEquals(picked.getPath(), tool.getStringExtra("filepath"));
		}
		// A pick that has no file path behind it opens no tool.
		main.findViewById(R.id.btn_mute_video).performClick();
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(TestSupport.pickable(null)));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void rateDialogShowsOnOpensZeroTwoFiveTenUntilAnswered() throws Exception {
		TestSupport.networkDown();
		Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
		// One entry per start from a fresh counter: a dialog shows on the first, third and sixth
		// opens, at counts 0, 2 and 5.
		boolean[] expected = { true, false, true, false, false, true };
		for (boolean shows : expected) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			start();
			// A new latest dialog means that this start showed one.
			assertEquals(shows, ShadowAlertDialog.getLatestAlertDialog() != before);
		}
		settings.setAppOpenCounter(10);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets work posted by the click run before Settings is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.getNoThanks());
		// Once the dialog is answered, the open at 15 shows no dialog and the counter stays at 15.
		settings.setAppOpenCounter(15);
		start();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(15, settings.getAppOpenCounter());

		// With the answer cleared, an open at 20 shows the dialog again. Rate stores the answer
		// too, and it opens the market page.
		settings.setNoThanks(false);
		settings.setAppOpenCounter(20);
		MainActivity main = start();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.getNoThanks());
		assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsMenuSharesInvitesAndRates() throws Exception {
		TestSupport.networkDown();
		MainActivity main = start();
		main.findViewById(R.id.btn_setting).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();
		// Share and invite each start a chooser around a send of the store link.
		for (int item : new int[] { R.id.shareApp, R.id.inviteFrd }) {
			menu.onMenuItemClick(popup.getMenu().findItem(item));
			Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
		}
		menu.onMenuItemClick(popup.getMenu().findItem(R.id.rate));
		assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backOpensExitScreenWhoseOkEndsTheApp() throws Exception {
		TestSupport.networkDown();
		// A saved list with a bundled ad lets the screen show an ad offline.
		Settings.getInstance(RuntimeEnvironment.getApplication()).setAdJson("{\"ads\":[{\"ad_img\":"
				+ "\"ad_bundled.png\",\"ad_package\":\"com.example.saved\",\"is_resource\":\"1\"}]}");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Back starts the exit screen, and the main screen waits for its result.
		main.onBackPressed();
		Intent toExit = shadowOf(main).getNextStartedActivity();
		ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, toExit).setup().get();
		exit.findViewById(R.id.ad_okay_btn).performClick();
		// OK alone does not end the main screen; only its result, once delivered back, does.
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(toExit, shadowOf(exit).getResultCode(),
				shadowOf(exit).getResultIntent());
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, neither the wave nor the ad rotation has a pending runnable.
		assertFalse("the wave stops", main.handler.hasCallbacks(main.runnable));
		assertFalse("the ads stop", main.adsHandler.hasCallbacks(main.runnableads));
	}

	@Test
	public void onlineTheAdListIsFetchedShownSavedAndOpensTheStore() throws Exception {
		MainActivity main = start();
		ImageView ad = (ImageView) main.findViewById(R.id.img_ad);
		await("the ad", () -> ad.getDrawable() != null);
		// The fetched list has two ads and is saved to Settings; the app list arrives separately.
		assertEquals(2, MainActivity.list_ad.size());
		assertTrue(Settings.getInstance(main).getAdJson().contains("ad_bundled.png"));
		await("the app list", () -> MainActivity.list_app.size() == 2);
		// The ad rotates every two minutes at random: both the bundled and the fetched one show.
		boolean[] shown = new boolean[2];
		// Runs up to 40 rotations of 120 seconds each until both ads have shown. The image is
		// cleared first each time, so each rotation must set it anew.
		for (int i = 0; i < 40 && !(shown[0] && shown[1]); i++) {
			ad.setImageDrawable(null);
			shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
			assertNotNull(ad.getDrawable());
			shown[main.ads_index] = true;
		}
		assertTrue(shown[0] && shown[1]);
		ad.performClick();
		// A click opens the store page of the ad shown at that moment.
		String clicked = MainActivity.list_ad.get(main.ads_index).getAdPackage();
		assertEquals("https://play.google.com/store/apps/details?id=" + clicked,
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void offlineTheSavedListIsShownAndWithoutOneNoAd() throws Exception {
		TestSupport.networkDown();
		MainActivity main = start();
		// So does an empty or unreadable answer from the ad server while nothing is saved.
		main.onTaskComplete("", MainActivity.AD_LIST);
		main.onTaskComplete("<html>", MainActivity.AD_LIST);
		assertNull(((ImageView) main.findViewById(R.id.img_ad)).getDrawable());
		assertTrue(MainActivity.list_ad.isEmpty());

		Settings.getInstance(main).setAdJson("{\"ads\":[{\"ad_img\":\"ad_bundled.png\","
				+ "\"ad_package\":\"com.example.saved\",\"is_resource\":\"1\"}]}");
		// A fresh start offline reads the saved list, so the bundled ad shows. With no fetch, the
		// app list stays empty.
		main = start();
		assertNotNull(((ImageView) main.findViewById(R.id.img_ad)).getDrawable());
		assertEquals("com.example.saved", MainActivity.list_ad.get(0).getAdPackage());
		assertTrue(MainActivity.list_app.isEmpty());
	}

	@Test
	public void exitScreenListsTheOtherAppsAndOpensTheirStorePages() throws Exception {
		MainActivity main = start();
		await("the app list", () -> MainActivity.list_app.size() == 2);
		main.onBackPressed();
		ExitActivity exit = Robolectric.buildActivity(ExitActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		android.widget.ListView list = (android.widget.ListView) exit.findViewById(R.id.ad_list);
		// The empty-list text is hidden when the app list has entries. Row 1 shows the second
		// app's name and description, and a rating star.
		assertEquals(View.GONE, exit.findViewById(R.id.ad_txt_empty_list).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Music Player", ((android.widget.TextView) row.findViewById(R.id.ad_app_name)).getText());
		assertEquals("Play the songs on your phone.",
				((android.widget.TextView) row.findViewById(R.id.ad_app_desc)).getText());
		assertNotNull(((ImageView) row.findViewById(R.id.ad_app_rate)).getDrawable());
		ImageView icon = (ImageView) row.findViewById(R.id.ad_app_icon);
		// The icon loads asynchronously, so the test waits for it.
		await("the icon", () -> icon.getDrawable() != null);
		// Install opens the store page for that app's package.
		row.findViewById(R.id.ad_app_install).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.house.musicplayer",
				shadowOf(exit).getNextStartedActivity().getDataString());

		exit.findViewById(R.id.ad_back_btn).performClick();
		// Back finishes the exit screen.
		assertTrue(exit.isFinishing());
		assertNotSame(3, shadowOf(exit).getResultCode());

		MainActivity.list_app.clear();
		// Launched with an empty app list, the screen shows its empty-list text.
		exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
		assertEquals(View.VISIBLE, exit.findViewById(R.id.ad_txt_empty_list).getVisibility());
	}
}
