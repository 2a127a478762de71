/*
 * Lists the folders under one device's local video directory in a grid, with a selection mode for
 * deleting whole folders. onCreate derives VIDEOPATH from the device picked by the intent's
 * "position" extra. initData asks VideoHelper for the folders, and initView gives that list to
 * VideoBucketAdapter and installs the tap and long-press handlers. While isEditting is false a tap
 * opens the folder in VideoGridActivity; while it is true a tap toggles the folder's selection,
 * and onEdit and onCompleted switch between the two states. A confirmed delete drops the selected
 * entries from the list, removes their folders from disk and ends selection mode.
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
import com.ralrilor.adapter.VideoBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.util.VideoHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChooseVideoActivity extends SlideBackActivity {
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	List<VideoBucket> videoBucketList;
	GridView gridView;
	VideoBucketAdapter adapter;
	VideoHelper helper;
	TextView complete,edit;
	/**
	 * Selection-mode flag read by the tap handler, onKeyDown and goback.
	 */
	boolean isEditting = false;
	LinearLayout hidden_buttom;
	ImageView all_nornal,all_selected;
	TextView title;
	/**
	 * Video directory for the chosen device, ending in "/video/" so a folder name can be appended.
	 * It is public and static, so the last created instance's value is visible to other classes.
	 */
	public static String VIDEOPATH = "";
	/**
	 * Device index from the launching intent, kept static.
	 */
	public static int position;
	
	/**
	 * In selection mode the back button only ends that mode; otherwise it closes the screen.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Consumes the back key while selecting, so it cancels the selection instead of leaving
		 // the activity.
		 if (isEditting && keyCode == KeyEvent.KEYCODE_BACK ) { // 如果是编辑状态
			 onCompleted(null); //取消选择，按钮恢复，编辑状态修改为false，GridView adapter刷新状态
	     return true; 
		 }
	     return super.onKeyDown(keyCode, event);
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_video_bucket);

		helper = new VideoHelper();
		Intent intent=getIntent();   
		Bundle bundle=intent.getExtras();
		// The intent must carry extras with an int "position"; getExtras is used without a null
		// check.
		position = bundle.getInt("position");
		// Example: PATH_APP "<app>" and device ID "<id>" give "<app>/<id>/video/"; initData below
		// depends on this path.
		VIDEOPATH = LoginActivity.PATH_APP+"/"+
				Config.deviceList.get(position).getID()+"/"+"video/";
		initData();
		// initView must follow initData because VideoBucketAdapter is created over
		// videoBucketList.
		initView();
	}

	public void onEdit(View v) {
		// Nothing happens unless at least one folder is listed.
		if(videoBucketList != null && videoBucketList.size()!=0){
		
			isEditting = true;
			edit.setVisibility(View.GONE);
			complete.setVisibility(View.VISIBLE);
			// Slides the bottom bar up from one bar height below into place over 400 ms.
			final TranslateAnimation ctrlAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			ctrlAnimation.setDuration(400);
			// The zero-delay post runs the show-and-animate step on the next pass of the view's
			// message queue.
			hidden_buttom.postDelayed(new Runnable() {
				@Override
				public void run() {
					hidden_buttom.setVisibility(View.VISIBLE);
					hidden_buttom.startAnimation(ctrlAnimation);
				}
			}, 0);
			all_nornal.setVisibility(View.VISIBLE);
			all_selected.setVisibility(View.GONE);
			title.setText(getString(R.string.video_select_item));
			adapter.setIsShow(true);// 设每一个图片前面都可选择小标志的东西
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaves selection mode from the complete button, goback, the back key and after a confirmed
	 * delete; the bar slides back down by its own height.
	 */
	public void onCompleted(View v) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		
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

		title.setText(getString(R.string.choose_local_video));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}
	public void allSelected(View v){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// The title count is the size of the whole list, e.g. 4 folders give the "chose" text, 4,
		// then the "item" text.
		title.setText(getString(R.string.chose)+" "+videoBucketList.size()+" "+getString(R.string.item));
		
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}
	/**
	 * These switch only the select-all icons and leave the selection and the title to the caller.
	 */
	public void  cancelSelectedAll(){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}
	public void showSelectedAll(){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}
	/**
	 * Compares the text form of size with "0": "0" restores the selection prompt, and any other
	 * value such as "3" shows the "chose" text, 3, then the "item" text. Because the parameter is
	 * a String, this overloads Activity's setTitle methods rather than overriding them.
	 */
	public void setTitle(String size){
		if((size+"").equals(0+"")){
			title.setText(getString(R.string.video_select_item));
		}else{
			title.setText(getString(R.string.chose)+" "+size+" "+getString(R.string.item));
		}
	}
	public void allDisselected(View v){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.video_select_item));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 删除选择的视频；
	 */
	public void delect(View v){
		// Opens the confirmation at the first selected folder; with no selection, or no folders,
		// only a toast is shown.
		for(int i=0; i<videoBucketList.size(); i++){
			VideoBucket mVideo = videoBucketList.get(i);
			if(mVideo.getIsSelected()){
				showDelDialog();
				return;
			}
		}
		Toast.makeText(this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
	}
	
	private void showDelDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, because AlertDialog sets up
		// its default layout when first shown.
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_delete);

		TextView text = ((TextView)mDialog.getWindow().findViewById(R.id.del_content));	
		// The count comes from the adapter, e.g. 2 selected folders give the "sure_delete" text
		// directly followed by 2, then the "verify_item" text.
		text.setText(getString(R.string.sure_delete)+adapter.selectedSize()+" "+getString(R.string.verify_item));
		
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
				 * 如果确认要删除选中的视频。
				 */
				edit.setVisibility(View.VISIBLE);
				complete.setVisibility(View.GONE);
				hidden_buttom.setVisibility(View.GONE);
				// Removes matches through the iterator to avoid a ConcurrentModificationException,
				// and deletes each folder, VIDEOPATH + bucketName, from disk.
				Iterator<VideoBucket> iter = videoBucketList.iterator();
				while (iter.hasNext()) {
				   VideoBucket s = iter.next();
				   if(s.getIsSelected()){
					   iter.remove();
					   delete(new File(VIDEOPATH+s.bucketName));//删除选定的文件夹；
				   }
				}
				adapter.setIsShow(false);
				adapter.notifyDataSetChanged();
				mDialog.dismiss();
				// Restores the flag, the buttons and the title for browsing.
				onCompleted(null);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the folder list each time the screen comes back, such as after
		// VideoGridActivity returns.
		initData();
	}

	/**
	 * Clears the old list in place, then takes a new list from VideoHelper. The adapter is
	 * notified only once it exists, so the first call, from onCreate, just loads data.
	 */
	private void initData() {
		if (videoBucketList != null) {
			videoBucketList.clear();
		}
		/**
		 * 将helper中视频文件夹的信息传递到本地list中；
		 */
		videoBucketList = helper.getVideoBuckets(VIDEOPATH);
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
		// In this layout the title text view has the bucketName id.
		title = (TextView) findViewById(R.id.bucketName);
        title.setText(getString(R.string.choose_local_video));
		
		adapter = new VideoBucketAdapter(this, videoBucketList);
		gridView.setAdapter(adapter);
		// A transparent selector hides the pressed-cell highlight.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside selection mode, only folders holding at least one video open
				// VideoGridActivity. The list goes as Serializable, along with the folder path and
				// its name, under request code 100.
				if(!isEditting){
					if (videoBucketList.get(position).videoList.size() != 0) {
						Intent intent = new Intent(ChooseVideoActivity.this, VideoGridActivity.class);
						intent.putExtra("video", (Serializable) videoBucketList.get(position).videoList);
						intent.putExtra("VIDEOPATH", VIDEOPATH+""+videoBucketList.get(position).bucketName);
						intent.putExtra("bucketName", videoBucketList.get(position).bucketName);
						ChooseVideoActivity.this.startActivityForResult(intent,100);
					}
				}else{ 
					// In selection mode a tap flips the tapped folder's selected state.
					if(adapter.videoBucketList.get(position).getIsSelected()){// 。如果已经选择过则消失，没有则选择；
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
					// Turns on the checkboxes first, then selects the long-pressed folder.
					onEdit(view);
					adapter.selectedOne(position);
				}
				return true; // 返回true， 长按事件执行后不再执行点击事件
			}
		});
		
	}
	/**
	 * Recursive delete: a file is removed at once, while a directory has all its children deleted
	 * first, since a non-empty directory cannot be removed, and then itself. An empty or
	 * unlistable directory is deleted directly, and paths that do not exist are skipped.
	 */
	public static void delete(File file) {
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
}
