package solredor.MobileVoip.NonWidgets.web;

import solredor.MobileVoip.net.Log2;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry that starts each GET or POST request on a new thread. It keeps each
 * request in a map under the caller's id so the request can later be cancelled. Entries are
 * removed only by cancel.
 */
public class WebRequestManager 
{
	private static WebRequestManager instance = null;
	
	/**
	 * Keyed by the caller-chosen id. Reusing an id replaces the map entry, but the older request
	 * keeps running with its callback.
	 */
	Map<Integer, WebRequest> requests = new HashMap<Integer, WebRequest>();
	
	private WebRequestManager()
	{
		
	}
	
	public static WebRequestManager getInstance()
	{
		if(instance == null)
		{
			instance = new WebRequestManager();
		}
		return instance;
	}


	public void startGet(int id, String url, WebCallback callback)
	{
		Log2.debug("WebRequest", "Start GET");
		WebRequest webReq = new WebRequest(id, callback, url);
		Thread t = new Thread(webReq);

		// Stored before the thread starts, so cancel can find the request as soon as this method
		// returns.
		requests.put(id, webReq);

		t.start();
	}
	
	public void startPost(int id, String url, byte[] data, WebCallback callback)
	{
		Log2.debug("WebRequest", "Start POST");
		WebRequest webReq = new WebRequest(id, callback, url, "POST", data);
		Thread t = new Thread(webReq);
		
		requests.put(id, webReq);
		
		t.start();
	}
	
	/**
	 * The id must be present in the map. Otherwise get returns null and the call throws
	 * NullPointerException.
	 */
	public void cancel(int id)
	{
		requests.get(id).cancel();
		requests.remove(id);
	}
}
