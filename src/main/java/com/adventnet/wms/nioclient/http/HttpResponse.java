/*
 * Accumulates one HTTP or WebSocket response: status, a multi-valued header map, and body data.
 * addHeader inspects each header as it arrives to set chunked, keep-alive and multipart flags and
 * to create the byte-chunk queue. setAsyncMode, setStreamMode and prepareWSResponseQueue switch
 * reading to queued mode. Readers take data in a fixed order: the WebSocket queue first, then the
 * byte-chunk queue, then the whole body. Both queues are concurrent so producers and consumers can
 * run on different threads; the flags are plain fields.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.websocket.WSData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class HttpResponse {

	private int responsecode;
	private String responsemessage;
	private HashMap<String,ArrayList<String>> responseHeaders;
	private byte[] body = null;
	private boolean chunked = false;
	private ConcurrentLinkedQueue<byte[]> responseChunkQueue = null;
	private ConcurrentLinkedQueue<WSData> wsResponseChunkQueue = null;
	//To know queue size at point of time and decide whether to remove old elements
	private int maxChunkCount = 25;
	private boolean websocket = false;
	private boolean streammode = false;
	private boolean keepalive = false;
	private boolean hasContentLength = false;
	private boolean hasKeepalive = false;
	private boolean asyncmode = false;
	private boolean multipart = false;
	private Multipart multipartData;
	private String reqId;
	private static Logger logger = Logger.getLogger(HttpResponse.class.getName());

	public HttpResponse(String reqId) {
		this.reqId = reqId;
		this.responseHeaders = new HashMap<String,ArrayList<String>>();
	}

	public void setResponseChunkQueueLimit(int limit) {
		this.maxChunkCount = limit;
	}


	public void setResponseCode(String responsecode){
		// Integer.parseInt throws NumberFormatException on a non-numeric status string.
		this.responsecode = Integer.parseInt(responsecode);
	}

	public int getResponseCode(){
		return responsecode;
	}


	public void setResponseMessage(String responsemessage){
		this.responsemessage = responsemessage;
	}

	public String getResponseMessage(){
		return responsemessage;
	}

	/**
	 * Keys are stored exactly as given, so later lookups are case-sensitive, while the checks
	 * below trim and ignore case. keepalive is re-evaluated on every call, so it becomes true once
	 * both a "connection: keep-alive" and a chunked or content-length header have been seen, in
	 * either order.
	 */
	public void addHeader(String key,String value){
		if(responseHeaders.containsKey(key))
		{
			ArrayList<String> list = responseHeaders.get(key);
			list.add(value);
		}
		else
		{
			ArrayList<String> list = new ArrayList<String>();
			list.add(value);
			responseHeaders.put(key, list);
		}
		if(key.trim().equalsIgnoreCase("transfer-encoding") && value.trim().equalsIgnoreCase("chunked")){
			chunked = true;
			//TO DO LIMIT??
			responseChunkQueue = new ConcurrentLinkedQueue<byte[]>();
		}
		// Any content-length header creates a new empty queue, replacing one made by an earlier
		// chunked header.
		if(key.trim().equalsIgnoreCase("content-length")) {
			//TO DO LIMIT??
			responseChunkQueue = new ConcurrentLinkedQueue<byte[]>();
			this.hasContentLength = true;
		}
		if(key.trim().equalsIgnoreCase("connection") && value.trim().equalsIgnoreCase("keep-alive")){
			hasKeepalive = true;
		}
		if(hasKeepalive && (this.chunked || this.hasContentLength)){
			this.keepalive = true;
		}
		if(key.trim().equalsIgnoreCase("content-type") && value.trim().toLowerCase().contains("multipart")) {
			multipart = true;
		}
	}
	
	/**
	 * Checks whether connection is keep-alive
	 * @return true if keep-alive header present
	 */
	public boolean isKeepAliveEnabled() {
		return keepalive;
	}

	/**
	 * Multipart is set while adding header if content-type is multipart
	 * @return true if the response has content-type as multipart
	 */
	public boolean isMultipart() {
		return multipart;
	}
	
	public void prepareWSResponseQueue() {
		this.websocket = true;
		wsResponseChunkQueue = new ConcurrentLinkedQueue<WSData>();
	}

	/**
	 * The lookup uses the exact lowercase key "content-encoding" and checks only the first value
	 * stored under it.
	 */
	public boolean isGZIPEncoded()
	{
		if(getResponseHeaders("content-encoding") != null)
		{
			if(getResponseHeader("content-encoding").equalsIgnoreCase("gzip"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Decompresses in 1024-byte reads when the response is gzip-encoded. Any decompression error
	 * leaves body null instead of keeping the raw bytes.
	 */
	public void setBody(byte[] data){
		try
		{
			if(isGZIPEncoded())
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				GZIPInputStream gzipstream = new GZIPInputStream(bais);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte arr[] = new byte[1024];
				int c = -1;
				while ((c = gzipstream.read(arr)) != -1) {
					baos.write(arr, 0, c);
				}
				data = baos.toByteArray();			
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception in setBody : "+ this +", reqid:"+reqId, ex);
			data = null;
		}
		body = data;
	}

	/**
	 * Throws NullPointerException unless a chunked or content-length header, async mode or stream
	 * mode created the queue. With a limit of 25, adding to 25 entries gives 26; the next add sees
	 * 26 > 25, drops the oldest, then adds, staying at 26.
	 */
	public void addChunk(byte[] data){

		int size = responseChunkQueue.size();
		if(maxChunkCount != -1 && (size > maxChunkCount))
		{
			responseChunkQueue.poll();
			logger.log(Level.WARNING,"NIO-HTTP :: Response queue size exceeded "
					+ ":: Older element dequeued :: this:{0}, iswebsocket:{1}, queueSize:{2}, maxChunkCount:{3}, reqid:{4}",new Object[] {this,this.websocket,size,maxChunkCount,reqId});
		}
		responseChunkQueue.add(data);
	}


	/**
	 * Needs prepareWSResponseQueue to have run first. Trimming follows the same rule as the byte
	 * version.
	 */
	public void addChunk(WSData wsData) {

		if(maxChunkCount != -1 && (this.wsResponseChunkQueue.size() > maxChunkCount))
		{
			this.wsResponseChunkQueue.poll();
			logger.log(Level.WARNING,"NIO-WS :: Response queue size exceeded"
					+ " :: Older element dequeued :: this:{0}, iswebsocket:{1}, queueSize:{2}, maxChunkCount:{3}, reqid:{4}",new Object[] {this,this.websocket,(this.wsResponseChunkQueue.size()),maxChunkCount,reqId});
		}
		this.wsResponseChunkQueue.add(wsData);
	}

	public HashMap<String,ArrayList<String>> getResponseHeaders(){
		return responseHeaders;
	}

	public String getResponseHeader(String key){

		if(responseHeaders.containsKey(key)){
			return responseHeaders.get(key).get(0);
		}else{
			return null;
		}
	}

	public boolean isResponseHeaderContains(String key){

		if(responseHeaders.containsKey(key) && responseHeaders.get(key).size()>0){
			return true;
		}else{
			return false;
		}
	}


	public ArrayList<String> getResponseHeaders(String key){
		return responseHeaders.get(key);
	}

	/**
	 * Removes the returned chunk from its queue, but the body fallback is never cleared. Once the
	 * queues are empty, repeated calls keep returning the same body string.
	 */
	public String getResponseString(){
		//Currently handles only data and not header;
		//If header has <crlf><crlf> that is not handled here -----------check

			try
			{
				if(websocket)
				{
					WSData wsData = this.wsResponseChunkQueue.poll();
					if(wsData != null)
					{
						return new String(wsData.getData(),"UTF-8");
					}
				}
				//IF MULTIPART IS NOT IN STREAM MODE?????
				if(chunked || asyncmode || streammode)
				{
					byte data[] = responseChunkQueue.poll();
					if(data != null)
					{
						return new String(data,"UTF-8");
					}
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Exception in getResponseString : "+ this +", reqid:"+reqId, ex);
			}

		try
		{
			if (body != null) {
				return new String(body,"UTF-8");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in parse body : "+ this +", reqid:"+reqId, ex);
		}

		return null;
	}

	/**
	 * With false, it reads in the same order as getResponseString() but uses peek, so nothing is
	 * removed.
	 */
	public String getResponseString(boolean removeResponse){

		if(removeResponse)
		{
			return getResponseString();
		}
		else
		{
				try
				{
					if(websocket)
					{
						WSData wsData = this.wsResponseChunkQueue.peek();
						if(wsData != null)
						{
							return new String(wsData.getData(),"UTF-8");
						}
					}
					//IF MULTIPART IS NOT IN STREAM MODE?????
					if(chunked || asyncmode || streammode)
					{
						byte data[] = responseChunkQueue.peek();
						if(data != null)
						{
							return new String(data,"UTF-8");
						}
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.INFO,"Exception in getResponseString : "+ this +", reqid:"+reqId, ex);
				}

			try
			{
				if (body != null) {
					return new String(body,"UTF-8");
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO, "Exception in getResonse String :: "+ this +", reqid:"+reqId,ex);
			}
		}

		return null;
	}

	/**
	 * NOTE : It always gives the body, if queue becomes empty. You must call it only after the last chunk received from the server OR
	 * when you are sure that the responsequeue is empty
	 * 
	 * @return byte[]
	 */
	public byte[] getRawResponseData(){
		//Currently handles only data and not header;
		//If header has <crlf><crlf> that is not handled here -----------check

		if(websocket)
		{
			WSData wsData = this.wsResponseChunkQueue.poll();
			if(wsData != null)
			{
				return wsData.getData();
			}
		}
		if(chunked || asyncmode || streammode){
			byte data[] = responseChunkQueue.poll();
			if(data != null)
			{
				return data;
			}
		}

		return body;
	}

	public boolean isChunked(){
		return chunked;
	}

	/**
	 * Returns whether next chunk data is available
	 * @return
	 */
	public boolean isChunkAvailable(){
		try
		{
			int size = websocket ? wsResponseChunkQueue.size() : responseChunkQueue.size();
			if(size <= 0)
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Only the first call creates a queue, and it replaces any queue already made from headers,
	 * discarding chunks already in it.
	 */
	public void setAsyncMode(){
		if(!asyncmode)
		{
			this.asyncmode = true;
			responseChunkQueue = new ConcurrentLinkedQueue<byte[]>();
		}
	}

	public void setStreamMode(){
		if(!streammode)
		{
			this.streammode = true;
			responseChunkQueue = new ConcurrentLinkedQueue<byte[]>();
		}
	}

	/**
	 * This will return true while the response is streamed
	 * @return
	 */
	public boolean isBodyEmpty(){
		return (body == null || body.length == 0);
	}

	/**
	 * Returns the next queued data as byte[]
	 * @return
	 */
	public byte[] getCompleteRawData(){

		if(websocket)
		{
			WSData wsData = this.wsResponseChunkQueue.poll();
			return (wsData != null ? wsData.getData() : null);
		}
		else
		{
			return responseChunkQueue.poll();
		}
	}

	public WSData getWebsocketFrame()
	{
		if(websocket)
		{
			return this.wsResponseChunkQueue.poll();
		}
		else
		{
			logger.log(Level.INFO, "trying to get the websocket frame data in non-websocket connection :: this:{0}, iswebsocket:{1}, reqid:{2}",new Object[]{this,this.websocket,reqId});
		}
		return null;
	}

	/**
	 * Package-private, so only code in this package can attach the parsed multipart data.
	 */
	void setMultipartData(Multipart multipartData) {
		this.multipartData = multipartData;
	}

	public Multipart getMultipartData() {
		return multipartData;
	}
}
