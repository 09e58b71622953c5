/*
 * Square menu icon of type 14, sized to the menu icon size. Its getImageBitMap override caches by
 * URL instead of by type, so each distinct icon URL gets its own database entry through
 * getCachedMenuImage and insertOrUpdateMenuImage. The reuse rule matches Image's: same URL, and a
 * cached lastModified no older than this one.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.util.Date;

public class MenuImage extends Image{

	private static final long serialVersionUID = 1L;
	public static final int MENU_IMAGE_TYPE=14;
	public MenuImage(){
		super(MENU_IMAGE_TYPE);
		setImageHeight(ProjectUtil.getMenuIconSize());
		setImageWidth(ProjectUtil.getMenuIconSize());
	}
	@Override
	public Bitmap getImageBitMap(final boolean  downloadNow){
		// Unlike the base method there is no downloading flag and no synchronization; only an
		// existing bitmap, a null URL or downloadNow false skip the fetch.
		if(image==null && imageURL!=null && downloadNow){
			StringBuffer imageURL=new StringBuffer(this.imageURL);
			if(getImageHeight()>0){
				// Rounds the scaled size the same way as Image, e.g. an icon size of 32 with SCALE
				// 2 gives 64.
				int value = (int) ((getImageHeight() * ProjectUtil.SCALE) + 0.5f);
				imageURL.append("&height=").append(value);
			}
			
			if(getImageWidth()>0){
				int value = (int) ((getImageWidth() * ProjectUtil.SCALE) + 0.5f);
				imageURL.append("&width=").append(value);
			}
			DBhelper db=DBhelper.getDefaultInstance();
			db.open();
			try{
				// Keyed by the bare URL in the field, not the one with size parameters, so one
				// icon maps to one entry whatever its size.
				final Image cacheImg=db.getCachedMenuImage(this.imageURL);
				if(cacheImg!=null){
					
					
					Date cachedImageDate=cacheImg.getLastmodifiedDate();
					Date currentObjDate=getLastmodifiedDate();
					String cachedUrl=cacheImg.getImageURL();
					String imageUrl=getImageURL();
					// Same reuse rule as Image: the URL matches and the cached lastModified is not
					// older than this object's, and neither is missing.
					if(cachedUrl.equals(imageUrl) ){
						if( cachedImageDate!=null && currentObjDate!=null &&
								cachedImageDate.compareTo(currentObjDate)>=0 ){
						// Takes every field from the cached copy, including its type, and makes no
						// network call.
						image=cacheImg.image;
						this.imageURL=cacheImg.imageURL;
						this.lastModified=cacheImg.lastModified;
						this.type=cacheImg.type;
						this.xsiType=cacheImg.xsiType;
						}else{
							image = DataProvider.downloadBitmap(imageURL.toString());
							if(image!=null){
								db.insertOrUpdateMenuImage(this);
							}
						}
					}else{
						image = DataProvider.downloadBitmap(imageURL.toString());
						if(image!=null){
							db.insertOrUpdateMenuImage(this);
						}
					}
				}else{
					image = DataProvider.downloadBitmap(imageURL.toString());
					if(image!=null){
						db.insertOrUpdateMenuImage(this);
					}
				}
			}catch(Exception e){
				// Failures are logged and the method returns the current bitmap, which may still
				// be null.
				Log.i("Image", "Exception",e);
			}finally{
				db.close();
			}
			
		}
		return image;
	}
}
