/*
 * Receives a request's outcome: success or failure with status, then finish.
 */
package tormevan.api.amazonupload;

public interface HTTPListener 
{
	public void onSuccess(String result, int statusCode);
	public void onFailure(int statusCode);
	public void onFinish();
}
