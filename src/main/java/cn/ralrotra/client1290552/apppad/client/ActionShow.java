/*
 * Builds an input form from a server-supplied field list and submits what the user enters.
 * onCreate reads the ActionItem extra, builds the scroll and layout containers, and starts
 * loadRunnable on a new thread. That thread fetches the ApiFormShowList and, for each field, has
 * createView post a widget to the UI thread through handler, recording a ParamItem in itemList.
 * Each action button leads to submit, which walks itemList, checks each text value, URL-encodes
 * text and spinner values into an "&id=value" string, attaches at most one picture or file as a
 * FormFile, and passes it all to ActionHandle. Picker results arrive in onActivityResult, which
 * holds a result until the form has loaded and then dispatches it through ActivityResult.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.FormFile;
import cn.ralrotra.client1290552.api.Model.ActionItem;
import cn.ralrotra.client1290552.api.Model.ApiFormShow;
import cn.ralrotra.client1290552.api.Model.ApiFormShowList;
import cn.ralrotra.client1290552.api.Model.ApiSelectItem;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.ApiAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示Action 
 *
 */
public class ActionShow extends Activity {
	private LinearLayout linear, layout;// 外层Layout 和 内层Layout
	private int ZID;// zid
	private int ActionID;// ActionId
	private String SourceID;// SourceID
	private String ActionParam;// ActionParam
	private Context context;// 上下文
	/**
	 * Created while the Activity is constructed on the main thread, so its posts run on the UI
	 * thread in the order they were posted.
	 */
	private Handler handler = new Handler();
	private ScrollView scroll;
	private ApiFormShowList formShowList;
	/**
	 * Becomes true either at the end of loading or when a result is stored; whichever happens
	 * second replays the stored result.
	 */
	private boolean isResult = false;
	/**
	 * Filled in field order on the UI thread by getViews; submit reads it in that order.
	 */
	private ArrayList<ParamItem> itemList = new ArrayList<ParamItem>();// 参数列表

	/**
	 * Pairs a field description with its input view; view stays null for FILE fields, and list
	 * holds the spinner entries in adapter order.
	 */
	private class ParamItem {

		public View view;
		public ApiFormShow show;
		public int itemIndex;
		ArrayList<ApiSelectItem> list;

		ParamItem(ApiFormShow show, View view, int itemIndex) {
			this.show = show;
			this.view = view;
			this.itemIndex = itemIndex;
		}
	}

	private ActionItem ai;
	private Button btPicsel;
	private Button btCamera;
	private Button btCancelCamera;
	private ImageView imgView;
	private Button btSelect;
	private Button btCancel;
	/**
	 * requestCode, resultCode and data hold one picker result that arrived before the form
	 * finished loading.
	 */
	private int requestCode;
	private int resultCode;
	private Intent data;

	// 加载 InputStream 至Byte[]
	public static byte[] getBytesFromInputStream(InputStream is, int initialCapacity)
			throws IOException {
		// Reads the stream in 4096-byte chunks until it ends, then copies exactly the bytes read
		// into a new array; the stream is closed on success but not when read throws.
		int len;
		byte[] buf;
		byte[] bytes;

		buf = new byte[4096];
		// Capacity starts at initialCapacity bytes (both callers pass 3.5 * 1000000 = 3,500,000) and grows
		// when a longer stream fills it.
		ByteBuffer bb = ByteBuffer.allocate(initialCapacity);

		int totalLength = 0;
		while ((len = is.read(buf)) != (-1)) {
			// Example: capacity 3,500,000 with 1,000 bytes left and a 4,096-byte read gives a new
			// buffer of 7,004,096, with the old contents copied in after flip.
			if (bb.remaining() < len)
				bb = ByteBuffer.allocate(2 * bb.capacity() + len).put((ByteBuffer) bb.flip());
			bb.put(buf, 0, len);
			totalLength += len;
		}
		is.close();

		bytes = new byte[totalLength];

		// flip switches the buffer from writing to reading so get copies the totalLength bytes from
		// position 0.
		bb.flip();
		bb.get(bytes, 0, totalLength);

		return bytes;
	}

	/**
	 * Dispatches a result by request code: 1 camera, 2 album, 3 file list, ACTIVITY_RETURNCODE handed to
	 * ActionHandle. The millisecond name gives each saved picture its own private file.
	 */
	protected void ActivityResult(int requestCode, int resultCode, Intent data) {
		String tempPicName="ZHUI_T_IMAGE_"+String.valueOf(System.currentTimeMillis())+".png";
		switch (requestCode) {
		case 1:// TAKE_PICTURE 拍照上传
			Uri m_PicUri = null;
			// 重新定义图片地址
			try {
				// Same path that the camera button passes as EXTRA_OUTPUT.
				File file = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
				m_PicUri = Uri.fromFile(file);
				// 写入媒体数据库; when the insert fails (null), the file itself is read.
				String inserted = MediaStore.Images.Media.insertImage(
						getContentResolver(), file.getAbsolutePath(), null, null);
				if (inserted != null)
					m_PicUri = Uri.parse(inserted);
			} catch (FileNotFoundException e) {
				String errorStr = e.getMessage();
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, errorStr, duration);
				toast.show();
				e.printStackTrace();
			}

			// m_PicUri is set before insertImage, so after a FileNotFoundException it still points
			// at camera.jpg.
			if (m_PicUri != null) {
				btPicsel.setVisibility(View.GONE);
				btCamera.setVisibility(View.GONE);
				try {
					//接收img字节流
					byte[] img = getBytesFromInputStream(getContentResolver().openInputStream(Uri.parse(m_PicUri.toString())), (int) (3.5 * 1000000));

					//转换为bitmap
					BitmapFactory.Options aoptions = new BitmapFactory.Options();
					// 根据图片大小设置采样率
					if (img.length > 8 * 1024 * 1024)
						aoptions.inSampleSize = 3;
					else if (img.length >= 4 * 1024 * 1024)
						aoptions.inSampleSize = 2;
					else if (img.length < 4 * 1024 * 1024)
						aoptions.inSampleSize = 1;

					Bitmap bm = BitmapFactory.decodeByteArray(img, 0, img.length, aoptions);
					imgView.setImageBitmap(bm);

					// 将图片保存到本地私有文件
					FileOutputStream fos;
					// MODE_PRIVATE makes a private file; the picture is stored as JPEG at quality 90, and
					// submit re-reads this copy through mImageCaptureUri.
					fos = openFileOutput(tempPicName, Context.MODE_PRIVATE);
					bm.compress(CompressFormat.JPEG, 90, fos);
					fos.close();

					mImageCaptureUri = Uri.fromFile(getFileStreamPath(tempPicName));
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}

				// Outside the try, so the preview and cancel button are shown even when reading or
				// saving failed.
				btCancelCamera.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.VISIBLE);
			}
			break;
		case 2:// FROM_ALBUM:程序从本地相册拾取图片
			ContentResolver cr = getContentResolver(); //先得到解析器对象。
			byte[] img;
			try {
				// data.getData() is the content URI chosen in the picker.
				img = getBytesFromInputStream(cr.openInputStream(Uri.parse(data.getData().toString())), (int) (3.5 * 1000000));

				//显示图片时调用图片压缩
				BitmapFactory.Options aoptions = new BitmapFactory.Options();
				// 根据图片大小设置采样率
				if (img.length > 8 * 1024 * 1024)
					aoptions.inSampleSize = 3;
				else if (img.length >= 4 * 1024 * 1024)
					aoptions.inSampleSize = 2;
				else if (img.length < 4 * 1024 * 1024)
					aoptions.inSampleSize = 1;

				Bitmap bm = BitmapFactory.decodeByteArray(img, 0, img.length, aoptions);

				// Unlike the camera case, the buttons switch only after decoding succeeds.
				btPicsel.setVisibility(View.GONE);
				btCamera.setVisibility(View.GONE);
				imgView.setImageBitmap(bm);

				imgView.setVisibility(View.VISIBLE);
				btCancelCamera.setVisibility(View.VISIBLE);

				try {

					// 将图片保存到本地私有文件
					FileOutputStream fos;
					fos = openFileOutput(tempPicName, Context.MODE_PRIVATE);
					bm.compress(CompressFormat.JPEG, 90, fos);
					fos.close();

					mImageCaptureUri = Uri.fromFile(getFileStreamPath(tempPicName));
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {//显示图片失败，弹出窗口显示失败原因
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case 3:// 选择文件
			
			try {

			
				// FileList returns the chosen path in the intent's action string.
				String filename = data.getAction();
				File file = new File(filename);
				mFileUri = Uri.fromFile(file);
				btSelect.setVisibility(View.GONE);
				btCancel.setVisibility(View.VISIBLE);
				btCancel.setText("已选:" + file.getName() + ",点此取消");
			} catch (Exception e) {

				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				
			}
			break;

		case ActionHandle.ACTIVITY_RETURNCODE:
			// resultCode is always RESULT_OK here, since onActivityResult returns early otherwise.
			ActionHandle ah = new ActionHandle();
			ah.selectActionResultType(this, resultCode);// 选择返回结果进行处理
			break;
		}

	}

	/**
	 * The title is built on the loader thread, but getViews and both addView calls run in the
	 * posted Runnable, so fields appear in posting order.
	 */
	private void createView(final ApiFormShow show, final int itemIndex) {
		final TextView title = new TextView(context);
		title.setText(Html.fromHtml(show.Description));
		title.setGravity(Gravity.LEFT);
		handler.post(new Runnable() {
			public void run() {
				View view = getViews(show, itemIndex);
				layout.addView(title);
				layout.addView(view);
			}
		});

	}

	/**
	 * Maps show.Type to a widget: TEXTBOX, PASSWORD and TEXTAREA give EditText, FILE gives a file
	 * or image picker, SELECT and RADIO give a Spinner; any other type returns null. Each call
	 * adds exactly one ParamItem.
	 */
	private View getViews(ApiFormShow show, int itemIndex) {
		View view = null;
		ParamItem pi = null;
		if (show.Type.equals("TEXTBOX")) {
			final EditText et = new EditText(context);
			et.setHint(show.Hint);
			et.setMaxLines(1);
			et.setSingleLine(true);
			// DefaultValue must be non-null; an empty string means no default.
			if (!show.DefaultValue.equals(""))
				et.setText(Html.fromHtml(show.DefaultValue));

			view = et;

			if (show.InputType == 1) {

				Button btAddress = new Button(context);

				btAddress.setText("选择联系人");

				btAddress.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.setType("image/*");
						Intent chooser = Intent.createChooser(i, null);
						startActivityForResult(chooser, 2); // 返回到OnActivityResult函数

					}

				});
			}
		}

		else if (show.Type.equals("PASSWORD")) {
			final EditText et = new EditText(context);
			et.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			et.setHint(show.Hint);
			et.setMaxLines(1);
			et.setSingleLine(true);
			if (!show.DefaultValue.equals(""))
				et.setText(Html.fromHtml(show.DefaultValue));

			view = et;
		} else if (show.Type.equals("TEXTAREA")) {
			final EditText et = new EditText(context);
			et.setHint(show.Hint);
			et.setMinLines(3);

			if (!show.DefaultValue.equals(""))
				et.setText(Html.fromHtml(show.DefaultValue));
			view = et;
		} else if (show.Type.equals("FILE")) {
			pi = new ParamItem(show, null, itemIndex);
			// InputType 0 is a plain file and 1 an image; any other value leaves view null.
			if (show.InputType == 0)
				view = setFiles();
			else if (show.InputType == 1)
				view = setImageFile();
		}

		else if (show.Type.equals("SELECT") || show.Type.equals("RADIO")) {// 下拉列表
																			// 或
																			// 单选框
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			linearLayoutParams.gravity = Gravity.RIGHT;

			Spinner spinner = new Spinner(this);
			pi = new ParamItem(show, spinner, itemIndex);

			pi.list = new ArrayList<ApiSelectItem>();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_dropdown_item);
			// setAdapter resets the selection, so it comes before the default is selected.
			spinner.setAdapter(adapter);
			for (int i = 0; i < show.SItems.size(); i++) {
				ApiSelectItem item = show.SItems.get(i);
				if (show.DefaultValue.equals(item.SelectValue))
					spinner.setSelection(i);
				adapter.add(item.SelectText);
				// Kept at the same index as the adapter entry, so submit maps the selected
				// position to its SelectValue.
				pi.list.add(item);
			}
			spinner.setLayoutParams(linearLayoutParams);

			view = spinner;
		}
		if (pi == null) // 项目为空时 产生一个新的 用于识别
			pi = new ParamItem(show, view, itemIndex);
		itemList.add(pi);
		return view;
	}

	/**
	 * True when the BRAND/PRODUCT/DEVICE triple matches one of the listed strings exactly.
	 */
	private boolean hasImageCaptureBug() {

		// list of known devices that have the bug
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		return devices.contains(android.os.Build.BRAND + "/"
				+ android.os.Build.PRODUCT + "/" + android.os.Build.DEVICE);

	}

	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the loader thread; a null result closes the screen without building
			// anything.
			formShowList = new ApiAction().getActionShow(ZID, ActionID,
					SourceID, ActionParam, handler, ActionHandle.appPad, ai);
			if (formShowList == null) {
				ActionShow.this.finish();
				return;
			}

			// iIndex becomes each field's itemIndex, counting from 0.
			int iIndex = 0;
			for (ApiFormShow show : formShowList.ApiFormShows) {
				createView(show, iIndex);
				iIndex++;
			}
			// Queued after every field post, so the scroll view is attached once all fields have
			// been added.
			handler.post(new Runnable() {
				public void run() {
					linear.addView(scroll);
				}
			});

			final LinearLayout l = new LinearLayout(context);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setLayoutParams(new LayoutParams(linear.getWidth(),
					LayoutParams.WRAP_CONTENT));
			l.setPadding(0, 2, 0, 2);
			// This loop variable shadows the field ai, so each button captures its own ActionItem.
			for (final ActionItem ai : formShowList.ActionItems) {

				final Button btEnter = new Button(context);
				LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				btEnter.setLayoutParams(bl);
				btEnter.setBackgroundResource(R.drawable.drawlayoutbg);
				bl.gravity = Gravity.CENTER;
				btEnter.setText(Html.fromHtml(ai.ActionName));
				btEnter.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.post(new Runnable() {
							public void run() {
								// submit receives the ActionItem of the button that was pressed.
								ActionShow.this.submit(ai);
							}
						});
					}
				});
				handler.post(new Runnable() {
					public void run() {

						l.addView(btEnter);
						// The button row is added to layout only once, with the first button;
						// later buttons join the row that is already attached.
						if (l.getParent() == null)
							layout.addView(l);
					}
				});

			}
			// On the UI thread after the views' posts: a result stored meanwhile set isResult.
			handler.post(new Runnable() {
				public void run() {
					if (isResult)
						ActivityResult(requestCode, resultCode, data);
					isResult = true;
				}
			});

		}
	};
	private Uri mFileUri = null;
	private Uri mImageCaptureUri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results go to super and are otherwise dropped.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Example: a result that arrives before loading ends is stored and sets isResult, and
		// loadRunnable's final post then replays it; a result that arrives later finds isResult
		// already true and is handled at once.
		if (isResult)
			ActivityResult(requestCode, resultCode, data);
		else {
			this.requestCode = requestCode;

			this.resultCode = resultCode;
			this.data = data;
			isResult = true;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry an ActionItem extra; it supplies all four request
		// parameters.
		ai = (ActionItem) this.getIntent().getSerializableExtra("ActionItem");
		this.ZID = ai.ZID;
		this.ActionID = ai.ActionID;
		this.ActionParam = ai.ActionParam;
		this.SourceID = ai.SourceID;
		// The application context is used to create every view on this screen.
		context = getApplicationContext();
		setContentView(R.layout.actionshow);
		linear = (LinearLayout) findViewById(R.id.actionshow);

		scroll = new ScrollView(context);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams ll = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.setScrollContainer(true);
		layout.setLayoutParams(ll);
		layout.setBackgroundColor(0x03FC);
		scroll.addView(layout);
		// Loading runs off the UI thread; all view changes it makes go through handler.
		new Thread(loadRunnable).start();

	}

	/**
	 * 选择文件方法
	 * 
	 * @return
	 */
	private View setFiles() {
		// Each call replaces btSelect and btCancel, so with several FILE fields only the last
		// created pair reacts to results.
		LinearLayout fileLayout = new LinearLayout(context);
		btSelect = new Button(context);
		btCancel = new Button(context);

		btSelect.setText("选择文件");
		btCancel.setText("取消文件选择");
		btCancel.setVisibility(View.GONE);
		btSelect.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(v.getContext(), FileList.class);
				startActivityForResult(intent, 3);
			}
		});
		btCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Clearing mFileUri stops submit from attaching the chosen file.
				mFileUri = null;
				btSelect.setVisibility(View.VISIBLE);
				btCancel.setVisibility(View.GONE);
			}
		});
		fileLayout.addView(btSelect);
		fileLayout.addView(btCancel);
		return fileLayout;
	}

	/**
	 * 选择图片方法
	 * 
	 * @return
	 */
	private View setImageFile() {
		// btCamera, btPicsel, btCancelCamera and imgView are shared fields that ActivityResult
		// updates in cases 1 and 2.
		LinearLayout file = new LinearLayout(context);

		btCamera = new Button(context);
		btPicsel = new Button(context);
		btCancelCamera = new Button(context);
		imgView = new ImageView(context);
		btCamera.setText("拍照上传");
		btPicsel.setText("选择照片");
		btCancelCamera.setText("取消照片");
		btCancelCamera.setVisibility(View.GONE);
		imgView.setVisibility(View.GONE);

		btCancelCamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mImageCaptureUri = null;
				btCamera.setVisibility(View.VISIBLE);
				btPicsel.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.GONE);
				btCancelCamera.setVisibility(View.GONE);
			}
		});

		/** 拍照上传按钮 ***/
		btCamera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				/** 该语句启动拍照同时在 onActivityResult 调起 requestCode=1 **/
				Intent intent = new Intent();  
			    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);  
				Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg"));    // 拍摄的照片保存到sdcard里的camera.jpg

			    //保存路径
			    if (hasImageCaptureBug()) {
					
					intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
				}
			    else{
			    	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
			    }
	            // Request code 1 is handled by the camera case of ActivityResult.
	            startActivityForResult(intent, 1); 
				imgView.setVisibility(View.VISIBLE);		
			}
		});
		

		btPicsel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				/** 该语句启动选取照片同时在 onActivityResult 调起 requestCode=2 **/
				Intent intent = new Intent();
				String IMAGE_UNSPECIFIED = "image/*";
				intent.setType(IMAGE_UNSPECIFIED);

				intent.setAction(Intent.ACTION_GET_CONTENT);

				Intent chooser = Intent.createChooser(intent, null);

				// Request code 2 is handled by the album case of ActivityResult.
				startActivityForResult(chooser, 2); // 返回到OnActivityResult函数

				imgView.setVisibility(View.VISIBLE);
			}
		});

		LinearLayout fileLayout = new LinearLayout(context);

		fileLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		fileLayout.setOrientation(LinearLayout.HORIZONTAL);
		fileLayout.addView(btCamera);
		fileLayout.addView(btPicsel);
	
		fileLayout.setGravity(Gravity.RIGHT);

		// The preview is limited to 200 by 200 pixels.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				200,200);

		imgView.setLayoutParams(linearLayoutParams);
		imgView.setAdjustViewBounds(true);
		imgView.setMaxHeight(200);
		imgView.setMaxWidth(200);

		file.addView(imgView);
		file.addView(fileLayout);
		file.addView(btCancelCamera);

		return file;

	}

	private void submit(ActionItem ai) {
		// Form field name for the attachment, replaced by the ID of a FILE field when one is met.
		String sFileParam = "FileParam";

		FormFile ff = null;
		String Param = "";
		for (ParamItem pi : itemList) {
			if (pi.view instanceof EditText) {
				EditText et = (EditText) pi.view;
				// 判断参数内容是否有效。
				if ((pi.show.TextAllowEmpty == false && et.getText().toString().equals(""))) {
					AlertDialog.Builder dialog = null;
					dialog = new AlertDialog.Builder(ActionShow.this);
					dialog.setTitle("提示");
					dialog.setMessage("\"" + pi.show.Description + "\"不能为空");
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ActionShow.this.finish();
								}
							});
					dialog.show();
					return;
				} else if (pi.show.TextMaxLength != 0 && et.getText().length() > pi.show.TextMaxLength) {
					AlertDialog.Builder dialog = null;
					dialog = new AlertDialog.Builder(ActionShow.this);
					dialog.setTitle("提示");
					dialog.setMessage("\"" + pi.show.Description + "\"内容不能超过 "
							+ pi.show.TextMaxLength + " 字");
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ActionShow.this.finish();
								}
							});
					dialog.show();
					return;
				} else if (pi.show.TextReg.equals("") == false) {
					// matches requires the whole text to fit the pattern, not just part of it.
					Pattern pattern = Pattern.compile(pi.show.TextReg);
					Matcher m = pattern.matcher(et.getText());
					if (m.matches() == false) {
						AlertDialog.Builder dialog = null;
						dialog = new AlertDialog.Builder(ActionShow.this);
						dialog.setTitle("提示");
						dialog.setMessage("\"" + pi.show.Description + "\""
								+ pi.show.TextRegHint);
						dialog.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ActionShow.this.finish();
									}
								});
						dialog.show();
						return;
					}
				}

				try {
					// Example: ID "name" with text "a b" appends "&name=a+b", because URLEncoder
					// writes a space as "+".
					Param += ("&" + pi.show.ID + "=");
					Param += URLEncoder.encode(((EditText) pi.view).getText()
							.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (pi.view instanceof Spinner) {
				Param += ("&" + pi.show.ID + "=");
				// SelectValue is URL-encoded like the text values.
				Param += Uri.encode(pi.list.get(((Spinner) pi.view)
						.getSelectedItemPosition()).SelectValue);

			} // 其它项目
			else if (!(pi.view instanceof RadioButton) && pi.view == null) {
				sFileParam = pi.show.ID;
			}
			// 存在图片的情况。
			if (mImageCaptureUri != null) {
				try {

					// Decodes the private copy saved by ActivityResult and encodes it again as
					// JPEG at quality 70.
					Bitmap bm = BitmapFactory.decodeFile(mImageCaptureUri.getPath());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(
							Bitmap.CompressFormat.JPEG, 70, baos);
					byte[] bytes = baos.toByteArray();
					baos.close();

					ff = new FormFile("zhuiclientimage.jpg", bytes,
							sFileParam, "image/jpeg");

				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs after the image block, so when both are set the file replaces the image in ff.
			if (mFileUri != null) {

				try {
					File file = new File(mFileUri.getPath());
					FileInputStream fis = new FileInputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte buf[] = new byte[1024];

					for (int n; (n = fis.read(buf)) > 0;) {
						baos.write(buf, 0, n);

					}
					fis.close();
					byte[] bytes = baos.toByteArray();

					ff = new FormFile(file.getName(), bytes, sFileParam,
							"application/octet-stream");
				} catch (Exception e) {

					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}

		} // end of itemList for
		// Param is empty or starts with "&", and at most one FormFile is sent.
		ActionHandle ah = new ActionHandle(this, ai);
		ah.GetOpenIntent(this, handler, ai,
				Param, ff == null ? null : new FormFile[] { ff });
	}
}
