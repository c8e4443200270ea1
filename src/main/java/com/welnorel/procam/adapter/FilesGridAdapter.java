/*
 * Binds a list of FilesModels to grid cells showing a thumbnail, a video marker with duration, and
 * a selection marker. Selection is held as booleans indexed like the file list. setDataChange
 * resets them to one false per file, changeState flips one and redraws its marker, and
 * getDeleteList gathers the flagged files in list order. removeChoose clears them all and asks the
 * media scanner to rescan the app's file directory. setDataChange has to run before cells with a
 * path are bound, since the constructor creates no flags.
 */
package com.welnorel.procam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorel.procam.R;
import com.welnorel.procam.helpers.ImageLoader;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilesGridAdapter extends BaseAdapter {
	List<FilesModels> files;
	AmbaApiInterface api;
	/**
	 * Selection flags run parallel to the file list by index; setDataChange clears them and adds
	 * one false per file.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	private boolean multiChoose = true;
	private Context mContext;
	private LayoutInflater mInflater;
	int mCount = 0;
	ArrayList<FilesModels> checkfiles;
	static class ViewHolder {
		ImageView image;
        ImageView select;
        ImageView imageView1;
        TextView time;
	}
	
	public FilesGridAdapter(Context ctx, List<FilesModels> files) {  
        this.files = files;  
        checkfiles = new ArrayList<FilesModels>();  
        mContext = ctx;  
        mInflater = LayoutInflater.from(mContext);
    }  
	  
    public int getCount() {  
        return files == null ? 0 : files.size();  
    }  
  
    public FilesModels getItem(int position) {  
        // Returns null for an empty list instead of indexing it; otherwise position must be within
        // the list.
        return files.size() > 0 ? files.get(position): null;  
    }  
  
    public long getItemId(int position) {  
        return position;  
    }  
  
    /**
     * With an empty list, path stays empty, so the cell is returned without its thumbnail or
     * marker being bound.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
        String videoTime = "";
        String path = "";
        if(files.size() > 0){  
            videoTime = files.get(position).getmTime();  
            path = files.get(position).getmPath();
        }  
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.files_grid_item, null);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.cam_image);
            holder.imageView1 = (ImageView) convertView
                    .findViewById(R.id.imageView1);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time_text);
            holder.select = (ImageView) convertView
                    .findViewById(R.id.cam_select);

            convertView.setTag(holder);// 将ViewHolder缓存起来
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(path.length() > 0){
        	Logi.e("tag", "路径："+"==path==" + path);
        	// Only these four spellings mark a video: "X.MP4" shows the overlay and time, while
        	// "X.Mp4" or "X.JPG" hide both, and INVISIBLE keeps the cell size unchanged.
        	if(path.contains(".MP4") || path.contains(".MOV") || path.contains(".mp4") || path.contains(".mov")){
        		holder.imageView1.setVisibility(View.VISIBLE);
        		holder.time.setText(videoTime); 
        		holder.time.setVisibility(View.VISIBLE); 
        	}else{
        		holder.imageView1.setVisibility(View.INVISIBLE);
            	holder.time.setVisibility(View.INVISIBLE);
        	}
        	ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(path, holder.image);
            // The flag at this position decides both the marker image and its tint.
            boolean flag = mImage_bs.elementAt(position);
            Logi.e("tag", "flag===="+flag);
            holder.select.setImageResource(flag ?
            		R.drawable.pictures_selected : R.drawable.picture_unselected);
            holder.select.setTag(position);
            // The tint is cleared for unselected cells because a recycled cell may still carry the
            // tint of a previously selected one.
            if (flag) {
                holder.select.setColorFilter(Color.parseColor("#77000000"));
            } else {
            	holder.select.setColorFilter(null);
            }
        }
        return convertView;
    }
	
	/**
	 * Flips the flag at pos, then redraws only the given marker view rather than the whole grid:
	 * false becomes true and the view shows pictures_selected, tinted.
	 */
	public void changeState(int pos , ImageView v) {
	            if (multiChoose) {
	            	mImage_bs.setElementAt(!mImage_bs.elementAt(pos), pos);
	            }
	            boolean flag = mImage_bs.elementAt(pos);
	            v.setImageResource(flag ? R.drawable.pictures_selected
						: R.drawable.picture_unselected);
	            v.setTag(pos);
	            if (flag) {
	            	v.setColorFilter(Color.parseColor("#77000000"));
	            } else {
	            	v.setColorFilter(null);
	            }
    }
	
	 /**
	  * Walks the flags, so it returns only files whose flag is true, in list order, and an empty
	  * list when no flags exist.
	  */
	 public List<FilesModels> getDeleteList() {
	        List<FilesModels> deleteList = new ArrayList<FilesModels>();
	        for (int i = 0; i < mImage_bs.size(); i++) {
	            if (mImage_bs.get(i)) {
			deleteList.add(files.get(i));
		}
	    }
	    return deleteList;
	}
	
	 /**
	  * Resets every flag and rebinds the grid, then broadcasts a media-scan request for the
	  * directory from HDCamUtils.getFilePath().
	  */
	 public void removeChoose() {
	        for (int i = 0; i < mImage_bs.size(); i++) {
	            if (mImage_bs.get(i)) {
			mImage_bs.setElementAt(false, i);
		}
	    }
	   notifyDataSetChanged();
	    Uri contentUri = Uri.fromFile(new File(
                HDCamUtils.getFilePath()));
	    Intent mediaScanIntent = new Intent( 
	            "android.intent.action.MEDIA_SCANNER_SCAN_FILE",contentUri);
	    mContext.sendBroadcast(mediaScanIntent);
	        
	   
	}
	
	 /**
	  * Rebuilds the flags to exactly one false per new file, so earlier selections never carry
	  * over.
	  */
	 public void setDataChange(List<FilesModels> files) {
	        this.files = files;
	        mImage_bs.clear();
	        for (int i = 0; i < files.size(); i++) {
	            mImage_bs.add(false);
	        }
	        notifyDataSetChanged();
	    }
	 
	 public List<FilesModels> getCheckList() {
	        return checkfiles;
	    }
	 
	 public List<FilesModels> getList() {
	        return files;
	    }
}
