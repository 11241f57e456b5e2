/*
 * Carries out one HTTP or HTTPS request on whatever thread runs it. HTTPS connections get a TLS
 * context, falling back to SSL. The request follows 301, 302 and 303 redirects, reads the whole
 * response body into memory and then reports to the callback. Every callback delivery happens
 * while holding CLock and then ScopeLock, which are released in the reverse order. cancel only
 * clears the callback, so a finished request after cancel reports nothing. An empty URL reports
 * 501, and any exception thrown while executing reports -1.
 */
package solredor.MobileVoip.NonWidgets.web;

import JavaVoipCommonCodebaseItf.CLock;

import solredor.MobileVoip.net.Log2;
import solredor.MobileVoip.net.ScopeLock;
import solredor.MobileVoip.services.ServiceLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class WebRequest implements Runnable
{
	/**
	 * Cleared by cancel. It is checked under the locks just before each delivery.
	 */
	private WebCallback callback;
	private String	url;
	private int requestId;
	
	private String method;
	/**
	 * Stays null for requests built with the GET constructor, and then no body is written.
	 */
	private byte[] body;
	

	public WebRequest(int clientReference, WebCallback callback,
			String sUrl) 
	{
		this.requestId = clientReference;
		this.callback = callback;
		this.url = sUrl;
		this.method = "GET";
		Log2.debug("WebRequest", "Method = GET (Default)");
	}
	
	public WebRequest(int clientReference, WebCallback callback, String sUrl, String method, byte[] data)
	{
		this.requestId = clientReference;
		this.callback = callback;
		this.url = sUrl;
		this.method = method;
		Log2.debug("WebRequest", "Method = " + method);
		this.body = data;
	}
	
	/**
	 * Does not stop a running thread. The request still completes, but its result is dropped.
	 */
	public void cancel()
	{
		this.callback = null;
	}
	

	@Override
	public void run() 
	{
		try
		{
			execute();
		}
		catch (Throwable t)
		{
			// Any throwable from execute becomes result -1 with no content and the original URL.
			Log2.error("WebRequest", "Request failed", t);
			CLock.getInstance().myLock();
			ScopeLock.enter();
			try
			{
				if (callback != null)
				{
					String logMsg = getClass().getName() + ".run() > url.openConnection() has thrown an exception -> m_sUrl: "
							+ url + ", m_iClientReference: " + requestId + t.toString();

					ServiceLog.record(logMsg);
					Log2.warn("WebRequest", logMsg);
					callback.onResponse(requestId, -1, null, 0, url);
				}
			}
			finally
			{
				ScopeLock.leave();
				CLock.getInstance().myUnlock();
			}
		}
	}

	@SuppressWarnings("UnusedAssignment")
	public void execute() throws IOException
	{
		// A null or empty URL reports 501 with an empty base URL and opens no connection.
		if (this.url == null || this.url.isEmpty())
		{
			CLock.getInstance().myLock();
			ScopeLock.enter();
			try
			{
				if (callback != null)
				{
					callback.onResponse(requestId, HttpURLConnection.HTTP_NOT_IMPLEMENTED, null, 0, "");
				}
			}
			finally
			{
				ScopeLock.leave();
				CLock.getInstance().myUnlock();
			}
			return;
		}

		// Create Url connection
		URL url = new URL(this.url);
		// The local url shadows the field. It follows redirects, while the field keeps the
		// starting address used in the log lines.
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		// If Https set up the SSL context
		if (con instanceof HttpsURLConnection)
		{
			SSLContext sslContext = null;
			try
			{
				// First try to use TLS
				sslContext = SSLContext.getInstance("TLS");
				Log2.info("WebRequest", "Created TLS Context");
			}
			catch (NoSuchAlgorithmException ex)
			{
				// TLS not available, fall back to SSL
				Log2.warn("WebRequest", "Could not create TLS context, trying SSL");
				try
				{
					sslContext = SSLContext.getInstance("SSL");
					Log2.info("WebRequest", "Created SSL Context");
				}
				catch (NoSuchAlgorithmException ex2)
				{
					// Failed to get any encryption context.
					Log2.warn("WebRequest", "Could not create SSL context");
				}
			}

			try
			{
				// Default trust managers so server certificates are verified
				sslContext.init(null, null, new SecureRandom());
				((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
				Log2.info("WebRequest", "Set default SSLSocketFactory");
			}
			catch (KeyManagementException ex)
			{
				Log2.warn("WebRequest", "Could not init SSLContext");
			}
		}

		int responseCode;
		boolean redirect;
		ByteArrayOutputStream content;

		// Each pass sends this.method and this.body, so a redirected request repeats the same
		// method and body.
		do
		{
			CLock.getInstance().myLock();
			ScopeLock.enter();
			try
			{
				ScopeLock.log(this, "%s: %s", this.method, this.url);
				Log2.info("WebRequest", "Sending " + this.method + " to " + this.url);
			}
			finally
			{
				ScopeLock.leave();
				CLock.getInstance().myUnlock();
			}

			con.setRequestMethod(this.method);

			if (this.body != null)
			{
				con.addRequestProperty("Content-Type", "application/octet-stream");
				// For example, a 10-byte body sends Content-Length 10.
				con.addRequestProperty("Content-Length", "" + this.body.length);

				con.setDoOutput(this.body != null);

				// Writing the body opens the connection, so connect below has nothing left to do
				// in that case.
				OutputStream outPostStream = con.getOutputStream();
				outPostStream.write(this.body);

				outPostStream.flush();
				outPostStream.close();
			}

			con.connect();

			content = new ByteArrayOutputStream();
			try
			{
				InputStream in = new BufferedInputStream(con.getInputStream());

				byte[] buffer = new byte[1024];
				int length = 0;

				// read returns -1 at the end of the stream, which ends the loop.
				while ((length = in.read(buffer)) > 0)
				{
					content.write(buffer, 0, length);
				}

				in.close();

			}
			catch (FileNotFoundException e)
			{
				Log2.info("WebRequest", "No recv data");
			}

			// check for redirection
			responseCode = con.getResponseCode();

			// A missing Location header makes the URL constructor throw, and run then reports -1.
			if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
					|| (responseCode == HttpURLConnection.HTTP_SEE_OTHER))
			{
				String newUrl = con.getHeaderField("Location");
				url = new URL(newUrl);
				redirect = true;
			}
			else
			{
				redirect = false;
			}

			con.disconnect();
			// A connection serves one request: the new url gets its own.
			if (redirect)
				con = (HttpURLConnection) url.openConnection();

		}
		while (redirect == true);


		// Return the result to the callback
		CLock.getInstance().myLock();
		ScopeLock.enter();
		try
		{
			if (callback != null)
			{
				String sBaseUrl = url.getProtocol() + "://" + url.getHost();
				callback.onResponse(requestId, responseCode, content.toByteArray(), content.size(),
									sBaseUrl
				);
			}
		}
		finally
		{
			ScopeLock.leave();
			CLock.getInstance().myUnlock();
		}
	}
}
