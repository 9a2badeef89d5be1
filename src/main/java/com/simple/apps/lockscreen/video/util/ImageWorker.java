/*
 * Loads a bitmap off the main thread for an image the activity received, then hands it to a
 * listener. doInBackground picks a source by requestCode: the given MediaStoreItem for 0, a uri
 * from the result intent with the item as fallback for 1, 5 and 102, or a bitmap extra for 2. Any
 * other code yields no bitmap. Images decoded from a uri or path are scaled to the screen size,
 * and all results are rotated by the item's orientation. The path found along the way is kept in
 * filePath, and onPostExecute passes the bitmap and path to the listener on the UI thread.
 */
package com.simple.apps.lockscreen.video.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.simple.apps.lockscreen.video.R;
import com.simple.apps.lockscreen.video.cropper.util.CropUtils;
import com.simple.apps.lockscreen.video.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.video.util.media.MediaStoreUtil;

import java.io.File;
import java.io.FileInputStream;

public class ImageWorker extends AsyncTask<Void, Void, Bitmap>
{
	private Activity activity;
	private MediaStoreItem item;
	private int requestCode;
	private Intent data;
	private ProgressDialog _PrgDialog;
	private OnImageWorkerListener _OnImageWorkerListener;
	/**
	 * Written in doInBackground and read in onPostExecute; it is cleared to null whenever no
	 * bitmap results.
	 */
	private String filePath;

	public void setOnImageWorkerListener(OnImageWorkerListener _OnImageWorkerListener) {
		this._OnImageWorkerListener = _OnImageWorkerListener;
	}
	
	public OnImageWorkerListener getOnImageWorkerListener() {
		return this._OnImageWorkerListener;
	}
	
	/**
	 * The listener is called without a null check when the task finishes, so it must be non-null
	 * by then.
	 */
	public ImageWorker(Activity activity, MediaStoreItem item, int requestCode, Intent data, OnImageWorkerListener _OnImageWorkerListener)
	{
		this.activity = activity;
		this.item = item;
		this.requestCode = requestCode;
		this.data = data;
		this._OnImageWorkerListener = _OnImageWorkerListener;
	}
	
	@Override
	protected void onPreExecute() 
	{
		String _Title		= activity.getResources().getString(R.string.popup_title_noti);
		String _Message		= activity.getResources().getString(R.string.popup_msg_processing);
		
		super.onPreExecute();
	}
	
	@Override
	protected Bitmap doInBackground(Void... arg0) 
	{
		Bitmap bm = null;
		
		switch(requestCode)
		{
		// image taken from the media store item
		case 0:
			// A missing uri is rebuilt from the item's file path, and a missing path is resolved
			// from the uri.
			if (MediaStoreItem.isValid(item)) {
				Uri imageUri = item.getUri();
				filePath = item.getFilePath();
				if (imageUri == null) {
					imageUri = Uri.fromFile(new File(filePath));
				}
				
				if (imageUri != null) {
					
					if (filePath == null) {
						filePath = FileUtil.getImagePath(activity, imageUri);
					}
					
					try 
					{
						Point screen = DisplayUtil.getScreenSize(activity); 
						
						// A 0x0 answer from DisplayUtil falls back to the display metrics, so a
						// 1080x1920 display bounds the decode at 1080 by 1920.
						if (screen.equals(0, 0)){
							DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
							screen = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
						}
						
						bm = MediaStoreUtil.getBitmap(activity, imageUri, screen.x, screen.y);
						
						// Decoding by uri is tried first, and a null result retries by file path.
						if (bm == null) {
							bm = MediaStoreUtil.getBitmap(activity, filePath, screen.x, screen.y);
						}
						bm = ImageUtil.getRotatedBitmap(bm, MediaStoreUtil.getOrientation(activity, item));
						
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// When no path could be found, the path becomes the uri's own path and the
					// bitmap is decoded straight from the uri, replacing any earlier result.
					if (filePath == null) {
						filePath = imageUri.getPath();
						bm = CropUtils.decodeUriAsBitmap(activity, imageUri);
					}
				}
			}
			break;
		// image picked, delivered as a uri in the result intent
		case 1:
		case 5:
		case 102:
			// The intent's uri wins over the item's; a valid item supplies the path and only a
			// fallback uri.
			Uri imageUri = data.getData();
			
			if (MediaStoreItem.isValid(item)) {
				filePath = item.getFilePath();
				
				if (imageUri == null) {
					imageUri = item.getUri();
				}
				
				if (imageUri == null) {
					imageUri = Uri.fromFile(new File(filePath));
				}
			}
			
			if (imageUri != null) {
				
				if (filePath == null) {
					filePath = FileUtil.getImagePath(activity, imageUri);
				}
				
				try 
				{
					Point screen = DisplayUtil.getScreenSize(activity); 
					
					if (screen.equals(0, 0)){
						DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
						screen = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
					}
					
					// Paths starting with http in any letter case are downloaded at screen size,
					// .gif files go through GIFDecoder from a file stream, and all others use the
					// same uri-then-path decode as case 0.
					if (filePath.toLowerCase().startsWith("http")) {
						bm = ImageUtil.getBitmapFromURL(filePath, screen.x, screen.y);
					} else {
						if (filePath.toLowerCase().endsWith(".gif")) {
							GIFDecoder dec = new GIFDecoder(activity);
							
							bm = dec.getBitmap(new FileInputStream(filePath));
						} else {
							bm = MediaStoreUtil.getBitmap(activity, imageUri, screen.x, screen.y);
							
							if (bm == null) {
								bm = MediaStoreUtil.getBitmap(activity, filePath, screen.x, screen.y);
							}
						}
					}
					
					bm = ImageUtil.getRotatedBitmap(bm, MediaStoreUtil.getOrientation(activity, item));
					
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (filePath == null) {
					filePath = imageUri.getPath();
					bm = CropUtils.decodeUriAsBitmap(activity, imageUri);
				}
			}
			break;

		// camera result delivered as a bitmap extra
		case 2:
			if (MediaStoreItem.isValid(item)) {
				filePath = item.getFilePath();
			}
			
			Bundle extras = data.getExtras();
			
			if (extras != null) {
				try
				{
					// The bitmap is taken from the "data" extra as it is, without scaling to the
					// screen.
					bm = extras.getParcelable("data");
					bm = ImageUtil.getRotatedBitmap(bm, MediaStoreUtil.getOrientation(activity, item));
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		
		// A null bitmap also clears filePath, so the listener receives null for both arguments.
		if (bm == null) {
			filePath = null;
			return null;
		} else {
			return bm;
		}
	}
	
	@Override
	protected void onPostExecute(final Bitmap result) 
	{
		if (_PrgDialog != null) {
			_PrgDialog.dismiss();
		}
		
		_OnImageWorkerListener.OnProcessDone(result, filePath);
		
		super.onPostExecute(result);
	}
	
	public interface OnImageWorkerListener {
		public void OnProcessDone(Bitmap resultBitmap, String filePath);
	}
}
