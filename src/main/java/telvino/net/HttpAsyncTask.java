/*
 * Runs one HttpHandler request on a background thread and hands the response to a subclass on the
 * UI thread. The action code picks both the HttpHandler call in doInBackground and the onFinish
 * overload that runs afterwards. The response travels between the two steps through the bytes and
 * value fields.
 */
package telvino.net;

import android.os.AsyncTask;

public abstract class HttpAsyncTask extends AsyncTask<Object, Object, Object> {
	public abstract void onFinish(byte[] bytes);
	public abstract void onFinish(String value);
	public final static int GET_FOR_BYTES = 0;
	public final static int GET_FOR_STRING = 1;
	public final static int POST_FOR_BYTES = 2;
	public final static int POST_FOR_STRING = 3;
	
	public IForm form;
	public String url;
	public int action;
	
	//Response Object
	public byte[] bytes;
	public String value;
	
	public HttpAsyncTask(String url, IForm form, int action){
		this.url = url;
		this.form = form;
		this.action = action;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// An action outside 0 to 3 makes no request and later calls no onFinish.
		switch (this.action) {
		case GET_FOR_BYTES:
			this.bytes = HttpHandler.getForBytes(this.url, this.form);
			break;
		case GET_FOR_STRING:
			this.value = HttpHandler.getForString(this.url, this.form);
			break;
		case POST_FOR_BYTES:
			this.bytes = HttpHandler.postForBytes(this.url, this.form);
			break;
		case POST_FOR_STRING:
			this.value = HttpHandler.postForString(this.url, this.form);
			break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		switch (this.action) {
		case GET_FOR_BYTES:
		case POST_FOR_BYTES:
			// Receives null when HttpHandler got a status other than 200 or caught an exception.
			onFinish(this.bytes);
			break;
		case GET_FOR_STRING:
		case POST_FOR_STRING:
			onFinish(this.value);
			break;
		}
		super.onPostExecute(result);
	}
	
	public void start(){
		// AsyncTask allows only one execute per instance, so each request needs a new task.
		this.execute();
	}
}
