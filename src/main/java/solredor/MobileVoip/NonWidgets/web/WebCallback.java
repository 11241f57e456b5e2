/*
 * Receives a request's id, its HTTP status or -1, the body bytes and length, and a base URL.
 */
package solredor.MobileVoip.NonWidgets.web;

public interface WebCallback {
	public void onResponse(int requestId, int result, byte[] content, int contentLength, String sBaseUrl);


}
