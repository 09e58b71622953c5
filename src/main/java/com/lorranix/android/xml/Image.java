/*
 * Base for images described in XML: a URL, an optional lastModified stamp, an xsi type attribute,
 * an integer type and an optional target size. getImageBitMap fetches the bitmap lazily and adds
 * the scaled size to the request. CacheEnable subclasses first consult a database cache keyed by
 * type and store fresh downloads there, while other subclasses just download. PreDownloadable
 * subclasses start that fetch from setImageURL. The bitmap lives only in memory until
 * clearCacheBitmap drops it.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.util.Log;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Image implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final int BASE_IMAGE_TYPE=99;
	
	@Attribute(name="type", required =false)
	protected String xsiType;
	protected String imageURL;
	protected Bitmap image;
	@Element( data = false,name = "lastModified", required = false )
	protected String lastModified;
	/**
	 * Marks a download in progress; getImageBitMap does no fetch while it is set, and clears it at
	 * the end of every call.
	 */
	private boolean downloading;
	protected int type;
	/**
	 * Zero means no size parameter is added to the request; subclasses set these in their
	 * constructors.
	 */
	private int imageHeight=0;
	private int imageWidth=0;
	
	

	public Image(int type) {
		super();
		this.type = type;
	}
	
	public Image() {
		this(BASE_IMAGE_TYPE);
	}
	

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getXsiType() {
		return xsiType;
	}

	public void setXsiType(String xsiType) {
		this.xsiType = xsiType;
	}

	@Element( data = false,name = "imageUrl", required = false )
	public String getImageURL() {
		return imageURL;
	}

	@Element( data = false,name = "imageUrl", required = false )
	public void setImageURL(String imageURL) {
		// For PreDownloadable images this fetches on the calling thread, so any size must be set
		// before the URL or the request goes out without it.
		this.imageURL = (imageURL!=null?imageURL.trim():null);
		if(this instanceof PreDownloadable){
			getImageBitMap();
		}
	}

	public void clearCacheBitmap(){
		image=null;
	}

	public Bitmap getImageBitMap(){
		return getImageBitMap(true);
	}

	public synchronized Bitmap getImageBitMap(final boolean  downloadNow){
		if(image==null && imageURL!=null && downloadNow && !downloading){
			downloading=true;
			// This local shadows the field: the field keeps the bare URL used for cache
			// comparison, and the local gets the size parameters.
			StringBuffer imageURL=new StringBuffer(this.imageURL);
			if(imageHeight>0){
				// Scales to device pixels and rounds to nearest, e.g. height 45 with SCALE 1.5
				// gives 67.5 + 0.5, truncated to 68.
				int value = (int) ((imageHeight * ProjectUtil.SCALE) + 0.5f);
				imageURL.append("&height=").append(value);
			}
			
			if(imageWidth>0){
				int value = (int) ((imageWidth * ProjectUtil.SCALE) + 0.5f);
				imageURL.append("&width=").append(value);
			}
			if(this instanceof CacheEnable){
				DBhelper db=DBhelper.getDefaultInstance();
				db.open();
				try{
					// The cache is looked up by type, so each image type keeps a single cached
					// entry.
					final Image cacheImg=db.getCachedImage(type);
					if(cacheImg!=null){
						
						
						Date cachedImageDate=cacheImg.getLastmodifiedDate();
						Date currentObjDate=getLastmodifiedDate();
						String cachedUrl=cacheImg.getImageURL();
						String imageUrl=getImageURL();
						// The cached bitmap is reused only when its URL matches and its
						// lastModified is not older than this object's. Otherwise, or when either
						// lastModified is missing, the image is downloaded again.
						if(cachedUrl.equals(imageUrl) ){
							if( cachedImageDate!=null && currentObjDate!=null &&
									cachedImageDate.compareTo(currentObjDate)>=0 ){
							// Reuses the cached copy entirely, including its type and URL, without
							// any network call.
							image=cacheImg.image;
							this.imageURL=cacheImg.imageURL;
							this.lastModified=cacheImg.lastModified;
							this.type=cacheImg.type;
							this.xsiType=cacheImg.xsiType;
							}else{
								image = DataProvider.downloadBitmap(imageURL.toString());
								if(image!=null){
									db.insertOrUpdateImage(this);
								}
							}
						}else{
							image = DataProvider.downloadBitmap(imageURL.toString());
							if(image!=null){
								db.insertOrUpdateImage(this);
							}
						}
					}else{
						image = DataProvider.downloadBitmap(imageURL.toString());
						if(image!=null){
							db.insertOrUpdateImage(this);
						}
					}
				}catch(Exception e){
					// Cache or download failures are only logged; the method then returns whatever
					// bitmap is set, possibly null.
					Log.i("Image", "Exception",e);
				}finally{
					db.close();
				}
			}
			else{
				image = DataProvider.downloadBitmap(imageURL.toString());
			}
		}
		downloading=false;
		return image;
	}

	public void setImageBitMap(final Bitmap bm){
		image=bm;
	}

	public String getLastModified() {
		return lastModified;
	}

	/**
	 * Parses the "yyyy-MM-dd'T'HH:mm:ss" form and returns null when the text is missing or does
	 * not match.
	 */
	public Date getLastmodifiedDate(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date=null;
		try {
			if(lastModified!=null)
				date=sdf.parse(lastModified);
		} catch (ParseException e) {
			Log.e("Image", "Exception in Parsing Last modified date:"+lastModified,e );

		}
		return date;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	// serialization writes and reads no state
	private void writeObject(final ObjectOutputStream out) throws IOException {

	}

	/**
	 * Constructors do not run on deserialization, so every field, including type and the sizes,
	 * comes back as null or 0.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {

	}
}
