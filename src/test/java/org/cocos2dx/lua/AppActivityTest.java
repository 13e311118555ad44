/*
 * Robolectric tests that drive AppActivity through its entry points and activity results, and
 * check what reaches Lua, the web view, started intents and toasts. Lua calls are read back from
 * the log lines of Cocos2dxLuaJavaBridge. Work posted to the main looper runs only when idle() is
 * called. Each test builds a new activity in start(). Requests for results are answered by taking
 * the next started-for-result intent and feeding a result back for it.
 */
package org.cocos2dx.lua;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrano.game.cocos2dx.GameServerManager;
import com.solrano.game.cocos2dx.Lua_SDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Kept so that a test can drive later lifecycle steps, as keepScreenOnIsReleasedOnDestroy does
	 * with pause, stop and destroy.
	 */
	private ActivityController<AppActivity> controller;
	private AppActivity a;

	@Before
	public void start() throws ReflectiveOperationException {
		// FileProvider caches its roots across tests, but each test has new storage folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static map, so it is reached by reflection; clearing it makes the
		// next FileProvider lookup read the roots again for this test's folders.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// As on a device, DCIM and the other public folders lie in external storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// setup runs create, start, postCreate, resume and visible, so everything wired in
		// onCreate, such as Lua_SDK.context, is in place before a test begins.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		a = controller.get();
	}

	/** What Lua received, as "handle value", from the bridge stand-in's log. */
	static List<String> lua() {
		List<String> got = new ArrayList<>();
		// ShadowLog keeps every log line since the test began, so the list holds all the Lua calls
		// in order; the releaseLuaFunction lines are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			if (item.msg.startsWith("callLuaFunctionWithString ")) {
				// Example: "callLuaFunctionWithString 7 3" becomes "7 3".
				got.add(item.msg.substring("callLuaFunctionWithString ".length()));
			}
		}
		return got;
	}

	static void idle() {
		// Runs everything queued on the main looper, including broadcasts and runOnUiThread posts
		// from other threads, which would otherwise wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the activity's latest startActivityForResult as the host's app would. */
	private Intent answer(int resultCode, Intent data) {
		// Takes the next started-for-result intent that hasn't been consumed yet; receiveResult
		// sends the result back under that intent's request code, and the intent is returned so a
		// test can check its extras.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(started.intent, resultCode, data);
		idle();
		return started.intent;
	}

	/** A gallery pick: a JPEG on external storage that a content uri's DATA column names. */
	static Intent pick(int w, int h) throws IOException {
		// start() made external storage the root for public folders, so the file sits in DCIM,
		// where a gallery photo would be.
		File image = new File(Environment.getExternalStorageDirectory(), "DCIM/pick.jpg");
		image.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A blank w x h bitmap saved as a JPEG; only its size matters to the tests.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = image.getAbsolutePath();
		// Registers Gallery for the authority test.gallery, so the content uri below resolves to
		// it.
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		return new Intent().setData(Uri.parse("content://test.gallery/images/1"));
	}

	/**
	 * Answers any query with a single row whose one value is path. The caller must ask for exactly
	 * one column, since MatrixCursor rejects a row whose length differs from the projection.
	 */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void startsAsTheLauncherActivity() {
		Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		assertSame(a, Lua_SDK.context);
		FrameLayout frame = a.getContentView();
		// The GL view from onCreateView is child 0, and the web view is layered above it as child
		// 1, hidden until a page is loaded.
		assertSame(a.mCocos2dxGLSurfaceView, frame.getChildAt(0));
		assertSame(a.getWebView(), frame.getChildAt(1));
		assertEquals(View.GONE, a.getWebView().getVisibility());
		int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// The mask checks only the four immersive bits, so other UI flags may be set as well.
		assertEquals(immersive, a.getWindow().getDecorView().getSystemUiVisibility() & immersive);
		// GDTAction logs the action name, so the first GDTAction line of the test must be
		// START_APP.
		assertEquals("START_APP", ShadowLog.getLogsForTag("GDTAction").get(0).msg);
	}

	@Test
	public void networkChangeReachesLua() {
		a.setNetWorkCallBack(7);
		ShadowConnectivityManager cm = shadowOf(a.getSystemService(ConnectivityManager.class));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo noWifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Each pair is the active network and the wifi entry, while mobile is always connected;
		// the expected codes are 3 for no active network, 0 for active wifi, and 1 for active
		// mobile with wifi down.
		NetworkInfo[][] states = { { null, wifi }, { wifi, wifi }, { mobile, noWifi } };
		for (NetworkInfo[] state : states) {
			cm.setActiveNetworkInfo(state[0]);
			cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, state[1]);
			cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			// The broadcast reaches the activity's receiver only when idle() runs the main looper.
			a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
		}
		// Every value carries handle 7 from setNetWorkCallBack; any other Lua call made since
		// setup would break this exact list.
		assertEquals(Arrays.asList("7 3", "7 0", "7 1"), lua());
	}

	@Test
	public void webViewIsShownLoadedAndRemoved() {
		// The last argument 0 loads the text as a URL; the call with 1 below loads it as HTML
		// data.
		a.LoadWebView("https://game.test/notice", 10, 20, 300, 200, 0);
		WebView web = a.getWebView();
		ShadowWebView shadow = shadowOf(web);
		assertEquals(View.VISIBLE, web.getVisibility());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
		// The margins take the position and the layout size takes width and height, in the order
		// they were passed.
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals("https://game.test/notice", shadow.getLastLoadedUrl());
		a.LoadWebView("<p>notice</p>", 0, 0, 100, 100, 1);
		assertEquals("<p>notice</p>", shadow.getLastLoadDataWithBaseURL().data);
		a.loadUrl("https://game.test/next", 0);
		assertEquals("https://game.test/next", shadow.getLastLoadedUrl());
		a.reloadWebView();
		assertEquals(1, shadow.getReloadInvocations());
		a.removeWebView();
		assertEquals(View.GONE, web.getVisibility());
		// loadUrl loads nothing while the web view is hidden, so the last loaded URL stays the
		// earlier one.
		a.loadUrl("https://game.test/hidden", 0);
		assertEquals("https://game.test/next", shadow.getLastLoadedUrl());
		// View keeps its key listener private inside mListenerInfo, so it is read by reflection.
		View.OnKeyListener keyListener = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		keyListener.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		keyListener.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		List<String> keys = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView")) {
			keys.add(item.msg);
		}
		// Back down and back up on the web view are handed to the GL view (keycode 4 is
		// KEYCODE_BACK), which logs each one.
		assertEquals(Arrays.asList("onKeyDown 4", "onKeyUp 4"), keys);
		a.destroyWebView();
		assertTrue(shadow.wasDestroyCalled());
		// destroyWebView takes the view out of the frame, leaving only the GL view, and getWebView
		// then returns a new instance.
		assertEquals(1, a.getContentView().getChildCount());
		assertNotSame(web, a.getWebView());
	}

	@Test
	public void pageUploadsAreAnsweredOnPickAndOnCancel() {
		WebView web = a.getWebView();
		WebChromeClient client = shadowOf(web).getWebChromeClient();
		List<Uri> got = new ArrayList<>();
		Uri picked = Uri.parse("content://test.gallery/images/1");
		// Each chooser call is answered by one activity result: a pick delivers its uri and a
		// cancel delivers null, through whichever callback that chooser was given.
		client.onShowFileChooser(web, value -> got.add(value[0]), null);
		answer(RESULT_OK, new Intent().setData(picked));
		client.onShowFileChooser(web, value -> got.add(value == null ? null : value[0]), null);
		answer(RESULT_CANCELED, null);
		((AppActivity.webChromeClient) client).openFileChooser(got::add);
		// The older openFileChooser path takes a single-uri callback and launches through an
		// ACTION_CHOOSER intent.
		assertEquals(Intent.ACTION_CHOOSER, answer(RESULT_OK, new Intent().setData(picked)).getAction());
		((AppActivity.webChromeClient) client).openFileChooser(got::add, "image/*", "camera");
		answer(RESULT_CANCELED, null);
		// The order follows the four calls: pick, cancel, pick, cancel.
		assertEquals(Arrays.asList(picked, null, picked, null), got);
	}

	/**
	 * Records the answer instead of granting anything; it always asks for video capture for the
	 * same origin.
	 */
	static class Request extends PermissionRequest {
		String answer;

		@Override public Uri getOrigin() { return Uri.parse("https://game.test"); }
		@Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
		@Override public void grant(String[] resources) { answer = "grant " + resources[0]; }
		@Override public void deny() { answer = "deny"; }
	}

	@Test
	public void permissionDialogAllowsDeniesAndDismisses() {
		WebChromeClient client = shadowOf(a.getWebView()).getWebChromeClient();
		List<String> answers = new ArrayList<>();
		// Button 0 stands for dismissing the dialog with cancel, which must count as a deny.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0 }) {
			Request request = new Request();
			client.onPermissionRequest(request);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (button == 0) {
				dialog.cancel();
			} else {
				// performClick runs the button's listener; idle() then delivers anything it
				// posted.
				dialog.getButton(button).performClick();
			}
			idle();
			answers.add(request.answer);
		}
		assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny"), answers);
	}

	@Test
	public void downloadIsOpenedOutsideAsHttp() {
		shadowOf(a.getWebView()).getDownloadListener().onDownloadStart("download://game.test/pack.apk", "", "", "", 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://game.test/pack.apk", view.getDataString());
	}

	@Test
	public void smallCameraPhotoGoesStraightToLua() {
		GameServerManager.mPickPhotoCallBack = 5;
		// Mode 0 sends the returned thumbnail to Lua with no crop step.
		a.openCamera(0, 100, 100);
		answer(RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		// substring(2) drops the handle 5 and its space, leaving the path of the saved file, which
		// must exist.
		String path = lua().get(0).substring(2);
		assertTrue(new File(path).exists());
	}

	@Test
	public void bigCameraPhotoIsCroppedSquareAndStored() {
		GameServerManager.mPickPhotoCallBack = 5;
		// Mode 1 adds a crop step. The crop asks for 120x120 although 300x200 was passed, and this
		// matches the gallery case (120x900 with 300x300 also gives 120x120): the square side is
		// the photo's shorter side, 120.
		a.openCamera(1, 300, 200);
		answer(RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		// The second answer is for the crop intent, and its 120x120 bitmap is what gets stored.
		Intent crop = answer(RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Arrays.asList(120, 120), Arrays.asList(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0)));
		File stored = new File(a.getFilesDir(), "new_uri_img.jpg");
		// Exactly one Lua call: handle 5 with the path of new_uri_img.jpg in the files folder.
		assertEquals(Arrays.asList("5 " + stored.getAbsolutePath()), lua());
		assertTrue(stored.length() > 0);
	}

	@Test
	public void smallGalleryPickIsCroppedToTheImageAndAnEmptyCropFails() throws IOException {
		a.OpenGallaryForSmall(0, 300, 300);
		// A 120x900 pick with a 300x300 request leads to a 120x120 crop.
		answer(RESULT_OK, pick(120, 900));
		// The crop answer carries no data, so nothing is stored and a failure toast is shown in
		// its place.
		Intent crop = answer(RESULT_OK, new Intent());
		assertEquals(Arrays.asList(120, 120), Arrays.asList(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0)));
		assertEquals("修改头像失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bigGalleryPickIsCompressedForLua() throws IOException {
		GameServerManager.mPickPhotoCallBack = 5;
		// Mode 1 skips the crop, and the pick is compressed at once.
		a.OpenGallaryForSmall(1, 0, 0);
		answer(RESULT_OK, pick(1600, 1200));
		String path = lua().get(0).substring(2);
		assertTrue(path, path.matches(".*/\\.cache/compressimg/cp_img_\\d+\\.jpg"));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// 1600x1200 halves once to 800x600, which matches the power-of-two sampling in ImageUtil.
		assertEquals(Arrays.asList(800, 600), Arrays.asList(opts.outWidth, opts.outHeight));
	}

	@Test
	public void errorReportPictureIsCompressedForLua() throws IOException {
		Lua_SDK.openGallaryCallBack = 8;
		// Request code 2 is the error-report picture; onActivityResult is called directly, so no
		// chooser has to be started first.
		shadowOf(a).callOnActivityResult(2, RESULT_OK, pick(100, 100));
		idle();
		File error = new File(a.getFilesDir(), "error.jpg");
		// The picture is written as error.jpg in the files folder, and its path goes to handle 8.
		assertEquals(Arrays.asList("8 " + error.getAbsolutePath()), lua());
		assertTrue(error.length() > 0);
	}

	@Test
	public void bankPaymentResultReachesLua() {
		GameServerManager.mBankPayCallBack = 9;
		// For request code 10, an intent without pay_result and a null intent both send nothing,
		// so only the third call reaches Lua.
		shadowOf(a).callOnActivityResult(10, RESULT_OK, new Intent());
		shadowOf(a).callOnActivityResult(10, RESULT_OK, null);
		shadowOf(a).callOnActivityResult(10, RESULT_OK, new Intent().putExtra("pay_result", "success"));
		idle();
		assertEquals(Arrays.asList("9 success"), lua());
	}

	@Test
	public void keepScreenOnIsReleasedOnDestroy() {
		// Lua_SDK.context is this activity from setup, and the test runs on the UI thread, so
		// runOnUiThread sets the flag at once, before the assertion.
		Lua_SDK.setKeepScreenOn(true);
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(flag, a.getWindow().getAttributes().flags & flag);
		// Destroying the activity must clear the flag, so the screen isn't held on after the game
		// closes.
		controller.pause().stop().destroy();
		assertEquals(0, a.getWindow().getAttributes().flags & flag);
	}
}
