/*
 * Builds the list of call-type entries offered to the user, taking the candidate labels from a
 * string-array resource in their resource order. It keeps an entry only when the matching call
 * kind is available, and when it is not a plain VoIP call its feature flag must also be on. Each
 * kept entry gets an icon that is either tinted with a theme color or left untinted. The whole
 * build runs while holding the global CLock, which is released in a finally block. One shared
 * instance is created lazily through getInstance.
 */
package solredor.MobileVoip.NonWidgets;

import JavaVoipCommonCodebaseItf.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logic.FeatureFlags;
import solredor.MobileVoip.logic.UiNotifier;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.StuntCalls.R;

import java.util.ArrayList;

public class CallTypeList 
{
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CallTypeList instance;
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private CallTypeList()
	{
		
	}
	
	public static CallTypeList getInstance()
	{
		if(instance == null)
		{
			instance = new CallTypeList();
		}
		
		return instance;
	}
	
	/**
	 * Labels are matched case-insensitively against five fixed names, and any other label is
	 * dropped, so an array with none of them yields an empty list. When useDarkIcons is true the
	 * icon keeps its own colors. When it is false the icon is tinted with CallTypeDark.
	 */
	public ArrayList<CallTypeItem> buildCallTypes(BaseActivity ctx, boolean useDarkIcons)
	{
		// Taken before the try so that the finally block always releases a lock that was really
		// acquired, even if resource loading throws.
		CLock.getInstance().myLock();
		
		ArrayList<CallTypeItem> call_types = new ArrayList<>();
		
		try
		{
			// One status object is passed to every availability check in the loop and is not read
			// afterwards here.
			UiNotifier.Status caps_status = new UiNotifier.Status();
			String[] call_types_arr = ctx.getResources().getStringArray(R.array.possible_call_types);

			MobileVoipApplication myApp = (MobileVoipApplication) ctx.getApplication();
			
			for(int i = 0; i < call_types_arr.length; ++i)
			{
				// Equal ignoring case, so for example "voip call" also matches.
				if(call_types_arr[i].compareToIgnoreCase("VOIP Call") == 0)
				{
					// VoIP needs only the capability check and has no feature flag of its own.
					if(myApp.callCapabilities.isAvailable(UiNotifier.CallKind.CallVoip, caps_status))
					{
						Drawable drawable;
						if(useDarkIcons)
						{
							drawable = ctx.loadDrawable(R.drawable.ic_call_white_48dp);
							drawable.clearColorFilter();
						}
						else
						{
							drawable = ctx.loadDrawable(R.drawable.ic_call_white_48dp);
							// SRC_ATOP paints the color only over the icon's opaque pixels and
							// keeps its transparency.
							drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(ctx, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
							
						call_types.add(new CallTypeItem(drawable, call_types_arr[i], UiNotifier.CallKind.CallVoip, null)); 
					}
				}

				else if(call_types_arr[i].compareToIgnoreCase("Call Back") == 0)
				{
					// The flag is tested first, and because && short-circuits, the capability is
					// not queried while the flag is off.
					if(myApp.featureFlags.isEnabled(FeatureFlags.Feature.call_back) && myApp.callCapabilities.isAvailable(UiNotifier.CallKind.CallBack, caps_status))
					{
						Drawable drawable;
						if(useDarkIcons)
						{
							drawable = ctx.loadDrawable(R.drawable.ic_callback_white_36dp);
							drawable.clearColorFilter();
						}
						else
						{
							
							drawable = ctx.loadDrawable(R.drawable.ic_callback_white_36dp);
							drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(ctx, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}

							
						// The item carries both the call kind and the flag that enabled it.
						call_types.add(new CallTypeItem(drawable, call_types_arr[i], UiNotifier.CallKind.CallBack, FeatureFlags.Feature.call_back)); 
					}
				}
				
				else if(call_types_arr[i].compareToIgnoreCase("Local Access") == 0)
				{
					if(myApp.featureFlags.isEnabled(FeatureFlags.Feature.local_access) && myApp.callCapabilities.isAvailable(UiNotifier.CallKind.LocalAccess, caps_status))
					{
						Drawable drawable;
						if(useDarkIcons)
						{
							drawable = ctx.loadDrawable(R.drawable.ic_language_white_36dp);
							drawable.clearColorFilter();
						}
						else
						{	
							drawable = ctx.loadDrawable(R.drawable.ic_language_white_36dp);
							drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(ctx, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
							
						call_types.add(new CallTypeItem(drawable, call_types_arr[i], UiNotifier.CallKind.LocalAccess, FeatureFlags.Feature.local_access));
					}
				}
				
				else if (call_types_arr[i].compareToIgnoreCase("Message") == 0)
				{
					if(myApp.featureFlags.isEnabled(FeatureFlags.Feature.sms) && myApp.callCapabilities.isAvailable(UiNotifier.CallKind.SendMessage, caps_status))
					{
						Drawable drawable;
						if(useDarkIcons)
						{
							drawable = ctx.loadDrawable(R.drawable.ic_textsms_white_36dp);
							drawable.clearColorFilter();
						}
						else
						{
							drawable = ctx.loadDrawable(R.drawable.ic_textsms_white_36dp);
							drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(ctx, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
							
						call_types.add(new CallTypeItem(drawable, call_types_arr[i], UiNotifier.CallKind.SendMessage, FeatureFlags.Feature.sms)); 
					}
				}
				
				else if (call_types_arr[i].compareToIgnoreCase("Top Up") == 0)
				{
					if(myApp.featureFlags.isEnabled(FeatureFlags.Feature.show_mobile_top_up) && myApp.callCapabilities.isAvailable(UiNotifier.CallKind.MobileTopUp, caps_status))
					{
						Drawable drawable;
						if(useDarkIcons)
						{
							drawable = ctx.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
							drawable.clearColorFilter();
						}
						else
						{	
							drawable = ctx.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
							drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(ctx, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						
						// Top Up is gated by a flag and a capability, but it is stored with a null
						// call kind.
						call_types.add(new CallTypeItem(drawable, 
														call_types_arr[i], 
														null, 
														FeatureFlags.Feature.show_mobile_top_up)); 
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		// Built under the lock and returned after it is released.
		return call_types;
	}	
}
