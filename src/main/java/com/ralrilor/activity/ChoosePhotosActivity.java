/*
 * Shows the folders under one device's local picture directory as a grid and lets the user open a
 * folder or delete folders. onCreate builds the directory path from the device chosen in the
 * intent. initData then loads the folders through ImageHelper, and initView hands that list to
 * ImageBucketAdapter and wires up taps and long presses. The isEditting flag decides whether a tap
 * opens a folder in ImageGridActivity or toggles its selection, and onEdit and onCompleted enter
 * and leave that mode. A confirmed delete removes the selected entries from the list and their
 * folders from disk, then returns to browsing mode.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.adapter.ImageBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.util.ImageHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChoosePhotosActivity extends SlideBackActivity {

	/**
	 * Extra key under which the tapped folder's image list is passed to ImageGridActivity.
	 */
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	List<ImageBucket> dataList;
	GridView gridView;
	ImageBucketAdapter adapter;// 自定义的适配器
	ImageHelper helper;
	TextView complete,edit;
	/**
	 * True while the selection checkboxes are shown; it decides what a grid tap, the back key and
	 * goback do.
	 */
	boolean isEditting = false;
	/**
	 * Index into Config.deviceList taken from the launching intent; it is static, so it holds the
	 * value from the most recently created instance.
	 */
	public static int position;
	/**
	 * Picture directory of the chosen device, ending in "/pic/" so a folder name can be appended
	 * directly; it is static and readable from other classes.
	 */
	public static String ImgPATH = "";
	LinearLayout hidden_buttom;
	/**
	 * Static so that the static cancelSelectedAll and showSelectedAll can switch these icons
	 * without a reference to the activity; they point at the views from the latest initView call.
	 */
	static ImageView all_nornal,all_selected;
	public TextView title;

	/**
	 * Back button handler: in selection mode it only leaves that mode, otherwise it closes the
	 * screen.
	 */
	public void goback(View v) {
		if(isEditting){//如果是编辑状态的话。
			onCompleted(null);//调用取消选择函数，所有按钮恢复原状

		}else{			
			isEditting =false;
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_image_bucket);

		helper = new ImageHelper();
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// getExtras is read without a null check, so the launching intent must carry an int extra
		// "position".
		position = bundle.getInt("position");
		// Example: with PATH_APP "<app>" and device ID "<id>", the path becomes "<app>/<id>/pic/".
		// It must be set before initData, which lists folders from it.
		ImgPATH = LoginActivity.PATH_APP+"/"+
				Config.deviceList.get(position).getID()+"/"+"pic/";
		
		// initData must run before initView because the adapter is constructed around dataList.
		initData();
		initView();
	}

	/**
	 * Enters selection mode only when there is at least one folder; an empty or null list leaves
	 * the screen unchanged.
	 */
	public void onEdit(View v) {
		if(dataList != null && dataList.size()!=0){
			
			isEditting = true;
			edit.setVisibility(View.GONE);
			complete.setVisibility(View.VISIBLE);
			
			// Moves the bottom bar from one bar height below its resting place up into position
			// over 400 ms.
			final TranslateAnimation ctrlAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			ctrlAnimation.setDuration(400);
			// Posted with zero delay so the bar becomes visible and starts animating on the next
			// pass of the view's message queue, not inside this call.
			hidden_buttom.postDelayed(new Runnable() {
				@Override
				public void run() {
					hidden_buttom.setVisibility(View.VISIBLE);
					hidden_buttom.startAnimation(ctrlAnimation);
				}
			}, 0);
			all_nornal.setVisibility(View.VISIBLE);
			all_selected.setVisibility(View.GONE);
			title.setText(getString(R.string.select_item));
			adapter.setIsShow(true);// 设每一个图片前面都可选择小标志的东西
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaves selection mode; it is reached from the complete button, goback, the back key and
	 * after a confirmed delete.
	 */
	public void onCompleted(View v) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// Reverse of the onEdit animation: slides the bar down from its place by its own height.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);

		title.setText(getString(R.string.choose_local_pic));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Marks every folder selected. The title count is the full list size, e.g. 5 folders show the
	 * "chose" text, 5, then the "item" text.
	 */
	public void allSelected(View v){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.chose)+" "+dataList.size()+" "+getString(R.string.item));
		
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Static toggles for the select-all icons, usable without a reference to this activity.
	 */
	public static void  cancelSelectedAll(){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}
	public static void showSelectedAll(){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}
	public void allDisselected(View v){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.please_select));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 删除选择中的图片
	 */
	public void delect(View v){
		// Shows the confirmation dialog as soon as one selected folder is found; if none is
		// selected, including when the list is empty, a toast asks the user to select one.
		for(int i=0; i<dataList.size(); i++){
			ImageBucket mImage = dataList.get(i);
			if(mImage.getIsSelected()){
				showDelDialog();
				return;
			}
		}
		Toast.makeText(this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
	}
	/**
	 * 设置删除的弹出框
	 */
	private void showDelDialog() {
		// show() comes before setContentView on the window because AlertDialog installs its own
		// layout when first shown, which would replace the custom one.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_delete);
		TextView text = ((TextView)mDialog.getWindow().findViewById(R.id.del_content));	
		// The count comes from the adapter's selection, e.g. 2 selected folders give the
		// "sure_delete" text, 2, then the "item" text.
		text.setText(getString(R.string.sure_delete)+" "+adapter.selectedSize()+" "+getString(R.string.item));
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 
				/**
				 * 当确认删除相册中需要删除的图片时。
				 */
				edit.setVisibility(View.VISIBLE);
				complete.setVisibility(View.GONE);
				hidden_buttom.setVisibility(View.GONE);
				// Removing through the iterator avoids a ConcurrentModificationException while
				// scanning dataList. Each removed entry's folder, ImgPATH + bucketName, is then
				// deleted recursively from disk.
				Iterator<ImageBucket> iter = dataList.iterator();
				while (iter.hasNext()) {
				   ImageBucket s = iter.next();
				   if(s.getIsSelected()){
					   iter.remove();
					   delete(new File(ImgPATH+s.bucketName));//删除选定的文件夹；
				   }
				}
				adapter.setIsShow(false);
				adapter.notifyDataSetChanged();
				mDialog.dismiss();
				// Resets isEditting, the buttons and the title after the list has changed.
				onCompleted(null);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the folders whenever the screen returns to the foreground, such as after
		// ImageGridActivity finishes.
		initData();
	}

	/**
	 * Empties the current list in place, then replaces the reference with a fresh result from
	 * ImageHelper. The adapter is notified only once it exists, so the first call, from onCreate,
	 * just loads data.
	 */
	private void initData() {
		if (dataList != null) {
			dataList.clear();
		}

		dataList = helper.getImageBuckets(ImgPATH);
		if (dataList != null) {
			Log.i("url", "length= " + dataList.size());
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		title = (TextView) findViewById(R.id.title);

		adapter = new ImageBucketAdapter(this, dataList);
		gridView.setAdapter(adapter);
		// A transparent selector removes the default highlight on pressed grid cells.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside selection mode a tap opens the folder, but only when it holds at least
				// one image; inside selection mode a tap flips that folder's selection.
				if(!isEditting){
					if (dataList.get(position).imageList.size() != 0) {
						/**
						 * 当单击了相册中的某个相册时；根据position传递各个列表
						 * 名称dataList.get（position）.imageList;表示将各个相
						 * 册传递到ImageGridActivity中；
						 */
						Intent intent = new Intent(ChoosePhotosActivity.this, ImageGridActivity.class);
						// The list is passed as Serializable, together with the folder's full path
						// and name; request code 100 identifies the result that comes back.
						intent.putExtra(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
						intent.putExtra("IMAGEPATH",ImgPATH+""+dataList.get(position).bucketName);
						intent.putExtra("bucketName", dataList.get(position).bucketName);
						ChoosePhotosActivity.this.startActivityForResult(intent,100);
					}
				}else{ 
					if(adapter.dataList.get(position).getIsSelected()){// 。如果已经选择过则消失，没有则选择；
						adapter.disSelectedOne(position);
					}else{
						adapter.selectedOne(position);
					}
				}
				
			}
		});
		// 长按进入编辑模式
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!isEditting){
					// onEdit first turns on the checkboxes, then the pressed folder is selected,
					// so one long press both enters the mode and picks that item.
					onEdit(view);
					adapter.selectedOne(position);
				}
				return true; // 返回true， 长按事件执行后不再执行点击事件
			}
		});
	}
	/**
	 * 删除选择的文件列表
	 */
	public static void delete(File file) {
        // Deletes depth first: a file goes at once, and a directory's children are deleted before
        // the directory itself, since a non-empty directory cannot be removed. A directory whose
        // listFiles returns null or nothing is deleted directly. A path that is neither a file nor
        // a directory, such as one that does not exist, is left alone.
        if (file.isFile()) {
            file.delete();
            return;
        }
         
        if(file.isDirectory()){
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
             
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // In selection mode the back key only leaves that mode and is consumed; otherwise default
		 // handling applies, which closes the activity.
		 if (isEditting && keyCode == KeyEvent.KEYCODE_BACK ) { // 如果是编辑状态
			 onCompleted(null); //取消选择，按钮恢复，编辑状态修改为false，GridView adapter刷新状态
	     return true; 
		 }
	     return super.onKeyDown(keyCode, event);
	 }

}
