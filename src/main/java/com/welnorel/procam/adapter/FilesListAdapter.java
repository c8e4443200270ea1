/*
 * Shows camera files as list rows with name, size and time, plus either a download button or a
 * multi-select toggle, depending on Constants.isMultiSelect. Rows are revealed in pages: Num
 * starts at ten, addCount raises it by ten, and getCount clamps it to the list size. Selection
 * flags sit in mImage_bs by item index; changeState flips one and rebinds, getDeleteList collects
 * flagged items, and removeChoose clears them. A download marks the item as in progress and hands
 * the camera URL and local directory to UpdateApkThread. Its callback clears the mark, rebinds the
 * rows and asks the media scanner to index the saved file.
 */
package com.welnorel.procam.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.procam.R;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.UpdateApkThread;
import com.welnorel.procam.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilesListAdapter extends BaseAdapter {
	private Context mContext = null;
	AmbaApiInterface api;
	ArrayList<FilesModels> checkfiles;
	private List<FilesModels> mItems = new ArrayList<FilesModels>();
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	private boolean multiChoose = true;	  
	View curView ;
	int Num = 10;
	int i=1;
	private LayoutInflater mInflater = null;
	public static final int DOWNLOAD_OK = 2008;
	public FilesListAdapter(Context context) {
		api = AppContext.getApiVersion(context);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkfiles = new ArrayList<FilesModels>();
	}

	public void addItem(FilesModels it) {
		mItems.add(it);
	}
	/**
	 * Appends one false flag per item to the existing flags; getView expects a flag at every
	 * visible position.
	 */
	public void setListItems(List<FilesModels> lit) {
		mItems = lit;
		for(int i =0 ; i < lit.size() ; i++){
        	mImage_bs.add(false);
        }
	}
	
	@Override
	public int getCount() {
		// Clamps Num to the item count, and also resets it to the count when it is zero, so a list
		// that was empty and then gets 25 items shows all 25; with 25 items and Num at 10, ten
		// rows show.
		if(Num >= mItems.size() || Num==0){
			Num = mItems.size();
		}
		return mItems != null && mItems.size() != 0 ? Num : 0;
		
	}
	
	/**
	 * With 25 items, Num goes from 10 to 20, then 25, and stays at 25 on further calls.
	 */
	public int addCount(){
		Num +=10;
		if(Num > mItems.size()){
			Num = mItems.size();
		}
		notifyDataSetChanged();
		return Num;
	}
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private boolean enabledNow = true;
	/**
	 * Enables or disables every row at once; the list view reads this through areAllItemsEnabled
	 * and isEnabled.
	 */
	public void setEnabled(boolean enabled){
		enabledNow = enabled;
	}
    public boolean areAllItemsEnabled() {
        return enabledNow;
    }

    public boolean isEnabled(int pos) {
        return enabledNow;
    }
    
    /**
     * Drops every space, colon and hyphen, e.g. "12:30 - 45" becomes "123045".
     */
    public String formatTime(String s){
    	 return s.replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "");
    }
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FilesModels mIconifiedText = mItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.imagin, null);
			holder.file = (TextView) convertView.findViewById(R.id.file_name);
			holder.size = (TextView) convertView.findViewById(R.id.file_size);
			holder.time = (TextView) convertView.findViewById(R.id.file_time);
			holder.button = (ImageButton) convertView.findViewById(R.id.imageButton1);
			holder.multi_select = (ImageButton) convertView.findViewById(R.id.multi_select_list);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StringBuilder sb = new StringBuilder();
		// Every uppercase A is removed from the name, for both the shown text and the local path,
		// e.g. "CLIPA1.MP4" becomes "CLIP1.MP4"; whether that local file exists decides the button
		// state below.
		String mText = mIconifiedText.getmText().replace("A", "");
		sb.append(HDCamUtils.getFilePath()).append(File.separator).append(mText);
		String path = sb.toString();
		String mSize = mIconifiedText.getmSize();
		System.out.println("-------------------------------" + mSize);
		final File fpath = new File(path);
		// A new listener is set on each bind, so a recycled button downloads the item at its
		// current position.
		holder.button.setOnClickListener(new lvButtonListener(position));
		holder.file.setText(mIconifiedText.getmText().replace("A", ""));
		holder.size.setText(mSize);	
		holder.time.setText(mIconifiedText.getmTime());
		if(Constants.isMultiSelect){
			holder.button.setVisibility(View.GONE);
			holder.multi_select.setVisibility(View.VISIBLE);
		}else{
			holder.multi_select.setVisibility(View.GONE);
			holder.button.setVisibility(View.VISIBLE);
		}
		// already downloaded locally: disable the download button
		if(fpath.exists() ){
			holder.button.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_bnt_disenable));
			holder.button.setEnabled(false);
		}else{
			holder.button.setClickable(true);
			holder.button.setImageResource(R.drawable.down_bnt_enable);
			// A recycled button may come disabled from a downloaded file: it is enabled again, and
			// disabled only when selected.
			holder.button.setEnabled(true);
			if(holder.button.isSelected()){
				holder.button.setEnabled(false);
			}
		}
		// An item whose download is in progress gets the enabled image back even when a local file
		// exists; its enabled state stays as set above.
		if (mItems.get(position).isDownload()) {
			holder.button.setClickable(true);
			holder.button.setImageResource(R.drawable.down_bnt_enable);
		}
		// The toggle's background mirrors the flag, and a click flips it through changeState.
		if (mImage_bs.elementAt(position)) {
			holder.multi_select
					.setBackgroundResource(R.drawable.icon_choice);
		} else {
			holder.multi_select
					.setBackgroundResource(R.drawable.icon_choice_off);
		}
		holder.multi_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeState(position);
			}
		});
		return convertView;
	}
	
	 public void removeChoose() 
	{
	        for (int i = 0; i < mImage_bs.size(); i++) {
	            if (mImage_bs.get(i)) {
	                mImage_bs.setElementAt(false, i);
	            }
	        }
	   notifyDataSetChanged();    
	}
	public List<FilesModels> getDeleteList() {
	        List<FilesModels> deleteList = new ArrayList<FilesModels>();
	        for (int i = 0; i < mImage_bs.size(); i++) {
	            if (mImage_bs.get(i)) {
	                deleteList.add(mItems.get(i));
	            }
	        }
	        return deleteList;
	}
	
	/**
	 * Rebinds every visible row so the toggle background picks up the new flag.
	 */
	public void changeState(int position ) {
            if (multiChoose) {
                mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
            }
            notifyDataSetChanged();
    }
	
	static class ViewHolder {
		TextView file;
		TextView size;
		TextView time;
		ImageButton button;
		ImageButton multi_select ;
	}

	public void refreshView() {
		notifyDataSetChanged();
	}
	
	public interface onDownloadLisener{
		public void downLoadSuccess(int pos,FilesModels file);
	
	}

	/**
	 * Keeps the position the row had when bound; onClick reads the item at that index from mItems.
	 */
	class lvButtonListener implements View.OnClickListener {

		private int position;
		String pathget;

		lvButtonListener(int pos) {
			position = pos;
		}
		
		public boolean getIsdowload(int pos) {

			return false;

		}
		private void refreshDownloadButton(){
			ImageButton img = (ImageButton)curView.findViewById(R.id.imageButton1);
			img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_bnt_disenable));
		}
		@Override
		public void onClick(View v) {
		
			curView = v;
			final FilesModels file = mItems.get(position);
			// The in-progress flag is set before the download is handed off, so a second tap on
			// the same item shows a toast instead of starting another download.
			if(file.isDownload()){
				Toast.makeText(mContext, R.string.isDownLoad, Toast.LENGTH_SHORT).show();
			}else{
				file.setDownload(true);
	    		String text = file.getmText().replace("A", "");
	    		pathget = file.getmPath();
	    		Utils.getShared(mContext, "download_quality");
	    		// The source is the camera address joined with the item's path; the target is the
	    		// local file directory with the stripped name.
	    		new UpdateApkThread(Constants.CAMERA_ADDRESS+pathget, HDCamUtils.getFilePath()+"/", text,mContext,file,position,new onDownloadLisener() {
	    			public void downLoadSuccess(int pos, FilesModels file){
	    				// On completion the flag is cleared, rows are rebound so the now-existing
	    				// file disables its button, and the saved file, under the stripped name,
	    				// is scanned.
	    				file.setDownload(false);
	    				refreshView();
	    				scanFile(mContext, HDCamUtils.getFilePath()+"/"+text);
	    			}
	    		});

				i++;
			}
			
			
		}
		
	}
    /**
     * Broadcasts a media-scan request for one file so the platform media store can index it.
     */
    public void scanFile(Context context,String filePath) {
		Intent scanIntent = new Intent(
				"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(scanIntent);
	}
	
}
