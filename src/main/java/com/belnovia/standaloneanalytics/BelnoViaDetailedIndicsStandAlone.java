/*
 * Command-line client that authenticates, opens a persistent connection and sends a request file
 * to the DetailedIndicatives service through callWebService. The static host, port and client are
 * shared state: NBHTTPTransportListenerThread reads hostName and portNo from this class to build
 * its own DetailedIndicatives endpoint. main must therefore set them before any reply is handled.
 */
package com.belnovia.standaloneanalytics;

import java.util.LinkedHashMap;

public class BelnoViaDetailedIndicsStandAlone {

	/**
	 * Static so the listener thread can read hostName and portNo when it fetches a file named in a
	 * reply.
	 */
	public static String userId,password,hostName,portNo;
	public static NBHTTPTransportClient client;
	
	
		
	/**
	 * client must already be authenticated, because the user number, company id and ticket are
	 * read from it here.
	 */
	public static void callWebService(String webServiceName, String methodName, String request){
		LinkedHashMap inputParams = new LinkedHashMap();
		inputParams.put("userId", client._userIdNumber);					
		inputParams.put("companyId", client._companyId);
		inputParams.put("ticket", client.getUserId());
		inputParams.put("request", request);
		
		String endpoint = "http://" + hostName + ":"
				+ portNo + "/jboss-net/services/DetailedIndicatives";
		client.sendWebServiceRequest(inputParams, webServiceName, endpoint,
				methodName);
	}

	public static void main(String[] args) {
		 userId = args[0];
		 password = args[1];
		 hostName = args[2];
		 portNo = args[3];
		 String requestFile = args[4];
		 String outputPath = args[5];
		 String webServiceName = "DetailedIndicatives";
		 String methodName = "serviceRequest";
		 client =  new NBHTTPTransportClient("http://", hostName, portNo, userId, password, "/tmp/", true, 1, outputPath);
		 String endpoint = "http://" + hostName + ":" + portNo + "/jboss-net/services/Authentication";
		 		client.authenticate(userId, password, endpoint, "getTicketString");
		 		if (client.getUserId() != null)
		 			System.out.println("Authentication success!!!!!!!!!!!");
		 		client.establishPersistentConnection();
		 		
		 		String request = RSUtils.readFileAsString(requestFile);
		 		
		 		// Runs only after establishPersistentConnection(), in the same order as the
		 		// analytics client.
		 		callWebService(webServiceName, methodName, request);
				
	}

}
