/*
 * Hosts the Cocos2d-x game surface and lays one lazily built WebView over it, which Lua-facing
 * methods show, place, load, hide or destroy. onCreate hands the activity to the SDK helpers,
 * starts the error-report task, builds the hidden WebView, subscribes to connectivity changes and
 * adds a layout listener that resizes the WebView when the soft keyboard takes screen height.
 * openCamera and OpenGallaryForSmall store a temp path and crop size in fields that
 * onActivityResult reads back to save, compress or crop the image, then pass a file path to a Lua
 * callback on the GL thread. Network states and payment results also reach Lua through stored int
 * callback handles. Web page file uploads go through the nested chrome client, which sees every
 * activity result first.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solrano.common.utils.CFileUtil;
import com.solrano.common.utils.ImageUtil;
import com.solrano.game.cocos2dx.AudioHelper;
import com.solrano.game.cocos2dx.GameServerManager;
import com.solrano.game.cocos2dx.Lua_SDK;
import com.solrano.game.cocos2dx.MessageExceptionHandler;
import com.solrano.game.cocos2dx.alipay.AliPayActivity;
import com.solrano.sqlt.lexunframemessageback.bean.BaseJsonBean;
import com.solrano.sqlt.task.ErrormsgTask;
import com.solrano.sqlt.util.MyImageUtil;
import com.qq.gdt.action.GDTAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppActivity extends Cocos2dxActivity{

	/**
	 * Set by onCreateView; the WebView key listener forwards key events to this view.
	 */
	public Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView=null;
	/**
	 * Lua function handle for network-change notices; the receiver skips the call while it is 0.
	 */
	public int mNetWorkCallBack = 0;
	public void setNetWorkCallBack(int call)
	{
		this.mNetWorkCallBack = call;
	}
	/**
	 * Crop size requested by openCamera or OpenGallaryForSmall; cropImageUri clamps it to the
	 * image and squares it, overwriting these values.
	 */
	private int mCropWidth =0;
	private int mCropHeight =0;
	/**
	 * Kept in a field so onActivityResult can hand every result to the client that owns the
	 * pending upload callbacks; getWebView assigns it.
	 */
	private webChromeClient chromeClient;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Lua_SDK and AudioHelper get the activity before super.onCreate. One try block covers
		// every step, so an exception skips the remaining setup and is only printed.
		try {
		Lua_SDK.setContext(this);
		AudioHelper.setContext(this);
		AliPayActivity.getSDKVersion();
		super.onCreate(savedInstanceState);
		listenerError();
		// Builds the WebView hidden and attaches it to the content frame now, so later LoadWebView
		// calls only resize and show it.
		getWebView();
		IntentFilter mFilter=new IntentFilter(); 
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // Paired with unregisterReceiver in onDestroy.
	    registerReceiver(mReceiver, mFilter);
		// Runs after super.onCreate because initNavListener returns without adding anything when
		// the content frame has no child yet.
		initNavListener();
		// Replaces the default handler for uncaught exceptions on every thread of the process.
		Thread.setDefaultUncaughtExceptionHandler(MessageExceptionHandler.getInstance(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onResume() {
		super.onResume();
		// Reapplies immersive mode on every resume.
		setWindowFlag();
		// Logs a START_APP action on every resume, not only on first launch.
		GDTAction.logAction("START_APP");
	}
	public void setWindowFlag()
    {
    	
		// Posted to the UI thread because it is also reached from the keyboard layout listener and
		// may be called from other threads.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		       //获取当前窗体对象
		       Window window = getWindow();
		       View decorView = window.getDecorView();
		       //隐藏导航栏，沉浸式显示
		       int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		               | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		       // With IMMERSIVE_STICKY, bars revealed by a swipe hide again by themselves.
		       decorView.setSystemUiVisibility(uiOptions);
		    }
		});
    }
	//------------------------监听----------------------------------
	private void initNavListener() {
		final FrameLayout content = findViewById(android.R.id.content);

		if (content == null) {
			return;
		}

		final View contentChild = content.getChildAt(0);

		if (contentChild == null) {
			return;
		}

		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at 0, so the first layout pass always takes the resize branch.
			private int usableHeightPrevious;

			@Override
			public void onGlobalLayout() {

				Window window = getWindow();
				FrameLayout frame = findViewById(android.R.id.content);

				if (window == null || frame == null) {
					return;
				}

				View decorView = window.getDecorView();

				if (decorView == null) {
					return;
				}

				View mChildOfContent = frame.getChildAt(0);

				if (mChildOfContent == null) {
					return;
				}

				Rect r = new Rect();
				// r will be populated with the coordinates of your view that
				// area still visible.
				mChildOfContent.getWindowVisibleDisplayFrame(r);

				// Height of the part of the window still visible, excluding whatever the keyboard
				// covers.
				int usableHeightNow = r.bottom - r.top;

				if (usableHeightNow != usableHeightPrevious) {
					int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();

					int heightDifference = usableHeightSansKeyboard - usableHeightNow;
					
					// keyboard probably just became visible
					if (heightDifference > (usableHeightSansKeyboard / 4)) {
						if (mWebView != null) {
							// The cast holds because getWebView adds the WebView to a FrameLayout.
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
							lp.height = usableHeightSansKeyboard - heightDifference;
							mWebView.setLayoutParams(lp);
							mWebView.scrollTo(0, usableHeightNow);
						}
					} else {

						if (mWebView != null) {
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
							lp.height = usableHeightSansKeyboard;
							mWebView.setLayoutParams(lp);
						}

						setWindowFlag();
					}

					mChildOfContent.requestLayout();
					// Remembered so only a change in visible height triggers another resize.
					usableHeightPrevious = usableHeightNow;
				}
			}
		});
	}
	/**
	 * Creates the WebView once and returns the same instance until destroyWebView clears the
	 * field.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public WebView getWebView() {

		if (mWebView == null) {
			mWebView = new WebView(this);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.getSettings().setAllowContentAccess(true);

			mWebView.getSettings().setAllowFileAccess(true);

			mWebView.getSettings().setSavePassword(false);

			mWebView.getSettings().setJavaScriptEnabled(true);
			
			// Pages are laid out in one column with zoom disabled and fit to the view width.
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setSupportZoom(false);

			mWebView.getSettings().setLoadWithOverviewMode(true);// 自适应屏幕
			mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					System.out.print("back press................");
					// Keys pressed while the WebView has focus go to the GL view, down as down and
					// up as up, so the back key still reaches the game once. This relies on
					// onCreateView having set mCocos2dxGLSurfaceView.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						return mCocos2dxGLSurfaceView.onKeyUp(keyCode, event);
					}
					return mCocos2dxGLSurfaceView.onKeyDown(keyCode, event);
				}
			});
			// A new client is made with every new WebView, and it becomes the target of
			// onActivityResult.
			chromeClient = new webChromeClient();
			mWebView.setWebChromeClient(chromeClient);
			mWebView.setDownloadListener(new WebViewDownLoadListener());
			// Hidden until LoadWebView makes it visible.
			mWebView.setVisibility(View.GONE);
			mWebView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
			mWebView.setVerticalScrollBarEnabled(false); //垂直不显示小方块
			// Fully transparent background, so the game scene shows through transparent parts of a
			// page.
			mWebView.setBackgroundColor(0x00000000);
			
			FrameLayout frame = (FrameLayout) getContentView();
			// With no frame the WebView is still created and returned, but it is not attached to
			// any layout.
			if (frame != null) {
				frame.addView(mWebView);
			}
			
		}
		return mWebView;
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		mCocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create a stencil buffer
		mCocos2dxGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return mCocos2dxGLSurfaceView;
	}
	
	/**
	 * Both request codes go through the same branch in the chrome client's onActivityResult.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final int CHOOSE_REQUEST_CODE = 0x9001;
	
	class webChromeClient extends WebChromeClient {
		/**
		 * Asks the user before a page gets camera or microphone access. Allow grants every
		 * resource the page asked for, while deny or cancelling the dialog refuses the request.
		 */
		public void onPermissionRequest(final PermissionRequest pr) {
			new AlertDialog.Builder(AppActivity.this)
					.setMessage(pr.getOrigin() + " 请求使用摄像头或麦克风")
					.setPositiveButton("允许", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pr.grant(pr.getResources());
						}
					})
					.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pr.deny();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pr.deny();
						}
					})
					.show();
		}

		public void onProgressChanged(android.webkit.WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		};

		// The undocumented magic method override
		// Eclipse will swear at you if you try to put @Override here
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// The accept type is passed on, but the two-argument overload does not read it.
			openFileChooser(uploadMsg, "");
		}

		// The undocumented magic method override
		// Eclipse will swear at you if you try to put @Override here
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			// Only one legacy upload may be pending. A second request arriving while
			// uploadFile is set is ignored.
			if (uploadFile != null)
				return;
			// Kept until onActivityResult answers it, and it is cleared there so the next request
			// is accepted.
			uploadFile = uploadMsg;
			startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
		}

		// The undocumented magic method override
		// Eclipse will swear at you if you try to put @Override here
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// Returning true tells the WebView this client will answer filePathCallback. Any
			// earlier pending uploadFiles is overwritten.
			this.uploadFiles = filePathCallback;
			openFileChooseProcess();
			return true;
		}
		
		private ValueCallback<Uri> uploadFile;
		private ValueCallback<Uri[]> uploadFiles;
		
		private void openFileChooseProcess() {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			// Only images are offered here, while the legacy path accepts any type and also offers
			// camera, camcorder and sound recorder.
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "Choose"), CHOOSE_REQUEST_CODE);
		}
		
		/**
		 * A successful result feeds data.getData(), or null when data is missing, to whichever
		 * callback is pending and then clears it. A cancelled result answers both with null. Any
		 * other result code leaves them pending.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case CHOOSE_REQUEST_CODE:
				case FILECHOOSER_RESULTCODE:
					Uri u = null;
					if (uploadFile != null) {
						if (data != null && resultCode == RESULT_OK) {
							u = data.getData();
						}
						uploadFile.onReceiveValue(u);
						uploadFile = null;
					}
					if (uploadFiles != null) {
						if (data != null && resultCode == RESULT_OK) {
							u = data.getData();
						}
						// A single pick is wrapped in a one-element array, which holds null when
						// data was missing.
						uploadFiles.onReceiveValue(new Uri[] { u });
						uploadFiles = null;
					}
					break;
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (uploadFile != null) {
					uploadFile.onReceiveValue(null);
					uploadFile = null;
				}
				if (uploadFiles != null) {
					uploadFiles.onReceiveValue(null);
					uploadFiles = null;
				}
			}
		}
	}

	/**
	 * The capture intents are listed as initial entries in the chooser, and a GET_CONTENT for any
	 * MIME type is its main intent.
	 */
	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser with the default OPENABLE
		// actions including the camera, camcorder and sound
		// recorder where available.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}

	private String mCameraFilePath = "";

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		Uri cameraUri;
		if (Build.VERSION.SDK_INT >= 24) {
			cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
					new File(mCameraFilePath));
		} else {
			cameraUri = Uri.fromFile(new File(mCameraFilePath));
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}

	/**
	 * Builds a chooser titled "File Chooser" whose initial entries are the given intents. The
	 * caller adds EXTRA_INTENT.
	 */
	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		return chooser;
	}

	private class WebViewDownLoadListener implements DownloadListener {

		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			try {
				String mURL = url.trim();

				if (mURL.startsWith("download") || mURL.startsWith("DOWNLOAD")) {

					String mStart = "download";
					String mEnd = mURL.substring(mStart.length());
					mURL = "http" + mEnd;

				}

				if (mURL != null) {

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);

				}
			} catch (Exception ex) {

				ex.printStackTrace();

			}
		}

	}

    /**
     * The only WebView instance. getWebView, LoadWebView, loadUrl, reloadWebView, removeWebView,
     * destroyWebView and the keyboard listener all share it.
     */
    private WebView mWebView = null;
    
    /**
     * Hides any current page, then shows the WebView at left x, top y with size width×height.
     * isData 0 loads url as an address, and any other value loads url as an HTML string with an
     * empty base URL. Nothing happens when the content frame is null.
     */
    public void LoadWebView(final String url, final int x,final int y, final int width,final int height,final int isData) {

    	removeWebView();
				FrameLayout frame = (FrameLayout) getContentView();
				if (frame != null) {
					mWebView = getWebView();
					mWebView.setVisibility(View.VISIBLE);

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
					lp.height = height;
					lp.width = width;
					lp.gravity = Gravity.TOP | Gravity.LEFT;
	            	lp.setMargins(x, y, 0, 0);//设置间隔
					mWebView.setLayoutParams(lp);
					if (isData==0) {
						mWebView.loadUrl(url);
					} else {
						mWebView.loadDataWithBaseURL("", url, "text/html", "UTF-8",
								"");
					}
				}
    }
    
    /**
     * Ignored unless the WebView exists and is visible, so it only changes a page that LoadWebView
     * is showing.
     */
    public void loadUrl(final String url,final int isData) {
		if (url != null) {
			if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
				if (isData==0) {
					mWebView.loadUrl(url);
				} else {
					mWebView.loadDataWithBaseURL("", url, "text/html", "UTF-8",
							"");
				}
			}
		}
	}
    
    /**
     * Like loadUrl, this does nothing while the WebView is hidden or destroyed.
     */
    public void reloadWebView() {

			if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
				mWebView.reload();
			}
	}
    
    /**
     * Only hides the view, keeping the instance and its page, so LoadWebView can show it again.
     */
    public void removeWebView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
	}

    /**
     * Detaches and destroys the WebView and clears the field, so the next getWebView builds a new
     * one with a new chrome client. When the content frame is null, nothing is removed.
     */
    public void destroyWebView() {

		FrameLayout frame = (FrameLayout) getContentView();

		if (frame != null) {
			if (mWebView != null) {
				frame.removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}
		}

	}
    
	/**
	 * Sends Lua "3" for no active network, "0" when Wi-Fi is available and "1" when mobile data is
	 * available. Nothing is sent when a network is active but neither of these is available. Each
	 * call is posted to the GL thread, where Lua runs, and checks the handle at run time.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {           
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
				if(connectivityManager != null) {
					final NetworkInfo activeNetworkInfo =connectivityManager.getActiveNetworkInfo();
					if (activeNetworkInfo == null) { //无网络
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								if (mNetWorkCallBack != 0) {						
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mNetWorkCallBack, "3");
								}
							 }
						}); 
					} else {
						// Wi-Fi is tested before mobile, so "0" wins when both are available.
						NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (info != null && info.isAvailable()) { //WIFI
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
								   if (mNetWorkCallBack != 0) {						
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mNetWorkCallBack, "0");
								    }
								}
							}); 
						} else {
							NetworkInfo info2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							if (info2 != null && info2.isAvailable()) { //2，3，4G
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
									   if (mNetWorkCallBack != 0) {						
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mNetWorkCallBack, "1");
									    }
									}
								}); 
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Starts ErrormsgTask with a listener. When the task reports a result equal to 1, the file at
	 * the given path is deleted. A null result or any exception in the listener is ignored apart
	 * from printing.
	 */
	private void listenerError()
	{
		new ErrormsgTask(this).setContext(getApplicationContext()).setApp(this.getApplication())
				.setListener(new ErrormsgTask.OnPostErrorMessageOverListener() {
					@Override
					public void onOver(BaseJsonBean info, String filepath) {
			               try {
			                   if (info == null) {
			                       return;
			                   }
			                   if (info.result == 1) {
			                       File file = new File(filepath);
			                       if (file != null && file.exists()) {
			                           file.delete();
			                           Log.v("HXY","错误信息提交成功");
			                       }
			                   }
			               } catch (Exception exception) {
			                   exception.printStackTrace();
			               }
					}
				}).exec();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

        // Turns keep-screen-on off when the activity is destroyed.
        Lua_SDK.setKeepScreenOn(false);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Request codes for the camera, gallery and crop flows. Codes 2 and 10 are written inline in
	 * onActivityResult.
	 */
	private static final int CROP_BIG_PICTURE = 102;
	private static final int TAKE_PHOTO = 104;
	private static final int TAKE_BIG_PICTURE = 101;
	private static final int PICK_PICTURE = 103;
	private static final int PICK_PICTURE_BIG = 105;
	private String fileName;
	private Uri imageUri;
	/**
	 * Path of the image in progress, shared between the start methods and onActivityResult.
	 * checkImage or savebitmap may replace it.
	 */
	private String tmpSavePath = "";
	/**
	 * Directory on external storage where camera output and temp names go.
	 */
	private final String tempPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/.cache/Lexuntmpfile";
	private final String compressPath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/.cache/compressimg";
	/**
	 * Request codes are tested one after another rather than as a switch. The crop branch sits in
	 * the else of the PICK_PICTURE_BIG test, so it runs only when that test fails.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the chrome client first. It acts only on CHOOSE_REQUEST_CODE or
		// FILECHOOSER_RESULTCODE with RESULT_OK, or on any cancelled result. A pending page upload
		// callback is therefore answered even when another picker was cancelled.
		chromeClient.onActivityResult( requestCode, resultCode,  data);
		// Gallery pick for Lua_SDK: the picked image's file path is read from the MediaStore DATA
		// column and compressed into files/error.jpg, replacing the old copy, and that path goes
		// to openGallaryCallBack. Here a handle of 0 counts as set. Any exception, such as a
		// failed query, shows a toast instead.
		if (resultCode == RESULT_OK&& requestCode==2 ) {
            if (data == null) {
                Toast.makeText(this, "选择图片文件出错",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Uri photoUri = data.getData();
            if (photoUri == null ) {
                Toast.makeText(this, "选择图片文件出错",
                        Toast.LENGTH_LONG).show();
                return;
            }
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor=getContentResolver().query(photoUri, proj, null, null, null);
                int actual_image_column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                final String img_path = cursor.getString(actual_image_column_index);
            
                if (Lua_SDK.openGallaryCallBack >= 0) {
                    String localPath = getFilesDir().getAbsolutePath() +File.separator+"error.jpg";
                    File f = new File(localPath);
    				if (f.exists()) {
    					f.delete();
    				}
    				ImageUtil.compressImageFromFile(img_path, localPath);
    				
                    this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                        	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Lua_SDK.openGallaryCallBack, localPath);
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(this, "请从相册里选择图片！",
                        Toast.LENGTH_LONG).show();
                return;
            }finally{
            	if(cursor!=null)
            		cursor.close();
            }
            
        }
		int payResult = 10;
		// Payment result: a non-empty "pay_result" extra goes to mBankPayCallBack when that handle
		// is above 0.
		if (requestCode == payResult && resultCode == RESULT_OK) {
			Bundle b = data == null ? null : data.getExtras();
			if (b != null) {
				String result = b.getString("pay_result");
				if (!TextUtils.isEmpty(result) && GameServerManager.mBankPayCallBack > 0) {
					
					this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                        	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GameServerManager.mBankPayCallBack, result);
                        }
                    });
				}
			}
		}
		// When external storage is mounted, the camera wrote straight to tmpSavePath set in
		// openCamera, so nothing is saved. Otherwise the thumbnail bitmap in the "data" extra is
		// saved by savebitmap, whose path replaces tmpSavePath. The path goes to Lua only if the
		// file exists.
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {

			} else {
				Bitmap bmp;
				try {
					bmp = (Bitmap) data.getExtras().get("data");
					tmpSavePath = savebitmap(bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File outputImage = new File(tmpSavePath);
			if (outputImage.exists()) {
				this.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                    	if (GameServerManager.mPickPhotoCallBack > 0) {
        					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GameServerManager.mPickPhotoCallBack, tmpSavePath);
        				}
                    }
                });	
			}
		}
		// Same save step as TAKE_PHOTO, but the saved image is then sent to the crop activity
		// instead of straight to Lua.
		if (requestCode == TAKE_BIG_PICTURE && resultCode == RESULT_OK) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
			} else {
				Bitmap bmp;
				try {
					bmp = (Bitmap) data.getExtras().get("data");
					tmpSavePath = savebitmap(bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File outputImage = new File(tmpSavePath);
			if (outputImage.exists()) {
				if (Build.VERSION.SDK_INT >= 24) {
					imageUri = FileProvider.getUriForFile(this,
							getPackageName() + ".fileprovider", outputImage);
				} else {
					imageUri = Uri.fromFile(outputImage);
				}
				cropImageUri(imageUri, CROP_BIG_PICTURE, true);
			}
		}
		// checkImage swaps the placeholder tmpSavePath for the picked file's real path. If that
		// fails, the placeholder was never created, the exists test fails and no crop starts.
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK) {
			checkImage(data);
			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File outputImage = new File(tmpSavePath);
			if (outputImage.exists()) {
				if (Build.VERSION.SDK_INT >= 24) {
					imageUri = FileProvider.getUriForFile(this,
							getPackageName() + ".fileprovider", outputImage);
				} else {
					imageUri = Uri.fromFile(outputImage);
				}
				cropImageUri(imageUri, CROP_BIG_PICTURE, false);
			}
		}
		// The big-gallery path is compressed into compressPath under a random name and passed to
		// Lua without cropping.
		if (requestCode == PICK_PICTURE_BIG && resultCode == RESULT_OK) {
			checkImage(data);

			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File fi = new File(tmpSavePath);
			if (fi.exists()) {
				File compressDir = new File(compressPath);
				if (!compressDir.exists()) {
					compressDir.mkdirs();
				}

				// For example, compressPath/cp_img_<random>.jpg, so each pick gets its own file.
				final String newpath = compressDir + File.separator + "cp_img_"
						+ CFileUtil.getRandNum() + ".jpg";
				MyImageUtil.compressImageFromFile(tmpSavePath, newpath);
				File outputImage = new File(newpath);
				if (outputImage.exists()) {

					this.runOnGLThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if (GameServerManager.mPickPhotoCallBack > 0) {
	                    		// Logs the original pick, but Lua receives the compressed copy.
	                    		Log.d("PickPhoto", tmpSavePath);
	        					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GameServerManager.mPickPhotoCallBack, newpath);
	        				}
	                    }
	                });
				}
			}
		} else {
			// The crop intent sets return-data, so the cropped bitmap comes back in the "data"
			// extra. It is stored and its path sent to Lua, and return skips the failure toast.
			// Any missing step falls through to the toast.
			if (requestCode == CROP_BIG_PICTURE && resultCode == RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = null;
						try {
							photo = extras.getParcelable("data");
						} catch (Exception e) {
						
							e.printStackTrace();
						}

						final String croppath = storeCropBitmapToLocalCache(photo);
						if (!croppath.isEmpty()) {
							this.runOnGLThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	if (GameServerManager.mPickPhotoCallBack > 0) {
			                    		Log.d("PickPhoto", croppath);
			        					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GameServerManager.mPickPhotoCallBack, croppath);
			        				}
			                    }
			                });
							return;
						}

					}
				}
				Toast.makeText(this, "修改头像失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 90 to a fixed name, new_uri_img.jpg, deleting any
	 * earlier file first. Returns the absolute path, or "" for a null bitmap, an empty result or
	 * any failure; the caller treats "" as failure.
	 */
	private String storeCropBitmapToLocalCache(Bitmap photo) {
		if (photo == null) {
			return "";
		}

		File root = getFilesDir();

		// tempPath is used only when getFilesDir() yields null.
		if (root == null) {
			File f = new File(tempPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			root = f;
		}

		File ff = new File(root.getAbsolutePath() + File.separator
				+ "new_uri_img.jpg");

		if (ff.exists()) {
			ff.delete();
		}

		try {
			FileOutputStream ffo = new FileOutputStream(ff);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, ffo);

			ffo.flush();
			ffo.close();
			// Only a file that exists and is non-empty counts as written.
			if (ff.exists() && ff.length() > 0) {
				return ff.getAbsolutePath();
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return "";
	}
	
	/**
	 * Stores the crop size and a random file name under tempPath in tmpSavePath for the result
	 * handler. openFileOutput creates an empty file of the same name in the private files
	 * directory, not at tmpSavePath.
	 */
	public void openCamera(final int isBig, final int w, final int h) {

		mCropWidth = w;
		mCropHeight = h;
		File dir = new File(tempPath);
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (Exception e) {

			}
		}
		fileName = CFileUtil.getRandNum() + ".jpg";
		tmpSavePath = tempPath + "/" + fileName;
		File file = new File(tmpSavePath);
		try {
			FileOutputStream fout = AppActivity.this.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Intent intent;
			// With storage mounted, the camera is told to write to tmpSavePath through a URI.
			// Without it, no output is set and the camera returns a thumbnail that
			// onActivityResult saves with savebitmap.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (Build.VERSION.SDK_INT >= 24) {
					imageUri = FileProvider
							.getUriForFile(this, getPackageName()
									+ ".fileprovider", file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				} else {
					imageUri = Uri.fromFile(file);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}
			} else {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
			}

			// isBig 1 leads to TAKE_BIG_PICTURE, which crops afterwards; any other value leads to
			// TAKE_PHOTO, which passes the path straight to Lua.
			if (isBig == 1) {
				startActivityForResult(intent, TAKE_BIG_PICTURE);
			} else {
				startActivityForResult(intent, TAKE_PHOTO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// isBig=1 resize ; isBig=0 no resize

	public void OpenGallaryForSmall(final int isBig, final int w, final int h) {
		// isBig 1 leads to PICK_PICTURE_BIG, which compresses without cropping; any other value
		// leads to PICK_PICTURE, which crops. The tmpSavePath set here is only a placeholder until
		// checkImage replaces it.
		mCropWidth = w;
		mCropHeight = h;
		File dir = new File(tempPath);
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (Exception e) {

			}
		}

		fileName = CFileUtil.getRandNum() + ".jpg";
		tmpSavePath = tempPath + "/" + fileName;

		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if (isBig == 1) {
				startActivityForResult(intent, PICK_PICTURE_BIG);
			} else {
				startActivityForResult(intent, PICK_PICTURE);
			}
		} catch (Exception e) {
			// Reached when starting the pick throws, for example when no app handles ACTION_PICK.
			Toast.makeText(AppActivity.this, "找不到相应的图片选择程序！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 存储图像到内部存储并返回文件路径
	 * 
	 * @param bm
	 *            存储图像
	 * @return 文件路径
	 */
	private String savebitmap(Bitmap bm) {
		try {
			// Creates a uniquely named temp file with a random prefix in the private files
			// directory. PNG is lossless, so the quality of 100 has no effect.
			File file = File.createTempFile(CFileUtil.getRandNum(), ".jpg",
					this.getFilesDir());
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);

			try {
				fOut.flush();
				fOut.close();
				return file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (fOut != null)
						fOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Reads only the image bounds, without decoding pixels, then clamps the requested size to the
	 * image, uses 150 for any side still 0 or below, and makes the result square on the smaller
	 * side. Examples: 300×200 on a 1000×800 image gives 200×200; 500×500 on a 400×300 image gives
	 * 300×300; 0×0 gives 150×150.
	 */
	private void cropImageUri(Uri uri, int requestCode, boolean isUseInitUri) {
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tmpSavePath, opts);
			
			int initWidth = 0;
			if (opts != null && opts.outWidth > 0) {
              initWidth = opts.outWidth;
			}

			int initHeight = 0;
			if (opts != null && opts.outHeight > 0) {
				initHeight = opts.outHeight;
			}
			if(mCropWidth>initWidth&&initWidth>0)
			{
				mCropWidth=initWidth;
			}
			if(mCropHeight>initHeight&&initHeight>0)
			{
				mCropHeight=initHeight;
			}
			
			if (mCropWidth <= 0 ) {
				mCropWidth = 150;
			}
			if(mCropHeight <= 0 )
			{
				mCropHeight = 150;
			}
			

			if (mCropWidth > mCropHeight) {
				mCropWidth = mCropHeight;
			} else {
				mCropHeight = mCropWidth;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// Asks a crop activity for a 1:1 crop scaled to the computed size and returned as bitmap
		// data. The read and write grants let it open a FileProvider URI.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", mCropWidth);
		intent.putExtra("outputY", mCropHeight);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	private void checkImage(Intent data) {
		if (data != null) {

			Cursor cursor = null;
			try {
				Uri originalUri = data.getData();
				if (originalUri == null) {
					return;
				}
				String path = originalUri.toString();

				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(originalUri, proj, null,
						null, null);
				// On some Android, returns null, can not get the selected
				// picture filename
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
				}
				if (path != null && !TextUtils.isEmpty(path)) {
					
					tmpSavePath = path;
				}
			} catch (Exception e) {
				Log.e("checkImage", e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
}
