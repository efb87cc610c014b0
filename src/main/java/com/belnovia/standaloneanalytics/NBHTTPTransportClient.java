/*
 * Logs in to an HTTP server, keeps a ticket string, and sends requests that wrap a body in a
 * ClientRequest XML envelope. The envelope carries the ticket, a session id and a running request
 * number. URLs are built from a scheme prefix, a host and a port, and a ticket comes from one of
 * three login paths. establishPersistentConnection posts a first envelope, hands the open response
 * stream to a NBHTTPTransportListenerThread and waits until that thread reports a transport id,
 * which later envelopes send as SessionId. Requests then go out either as raw XML posts to the
 * transport servlet or as Axis SOAP calls. The ticket, transport id and counter are shared
 * instance state, so a login call and then establishPersistentConnection must come before sends if
 * their envelopes are to carry real values.
 */
package com.belnovia.standaloneanalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.utils.XMLUtils;

/**
 * This class must be initialized first and login called ,
 * After this the the connection is established and a transport id is returned 
 * which can be used to establish a long lived connection with the server
 * 
 */
public class NBHTTPTransportClient {
	/**
	 * Relative paths that the constructor replaces with full URLs; the placeholder form of
	 * NEWBREAK_URL is overwritten before any method reads it.
	 */
	private String NEWBREAK_URL="/newbreak/silentlogin.jsp?login=USER_PLACEHOLDER&password=PASSWORD_PLACEHOLDER";
	private String NEWBREAK_LOGIN="/newbreak/silentlogin.jsp?login=";
	private String PERSISTENT_CONNECTION_URL="/newbreak/servlet/NBHTTPTransportServer";
	/**
	 * Defaults kept only when the constructor gets a null or empty host or port.
	 */
	private String _HOST ="10.1.30.55"; 
	private String _PORT ="8080"; 
	/**
	 * Read only by send; while it is true, send always posts through sendOneWayRequest.
	 */
	private static boolean _isTomcat = true;
	private static NBHTTPTransportClient _client = null;
	
	/**
	 * Holds the long-lived connection whose input stream the listener thread keeps reading after
	 * establishPersistentConnection returns.
	 */
	private URLConnection _urlConnection;
	private NBHTTPTransportListenerThread _listenerThread;
	/**
	 * Set by either login method or by authenticate, sent as the UserId attribute of each envelope
	 * and returned by getUserId.
	 */
	private String _ticket;
	private String _loginName;
	private String _password;
	
	/**
	 * Set only by authenticate from attributes of its response; send passes them as SOAP
	 * parameters.
	 */
	public String _companyId;
	public String _userIdNumber;
	
	/**
	 * Stays null until establishPersistentConnection copies it from the listener, and
	 * StringBuilder appends a null as the text null, so earlier envelopes carry SessionId="null".
	 */
	private String _transportId=null;
	/**
	 * Post-incremented into RequestId by each envelope, so the first request is 1 and the next is
	 * 2; every increment happens inside a synchronized method.
	 */
	public int GLOBAL_REQ_COUNTER = 1;
	/**
	 * Counts resubmissions in sendWebServiceRequest and is set back to 0 after a successful
	 * invoke.
	 */
	private int resubmitAttempt = 0;
	
	/**
	 * These two values are only handed on to the listener thread.
	 */
	private int _totalExpectedResponses = 0;
	private String outputFilePath;
	
	public NBHTTPTransportClient(String conn, String host_, String port_, String user_, String password_,String analysiName_,
			boolean isBatch_, int totalSecurities_, String outputFilePath_ ) 
	{
		if( (host_ != null) && (!host_.equals("")) ) 
		{
			_HOST = host_;
		}
		
		if( (port_ != null) && (!port_.equals("")) ) 
		{
			_PORT = port_;
		}
		
		// The credentials are URL-encoded so that characters such as & or spaces cannot break the
		// query; for example "a b&c" becomes "a+b%26c".
		NEWBREAK_URL = new StringBuilder().append( "/newbreak/silentlogin.jsp?login=").append(encode(user_)).append( "&password=").append( encode(password_) ).toString();
		NEWBREAK_URL  = new StringBuilder().append( conn).append( _HOST).append( ":").append( _PORT).append( NEWBREAK_URL ).toString();	    
		// The login query is left ending at login= so that login(String, String) can append its
		// own credentials later.
		NEWBREAK_LOGIN  = new StringBuilder().append( conn).append( _HOST).append( ":").append( _PORT).append( NEWBREAK_LOGIN ).toString();
		PERSISTENT_CONNECTION_URL = new StringBuilder().append( conn).append( _HOST).append( ":").append( _PORT).append( PERSISTENT_CONNECTION_URL ).toString();	    
		
		_totalExpectedResponses = totalSecurities_;
		outputFilePath = outputFilePath_;
	}
	
	/**
	 * Logs in with the credentials fixed at construction. It joins all response lines with no
	 * separator, drops the first ten characters and takes the ticket from the String attribute
	 * through RSUtils. Any failure is printed, and _ticket keeps its earlier value.
	 */
	public void login() {

		try {
			URL url = new URL(NEWBREAK_URL);
			URLConnection urlConnection = url.openConnection();
			urlConnection.connect();
			System.out.println( new StringBuilder().append( " ###### Successfully Connected to ").append( url.getAuthority() ).append( url.getPath() ).toString());
			InputStream inStream = urlConnection.getInputStream();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					inStream));

			StringBuffer result = new StringBuffer("");
			String line = bufferedReader.readLine();
			while (line != null) {
				result.append(line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			String res =  result.toString();
			System.out.println(new StringBuilder().append( " LOGIN RESPONSE : ").append(res).toString());
			
			// A response shorter than ten characters makes substring throw, and the catch below
			// absorbs that.
			String responseStr = res.substring(10,res.length());
			_ticket  = RSUtils.getAttributeValue(responseStr, "String");
			
		
		} catch (Exception excpn) {
			excpn.printStackTrace();
		}

	}
	
	
	/**
	 * Runs the same login, but with credentials given here. An I/O failure returns before _ticket
	 * changes. The ticket is the text between the first two double quotes after the first ten
	 * characters, so a remainder of <X String="abc"> gives abc. This parsing sits outside the try,
	 * so its exceptions reach the caller.
	 */
	public void login(String userName_, String password_) {

		String loginString  = new StringBuilder().append( NEWBREAK_LOGIN ).append( encode(userName_) ).append( "&password=").append( encode(password_) ).toString();
		String response=null;
		try {
			URL url = new URL(loginString);
			URLConnection urlConnection = url.openConnection();
			urlConnection.connect();
			System.out.println( new StringBuilder().append( " ######## Successfully Connected to ").append( url.getAuthority() ).append( url.getPath() ).toString() );
			InputStream inStream = urlConnection.getInputStream();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					inStream));

			StringBuffer result = new StringBuffer("");
			String line = bufferedReader.readLine();
			while (line != null) {
				result.append(line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			response =  result.toString();
			System.out.println(new StringBuilder().append( " LOGIN RESPONSE : ").append( response ).toString() );
		} 
		catch (Exception excpn_) {
			excpn_.printStackTrace();
			return;
		}
		
		_ticket = response.substring(10,response.length());
		
		int firstQuoteIndex = _ticket.indexOf("\"");
		int secondQuoteIndex = _ticket.indexOf("\"",firstQuoteIndex+1);
		_ticket = _ticket.substring(firstQuoteIndex+1,secondQuoteIndex);
		System.out.println( _ticket );
	}

	/**
	 * Logs in over SOAP with one string parameter, on a Service that maintains its session. It
	 * takes the ticket, CompanyId and UserIdNumber from the response. Exceptions are printed, not
	 * thrown, and any field already assigned before a failure keeps its new value.
	 */
	public void authenticate(String userId_, String password_, String endpoint_, String methodName_) {
	
		String request=null;
	    String response=null;
	    
	    try {
			// XML escaping keeps a quote in the user name or password from ending its attribute
			// early.
			request  =new StringBuilder().append( "<ClientRequest UserName=\"").append( XMLUtils.xmlEncodeString(userId_) ).append( "\" Password=\"").append( XMLUtils.xmlEncodeString(password_) ).
											append( "\" ></ClientRequest>").toString();
			 	
			Service service	= new Service();
			service.setMaintainSession(true);
			
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress( new java.net.URL(endpoint_));
			call.setOperationName(methodName_);
			call.addParameter( "request", Constants.XSD_STRING, ParameterMode.IN );
			call.setReturnType( Constants.XSD_STRING );
			System.out.println(new StringBuilder().append("Connecting to :").append(endpoint_).toString());
			response  = (String) call.invoke(new Object[] { request });
				
			System.out.println(new StringBuilder().append( "LOGIN RESPONSE : ").append(response).toString());
			String ticket = response;
			// String=" is eight characters long, so adding 8 lands on the first character of the
			// value; a response holding String="t1" gives t1.
			int firstQuoteIndex = ticket.indexOf("String=\"");
			if (firstQuoteIndex == -1)
				throw new Exception("No ticket in the response");
			int secondQuoteIndex = ticket.indexOf("\"",firstQuoteIndex+8);
			ticket = ticket.substring(firstQuoteIndex+8,secondQuoteIndex);
			_ticket  = ticket;
			System.out.println(new StringBuilder().append(  "[ TICKET STRING : ").append( ticket ).append( " ]").toString());
			
			_companyId = RSUtils.getAttributeValue(response, "CompanyId");
			_userIdNumber  = RSUtils.getAttributeValue(response, "UserIdNumber");
	    }
	    catch(Exception exc_) {
	    	System.out.println(new StringBuilder().append(  "NBHTTPTransportClient.auhtenticate() Exception").append( exc_ ).toString());
	    }
	}
	
	/**
	 * Adds one xsd:string IN parameter per map entry in the map's iteration order, which is
	 * insertion order for a LinkedHashMap. The positional values given to invoke then line up with
	 * those parameters. Each map value must be a String, because of the casts. Returns the
	 * response string, or null when every attempt failed.
	 */
	public synchronized String sendWebServiceRequest( LinkedHashMap inputParamsMap_, String serviceName_,String endpoint_, String methodName_ )
	{
		String response = null;
		try 
		{
			String[] inputParamKeys = new String[inputParamsMap_.size()];
			String[] inputParams = new String[inputParamsMap_.size()];
			Object[] params = new Object[inputParamsMap_.size()];
			System.out.println( new StringBuilder().append(  "Connecting to :").append(endpoint_).toString());
		
			Service service = new Service();			     
		    Call call = (Call) service.createCall();
		    call.setTargetEndpointAddress( new java.net.URL(endpoint_));
		    call.setOperationName(methodName_);
		    
		    // 600000 milliseconds is ten minutes.
		    int timeout = 600000;
		    call.setTimeout(timeout);		    		    
		    System.out.println(new StringBuilder().append("Setting custom timout: Updated timeout value = ").append(call.getTimeout()).toString());
		    
		    int index=0;
		    Iterator keyItr = inputParamsMap_.keySet().iterator();
		    while(keyItr.hasNext()) 
		    {
		    	inputParamKeys[index] = (String)keyItr.next(); 
		    	inputParams[index] = (String)inputParamsMap_.get(inputParamKeys[index]);
		    	System.out.println(new StringBuilder().append( inputParamKeys[index] ).append( " = ").append( inputParams[index] ).toString());
		    	call.addParameter( inputParamKeys[index], Constants.XSD_STRING, ParameterMode.IN );	    		    	
		    	index++;
		    }
		    
		    call.setReturnType( Constants.XSD_STRING );
		    			    			    
		    // Only the entry whose key equals request, ignoring case, is wrapped in an envelope
		    // and uses up a counter value; the other values pass through unchanged.
		    for( index = 0; index< inputParamKeys.length; index++) 
		    {
		    	if(inputParamKeys[index].equalsIgnoreCase("request")) {
		    		inputParams[index]=new StringBuilder().append( "<ClientRequest RequestType=\"\" UserId=\"").append( _ticket ).append( "\" ").
								append( "ServiceName=\"").append( serviceName_ ).append( "\" SessionId=\"").append( _transportId ).
								append( "\" IsTwoway=\"false\" RequestId=\"").append( GLOBAL_REQ_COUNTER ++ ).append( "\"> ").
								append( "<RequestInfo>").append( inputParams[index] ).append( "</RequestInfo></ClientRequest>").toString();
		    		System.out.println(new StringBuilder().append(  " ########### REQUEST : ").append( inputParams[index] ).toString());
		    	
		    	}
		    	params[index] = inputParams[index];
		    }
		    
		    response = (String)call.invoke( params );
		    resubmitAttempt = 0;
			System.out.println(new StringBuilder().append(  " ###### RESPONSE : ").append( response ).toString());			
		}
		catch(Exception exc_) 
		{
			exc_.printStackTrace();
			System.out.println(new StringBuilder().append("sendWebServiceRequest Exception").append(exc_).toString());		
			// The method resubmits itself with the same map until five resubmissions have been
			// made, returning whatever the deepest call returned. Each retry wraps the original
			// map value again with a new RequestId, because the wrapped text lives only in the
			// local array.
			if(resubmitAttempt < 5) 
			{
				resubmitAttempt++;
				System.out.println(new StringBuilder().append(" Trying to RESUBMIT the request- Attempt no: ").append(resubmitAttempt).toString());
				response = sendWebServiceRequest(inputParamsMap_,serviceName_,endpoint_, methodName_ );
			}
			else {
				System.out.println(" Tried to RESUBMIT for 5 times and EXITING ############# ");
			}
		}
		return response;
	}
	
	/**
	 * Sends an empty body with service name Logout; sendRequest finds Logout in that envelope and
	 * so skips its warning pause.
	 */
	public void logout() 
	{
		sendRequest( "", "Logout", false, null);
	}


	/**
	 * Returns the login ticket, the same value the envelopes send as UserId.
	 */
	public String getUserId() {
		return _ticket;
	}


	public String getTransportId() {
		return _transportId;
	}


	/**
	 * Posts an envelope marked IsTwoway false to the transport servlet, with the XML
	 * transport-type header. The body is written before connect. The response stream is opened so
	 * the HTTP exchange completes, then closed unread. Errors are printed, not thrown.
	 */
	public synchronized void sendOneWayRequest(String reqStr_, String serviceName_ ) 
	{
						
		try {
						
			reqStr_  = new StringBuilder().append( "<ClientRequest RequestType=\"\" UserId=\"").append( _ticket ).append( "\" ").
											append( "ServiceName=\"").append( serviceName_ ).append( "\" SessionId=\"").append( _transportId ).
											append( "\" IsTwoway=\"false\" RequestId=\"").append( GLOBAL_REQ_COUNTER ++ ).append( "\"> ").
											append( "<RequestInfo>").append( reqStr_ ).append( "</RequestInfo></ClientRequest>").toString();
						
		    System.out.println(new StringBuilder().append(  " ########### REQUEST : ").append( reqStr_ ).toString());
			URL url = new URL(PERSISTENT_CONNECTION_URL);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setRequestProperty("NewBreak-Transport-Type", "XML");			
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			OutputStream ostream = urlConnection.getOutputStream();
			OutputStreamWriter ostrWriter = new OutputStreamWriter(ostream);
			ostrWriter.write(reqStr_, 0, reqStr_.length());
			ostrWriter.close();
						
			urlConnection.connect();			
			InputStream inStream = urlConnection.getInputStream();
			inStream.close();
			
		} catch (Exception excpn) {
			excpn.printStackTrace();
		}

	}
	
	
	/**
	 * Works like sendRequest's one-way sibling, except that IsTwoWay follows the flag. A two-way
	 * reply is length-prefixed: ten header characters give the decimal character count, and
	 * exactly that many characters are then read. Returns null for one-way sends, for an
	 * unparseable header or after any exception.
	 */
	public synchronized String sendRequest(String reqStr_, String serviceName_, boolean isTwoWay_, String xsdPath_) 
	{
		String theString = null;
		try {
			String isTwoWay=null;
			if(isTwoWay_)
				isTwoWay = "true";
			else
				isTwoWay = "false";
				
			reqStr_  = new StringBuilder().append( "<ClientRequest RequestType=\"\" UserId=\"").append( _ticket ).append( "\" ").
											append( "ServiceName=\"").append( serviceName_ ).append( "\" SessionId=\"").append( _transportId ).
											append( "\" IsTwoWay=\"").append( isTwoWay ).append( "\" RequestId=\"").append( GLOBAL_REQ_COUNTER ++ ).append( "\"> ").
											append( "<RequestInfo>").append( reqStr_ ).append( "</RequestInfo></ClientRequest>").toString();
			
			// xsdPath_ only changes the logging here. When it is null and the envelope lacks
			// Logout, a banner prints and the thread sleeps three seconds while still holding this
			// object's lock.
			if( xsdPath_ != null ) 
			{
				System.out.println(new StringBuilder().append(  " THE SCEHMA SOURCE IS ").append( xsdPath_ ).toString());
			}			
			else if(reqStr_.indexOf("Logout") == -1) 
			{
				System.out.println("\n\n\t\t***************************************\t\t");
				System.out.println("\t\t*****************WARNING***************\t\t\n\n");
				System.out.println("SENDING A REQUEST WITHOUT VERIFICATION");
				System.out.println("DISABLING TRACKING OF RESPONSES .............\n\n" );
				Thread.sleep(3000);
			}
			
			URL url = new URL(PERSISTENT_CONNECTION_URL);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setRequestProperty("NewBreak-Transport-Type", "XML");			
			urlConnection.setDoOutput(true);
			
			OutputStream ostream = urlConnection.getOutputStream();
			OutputStreamWriter ostrWriter = new OutputStreamWriter(ostream);
			ostrWriter.write(reqStr_, 0, reqStr_.length());
			ostrWriter.close();
			
			urlConnection.connect();
			InputStream inStream = urlConnection.getInputStream();
			
			if (!isTwoWay_) 
			{
				inStream.close();
				return null;
			}

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					inStream));

				StringBuffer buffer = new StringBuffer();
				char charBuf[] = new char[ 10 ];
				int nTotChar = 0;
				int nReadChar = -1;				
				StringBuffer lengthBuffer = new StringBuffer();
				// The listener thread's helper collects the header characters into lengthBuffer; a
				// header reading 0000000042, for example, parses to 42.
				nReadChar = NBHTTPTransportListenerThread.readNCharsFromReader( bufferedReader, charBuf, lengthBuffer, 10 );
				try {
					nTotChar = Integer.parseInt( lengthBuffer.toString() );
				}
				catch(Exception exp_) 
				{
					System.out.println( new StringBuilder().append( "NBHTTPTransportClient.sendRequest(): Error while parsing :" ).append( lengthBuffer ).toString() );
					bufferedReader.close();
					return null;
				}
				// The header is parsed before this check, so a short header read is only logged,
				// and whatever count parsed is still used.
				if( nReadChar != 10 ) 
				{
					System.out.println( "NBHTTPTransportListenerThread.run(): Unable to read 10 Characters");
				}
				nReadChar  = 0;
				int nActRead = 0;
				char tmpBuf[] = new char[ 8192 ];
				// Reads in chunks of at most 8192 characters and never past nTotChar, so 20000
				// characters arrive as 8192, 8192 and 3616; an early end of stream returns the
				// partial text.
				while( nReadChar < nTotChar  ) 
				{
					nActRead = bufferedReader.read( tmpBuf, 0, Math.min( tmpBuf.length, nTotChar - nReadChar ) );
					if( nActRead == -1 ) 
					{
						break;
					}
					buffer.append( tmpBuf, 0, nActRead );
					nReadChar = nReadChar + nActRead;
				}
				bufferedReader.close();
			theString = buffer.toString();	
			
		} catch (Exception excpn) {
			excpn.printStackTrace();
		}
		return theString;
	}


	/**
	 * Opens the long-lived post and leaves its stream open for the listener thread. The caller is
	 * blocked until the thread publishes a transport id or dies. If the thread ends first, the
	 * exception is printed and _transportId stays null.
	 */
	public void establishPersistentConnection() {
		
		// A null or empty ticket is replaced by a fixed built-in value, so the envelope always
		// carries some UserId.
		if( (_ticket == null ) || _ticket.equals("")) 
		{
			_ticket = "c3VyZXNoX25ldw==";
		}
		// Send a message with Transport Id as 123TestMeIfYouCan
		String reqString  = new StringBuilder().append( "<ClientRequest RequestType=\"PersistentConnection\" UserId=\"").append( _ticket ).append( "\" ").
							append( "ServiceName=\"\" SessionId=\"123TestMeIfYouCan\" IsTwoway=\"false\" RequestId=\"-1\"> ").
							append( "<RequestInfo></RequestInfo></ClientRequest>").toString();
		System.out.println(new StringBuilder().append(  "Persistent connection string is ").append( reqString ).toString());
		try {
			URL url = new URL(PERSISTENT_CONNECTION_URL);
			// Kept in a field, unlike the per-request connections, because its stream outlives
			// this method.
			_urlConnection = url.openConnection();
			_urlConnection.setRequestProperty("NewBreak-Transport-Type", "XML");			
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);
			OutputStream ostream = _urlConnection.getOutputStream();
			OutputStreamWriter ostrWriter = new OutputStreamWriter(ostream);
			ostrWriter.write(reqString, 0, reqString.length());
			ostrWriter.close();
			_urlConnection.connect();
			InputStream inStream = _urlConnection.getInputStream();
			// Create a listener thread
			_listenerThread = new NBHTTPTransportListenerThread(inStream, this,_totalExpectedResponses,outputFilePath);
			_listenerThread.start();
			// Poll every 5 seconds until the listener thread has received the transport id, or has ended
			
			while( _listenerThread._transportId == null && _listenerThread.isAlive() )
			{
				Thread.sleep(5000);
			}			
			_transportId = _listenerThread._transportId;	
			if( _transportId == null )
				throw new Exception("The listener ended before the transport id came");
			System.out.println(" ########### Successfully Established Persistent Connection ########## ");
		} catch (Exception excpn) {
			excpn.printStackTrace();
		}
	
	}
	
	public void send(String serviceName_, String requestStr_, String methodName_, String webServiceName_)
	{
		LinkedHashMap inputParams = new LinkedHashMap();
		
		if(_isTomcat) 
		{
			sendOneWayRequest(requestStr_, serviceName_);
		}
		else 
		{
			if( methodName_ != null  && !methodName_.equals("")  ) 
			{
				inputParams.put("userId",_userIdNumber);
				inputParams.put("companyId", _companyId );
				inputParams.put("ticket",getUserId());
				inputParams.put("request",requestStr_);
				String endpoint  = new StringBuilder().append(  "http://").append(  _HOST).append(  ":").append(  _PORT ).append(  "/jboss-net/services/").append(  webServiceName_ ).toString();
				sendWebServiceRequest(inputParams, serviceName_,endpoint , methodName_);
			}
			else 
			{
				sendOneWayRequest(requestStr_, serviceName_);
			}

		}

	}
	
	
	// The value encoded for a URL query
	private static String encode(String value_) {
		// A null value_ makes URLEncoder throw NullPointerException, which this catch does not
		// handle.
		try {
			return URLEncoder.encode(value_, "UTF-8");
		} catch (UnsupportedEncodingException excpn) {
			return value_;
		}
	}

	public static void main(String[] args_) {
		
	}

	/**
	 * Starts loopCount threads at once, numbered from 1, each sending the same one-way request,
	 * and returns without waiting for them. A zero or negative count starts none. The threads
	 * queue on this client's lock inside sendOneWayRequest, and each takes its own RequestId.
	 */
	public void invokeThreads( String requestStr, String serviceName, int loopCount) 
	{
		for( int count=1; count<=loopCount; count++ ) 
		{
			new ConcurrentRequestInvoker(requestStr, serviceName, count);
		}
	}
	
	/**
	 * Non-static, so that run can call sendOneWayRequest on the enclosing client; constructing one
	 * starts its thread, so the request goes out at once.
	 */
	public class ConcurrentRequestInvoker implements Runnable 
	{
		String requestStr = null;
		String serviceName = null;
		int id = 0;
		Thread _thread;
		
		public ConcurrentRequestInvoker(String requestStr_, String serviceName_, int id_) 
		{
			requestStr = requestStr_;
			serviceName = serviceName_;
			id = id_;
			// The fields are assigned before start, and Thread.start makes those writes visible to
			// run.
			_thread = new Thread(this);
			_thread.start();
		}
		
		public void run() 
		{
			try 
			{
					// The id and thread name in this line tie each log entry to the loop count
					// that created the invoker.
					System.out.println(new StringBuilder().append( "##############REQUEST NO:").append( id ).append( "||").append( Thread.currentThread().getName() ).append( "################").toString());
					sendOneWayRequest(requestStr, serviceName);
			}
			catch(Exception exc_) 
			{
				exc_.printStackTrace();
			}			
		}
	}


}
