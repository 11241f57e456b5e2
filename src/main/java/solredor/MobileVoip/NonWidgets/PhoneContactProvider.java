/*
 * Supplies a contact data source backed by the Android contacts phone-number table. It names the
 * columns to query, turns phone type codes into readable labels, and loads contact photos as
 * thumbnails or as 256-pixel display photos. It also registers a content observer on raw contacts.
 * The photo loaders and the observer use the context given to setContext, so setContext must be
 * called before them.
 */
package solredor.MobileVoip.NonWidgets;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import solredor.MobileVoip.net.Log2;
import solredor.MobileVoip.net.ScopeLock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhoneContactProvider extends ContactDataSource 
{	
	/**
	   * Return the URI at which a content provider offers the data to be displayed
	   */
	  @Override
	  public Uri getContentUri() 
	  {
		  // Phone data rows, one row per stored number, so a contact with two numbers appears
		  // twice.
		  return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	  }
	  
	  
	  @Override
	  public String getDisplayNameColumn() 
	  {
		return ContactsContract.Contacts.DISPLAY_NAME;
	  }

	  @Override
	  public String getDataColumn() 
	  {
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	  }

	  @Override
	  public String getContactIdColumn() 
	  {
		// Links each number row to its contact. loadPhoto and loadScaledPhoto expect this id as a
		// string.
		return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	  }

	  @Override
	  public String getStarredColumn() 
	  {
	    return ContactsContract.Contacts.STARRED;
	  }

	  @Override
	  public String getTypeColumn() 
	  {
	    return ContactsContract.CommonDataKinds.Phone.TYPE;
	  }

	  @Override
	  public String getLabelColumn() 
	  {
	    return ContactsContract.CommonDataKinds.Phone.LABEL;
	  }

	  /**
	   * Static, so it is shared by every instance and overwritten by each getTypeLabel call.
	   */
	  private static Context appContext;
	  
	  @Override
	  public String getTypeLabel(int type, Context appContext) 
	  {
		  // Stored first so that the catch block below can still reach resources for the fallback
		  // label.
		  PhoneContactProvider.appContext = appContext;
	  
		  String typeLabel;
		  try 
		  {
			  // Converts a phone type code into the platform's localized label.
			  typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(PhoneContactProvider.appContext.getResources(), type, "").toString();
		  } 
		  catch (Throwable t) 
		  {
			  // The lock is held only around the log call and is released in finally.
			  CLock.getInstance().myLock();
			  try
			  {
				  ScopeLock.log(this, "%s", t);
			  }
			  finally
			  {
				  CLock.getInstance().myUnlock();
			  }
		    
			  Log2.error("MobileVoip", "", t);  
		    
			  // Any failure yields the app's unspecified label instead of propagating.
			  typeLabel = PhoneContactProvider.appContext.getResources().getString(solredor.StuntCalls.R.string.CManagedContactQueryNew_UNSPECIFIED);    
		  }

		  return typeLabel;
	  }

	  @Override
	  public boolean isDefaultType(int type) 
	  {
		  // Only the custom type counts as default here.
		  return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM == type;
	  }
	 

	/**
	 * Null until setContext is called.
	 */
	private Context context;
	
	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}
	

	/**
	 * @param strContactID contact id as a string
	 * @return photo of this contact, if any
	 */
	@Override
	public Bitmap loadPhoto(String strContactID) 
	{
		Bitmap bmUserImage = null;
		
		try
		{
			// A null or empty id returns null without touching the content resolver.
			if (strContactID == null || strContactID.isEmpty())
			{					
				return null;
			}

			// A non-numeric id throws here, and the catch below turns this into a null result.
			long contactID = Long.parseLong(strContactID);
			
			// A null context throws here and is caught below in the same way.
			bmUserImage = openContactPhoto(context.getContentResolver(), contactID);
		}
		catch(Throwable t)
		{	
			Log2.error("mobilevoip", "", t);	
		}
	
		return bmUserImage;
	}
	
	
	private Bitmap openContactPhoto(ContentResolver contentResolver, long contactID) throws IOException
	{  
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);  
	    // Opens the contact's thumbnail photo, or returns null when the contact has none.
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);  
	    Bitmap photo = input == null ? null : BitmapFactory.decodeStream(input);  
	    if (input != null)
	        input.close();
	    return photo;
	}  
	
	@Override
	public Bitmap loadScaledPhoto(String strContactID)
	{
		Bitmap bm = null;
		// The output is always 256 by 256, so a non-square photo is stretched because the aspect
		// ratio is not kept.
		int iPhotoSize = 256;
		try
		{
			// Any exception in this block, including a failed parse, is swallowed and leaves bm
			// null.
			long contactID = Long.valueOf(strContactID);

			InputStream photoDataStream = openDisplayPhotoStream(contactID);
			if (photoDataStream != null)
			{
				Bitmap  mbitmapScale =  BitmapFactory.decodeStream(photoDataStream);
				bm = Bitmap.createScaledBitmap(mbitmapScale, iPhotoSize, iPhotoSize, false);
			}
			photoDataStream.close();
		}
		catch (Exception e)
		{
		}

		return bm;
	}

	private InputStream openDisplayPhotoStream(long contactID)
	{
		FileInputStream fi = null;

		// DISPLAY_PHOTO addresses the full-size photo under the contact's URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
			AssetFileDescriptor fd;
			try
			{
				// Without the context given to setContext, no stream is opened and null is
				// returned.
				if (context != null)
				{
					fd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
					if (fd != null)
					{
						// An IOException while opening the descriptor is swallowed, and null is
						// returned.
						fi = fd.createInputStream();
					}
				}
			} catch (IOException e)
			{
			}
		}

		return fi;
	}
	

    @Override
	public void registerObserver(ContentObserver observer)
	{
		// Passing true for notifyForDescendants also reports changes under child URIs of raw
		// contacts. context must already be set.
		context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
	}

}
