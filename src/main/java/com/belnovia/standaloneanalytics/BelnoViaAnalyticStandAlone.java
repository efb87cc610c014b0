/*
 * Command-line client that logs in through the server's Authentication service, opens a persistent
 * connection and sends the contents of a request file to the PortfolioAnalytics service. The six
 * positional arguments are user, password, host, port, request file path and output path; with
 * fewer than six, main throws ArrayIndexOutOfBoundsException before anything is sent.
 */
package com.belnovia.standaloneanalytics;

import java.util.LinkedHashMap;


public class BelnoViaAnalyticStandAlone {

	public static void main(String[] args) {
		 String userId = args[0];
		 String password = args[1];
		 String hostName = args[2];
		 String portNo = args[3];
		 String requestFile = args[4];
		 String outputPath = args[5];
		 String webServiceName = "AnalyticService";
		 String methodName = "serviceRequest";
		 NBHTTPTransportClient _transportClient =  new NBHTTPTransportClient("http://", hostName, portNo, userId, password, "/tmp/", true, 1, outputPath);
		 String endpoint = "http://" + hostName + ":" + portNo + "/jboss-net/services/Authentication";
		 		_transportClient.authenticate(userId, password, endpoint, "getTicketString");
		 		// A null ticket only skips this message; the run still goes on to connect and
		 		// send.
		 		if (_transportClient.getUserId() != null)
		 			System.out.println("Authentication success!!!!!!!!!!!");
		 		_transportClient.establishPersistentConnection();
		 		
		 		String request = RSUtils.readFileAsString(requestFile);
		 		
		 		// These values come from the client after authenticate(), so they are only filled
		 		// once that call has succeeded.
		 		LinkedHashMap inputParams = new LinkedHashMap();
				inputParams.put("userId", _transportClient._userIdNumber);
				inputParams.put("companyId", _transportClient._companyId);
				inputParams.put("ticket", _transportClient.getUserId());
				inputParams.put("request", request);
				endpoint = "http://" + hostName + ":"
						+ portNo + "/jboss-net/services/PortfolioAnalytics";
		 		_transportClient.sendWebServiceRequest(inputParams, webServiceName, endpoint,
		 				methodName);
	}

}
