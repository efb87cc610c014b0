/*
 * Reads framed replies from a stream, where each reply is a 10-character decimal length followed
 * by that many characters. A reply containing FileName leads to a readFileCompressed call through
 * the transport client. That result is Base64-decoded, inflated and written to Response_N.xml. A
 * reply containing ReplyType is written as it is. N counts down from the expected number of
 * responses, and at zero the loop ends and the client logs out. Other threads can call finish() to
 * stop the loop, or changeInputStream() to supply a new stream after an IOException.
 */
package com.belnovia.standaloneanalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.output.ByteArrayOutputStream;

//==========================================================================================
/**
 * Thread that reads length-prefixed replies from the persistent connection's
 * input stream and writes the expected responses to files in the output path.
 */
public class NBHTTPTransportListenerThread extends Thread
{
	/**
	 * Guarded by _shouldExitLock and checked once per loop pass, so a thread blocked in a read
	 * sees it only after that read returns.
	 */
	private boolean	_shouldExit;

	private Object	_shouldExitLock;

    private InputStream  _in;    
    private Reader	_reader;

	/**
	 * Monitor that changeInputStream() notifies; run() waits on it for up to 5 seconds while _in
	 * is null.
	 */
	private Object	_inputStreamWaitObject;
	private NBHTTPTransportClient _transportClient = null;
	
	/**
	 * Holds the text of the first reply, whatever its type.
	 */
	public String	_transportId = null;
	/**
	 * Counts down once per written response and doubles as N in the file name, so with 3 expected
	 * the files are Response_3, Response_2 and Response_1.
	 */
	private int nexpectedResponses = 0;
	private String outputFilePath;
	
	private static final int BUFFER_SIZE = 8192;

	public NBHTTPTransportListenerThread(
		InputStream in_,
		NBHTTPTransportClient transportClient_,
		int expectedResponses,
		String outputFilePath_)
	{
		_in = in_;
		_shouldExit = false;
		// Distinct Integer instances used only as monitors.
		_shouldExitLock = new Integer(1);
		_transportClient = transportClient_;
		_inputStreamWaitObject = new Integer(1);
		_reader = new InputStreamReader(_in);
		nexpectedResponses = expectedResponses;
		outputFilePath = outputFilePath_;
	}

	public void changeInputStream(InputStream in_)
	{
		System.out.println("NBHTTPTransportListenerThread.changeInputStream(): Changing input stream and "
							+ "waking fellow up");
		// Both the stream and its reader are replaced, since run() reads only through _reader.
		_in = in_;
		_reader = new InputStreamReader(_in);
		synchronized (_inputStreamWaitObject)
		{
			_inputStreamWaitObject.notify();
		}
	}

	public void finish()
	{
		synchronized (_shouldExitLock)
		{
			_shouldExit = true;
		}
	}

	public void run()
	{
		boolean	doExit = false;
		//Starting a loop to read the available stream
		
        
        char[] tempBuffer = new char[BUFFER_SIZE];

        // Lets the loop tell the first reply apart, so it can be saved as _transportId.
        int nReplyCount = 0;
        while (!doExit)
		{
			//Am I supposed to exit at this loop
			synchronized (_shouldExitLock)
			{
				if (_shouldExit)
				{
					System.out.println("NBHTTPTransportListenerThread.run(): Have been told to exit");
					doExit = true;
					break;
				}
			}
            try
            {
				// Waits until notified or for 5 seconds, then goes on to read from _reader either
				// way.
				synchronized (_inputStreamWaitObject)
				{
					// After a broken pipe, wait for changeInputStream() to hand on a new stream
					if (_in == null)
						_inputStreamWaitObject.wait(5000);
				}
				StringBuffer buffer = new StringBuffer();
				int nTotChar = 0;

				//Step-1:Read 10 characters of number. Write these characters to buffer
				char[] buf = new char[10];
				// read may return fewer than 10 characters, and the remaining slots stay as NUL
				// characters.
				int nReadChar = _reader.read(buf, 0, 10);
				// break leaves the loop, so logout() below still runs.
				if (nReadChar == -1)
				{
					System.out.println("NBHTTPTransportListenerThread.run(): The server has closed the stream");
					break;
				}
				
				try {
					System.out.println("buf#########"+ new String(buf));
					// If only part of the prefix arrived, the NUL characters make parsing fail and
					// the catch branch reads the rest. For example, "0000" read first plus
					// "001234" read there gives "0000001234", which is 1234. A second parse
					// failure reaches the NumberFormatException handler, and that reply is
					// skipped.
					nTotChar = Integer.parseInt(new String(buf));
				}catch (Exception e) {
				
					System.out.println("NBHTTPTransportListenerThread.run(): Error while parsing :" + buf );
					System.out.println("Error while reading the response Stream from JBOSS server");				
					e.printStackTrace();
					char[] buf2 = new char[10 - nReadChar];
					StringBuffer sbuffer = new StringBuffer();
					sbuffer.append(buf, 0, nReadChar);
					readNCharsFromReader(_reader, buf2, sbuffer, buf2.length);
					System.out.println("buf2 >>>>>"+ new String(buf2));
					System.out.println("sbuffer >>>>>"+ sbuffer.toString());
					nTotChar = Integer.parseInt(sbuffer.toString());
					nReadChar = 10;
				}
				
				if (nReadChar != 10)
					System.out.println("NBHTTPTransportListenerThread.run(): Unable to read 10 Characters");
				//Step-2:Read the reply-xml from the inputstream
				int read = readNCharsFromReader(_reader, tempBuffer, buffer, nTotChar);
				if (read != nTotChar) {
					System.out.println(  "NBHTTPTransportListenerThread.run(): Some error in stream");
				}
                String theString = buffer.toString();
                // FileName is tested before ReplyType, so a reply with both takes the file path; a
                // reply with neither is not written and does not count toward the total.
                if (theString.contains("FileName")){
            		String fileName = RSUtils.getAttributeValue(theString, "FileName");
            		
            		LinkedHashMap inputParams = new LinkedHashMap();
    				inputParams.put("filePath", fileName);
            		// Uses the static fields of BelnoViaDetailedIndicsStandAlone, which its main
            		// sets; when that main has not run, they are null.
            		String endpoint = "http://" + BelnoViaDetailedIndicsStandAlone.hostName + ":"
    				+ BelnoViaDetailedIndicsStandAlone.portNo + "/jboss-net/services/DetailedIndicatives";
            		
            		String compressed = _transportClient.sendWebServiceRequest(inputParams, "DetailedIndicatives", endpoint, "readFileCompressed");
            		
            		String uncompressed = decompressUsingCommonsIO(compressed);
            		
            		// The file name uses the count before it is decremented.
            		if (RSUtils.writeStringToFile(uncompressed, new File(outputFilePath + "/" + "Response_" + nexpectedResponses + ".xml")) != null)
            			System.out.println("Response written to " + (outputFilePath + "/" + "Response_" + nexpectedResponses + ".xml"));
            		nexpectedResponses--;
            		if (nexpectedResponses == 0){				
    					doExit = true;
    				}
                } else if(theString.contains("ReplyType")) {
                	RSUtils.writeStringToFile(theString, new File(outputFilePath + "/" + "Response_" + nexpectedResponses + ".xml"));
            		nexpectedResponses--;
            		if (nexpectedResponses == 0){				
    					doExit = true;
    				}
                }
                
				if (nReplyCount == 0)
                {
					// Save the first reply as _transportId
					_transportId = theString;
				}
				nReplyCount++;
			}
            catch (NumberFormatException nfe)
            {
            	nfe.printStackTrace();
            	System.out.println("Continue with other responses");
			}
			catch (IOException e)
			{
				System.out.println("NBHTTPTransportListenerThread.run(): Pipe-broken: " + e);
				//Not exiting out of the loop
				_in = null;
				continue;
			}catch(Exception genExcpn) {
				genExcpn.printStackTrace();
			}
		}// -- {End} while (!doExit) ->
		// Runs however the loop ended: finish(), end of stream or reaching the expected count.
		_transportClient.logout();
        _in = null;

	}//-------------------- {End} run() method --------------------//
    
    /**
     * Base64-decodes the message, then inflates it in 4096-byte chunks until inflate returns 0,
     * and decodes the bytes with the platform charset. On a DataFormatException it returns an
     * empty string.
     */
    public static String decompressUsingCommonsIO(String message) {
		Inflater inflater = new Inflater();
		byte[] rv = new byte[0];
		try {
			inflater.setInput(Base64.decodeBase64(message));
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int inflatedDataLength;
			while ((inflatedDataLength = inflater.inflate(buffer)) > 0)
				baos.write(buffer, 0, inflatedDataLength);
			
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			rv = baos.toByteArray();
			
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		// Frees the Inflater's native resources on both the success and the failure path.
		inflater.end();
        return new String(rv);
    }
    
    /**
     * Reads exactly nChars characters in chunks no larger than tempBuffer. With an 8192 buffer,
     * 20000 characters arrive as reads of 8192, 8192 and 3616. It returns nChars on success and -1
     * at end of stream, with any partial text already appended; zero or a negative count returns
     * at once.
     */
    public static int readNCharsFromReader(
    		Reader reader,
    		char[] tempBuffer,
    		StringBuffer tempStringBuffer,
    		int nChars)
    throws IOException
    {
    	System.out.println("StreamUtilities.readNCharsFromReader : NEW : reading " + nChars + " bytes");
    	int nCharsLeft = nChars;
    	while (nCharsLeft > 0)
    	{
    		int actualRead = 0;
    		
    		int acceptableSize = (nCharsLeft > tempBuffer.length) ? tempBuffer.length : nCharsLeft;
    		
    		System.out.println("StreamUtilities.readNCharsFromReader : Expected Bytes "+nCharsLeft);
    		actualRead = reader.read(tempBuffer, 0, acceptableSize);
    		
    		if (actualRead == -1)
    		{
    			return -1;
    		}
    		nCharsLeft -= actualRead;
    		
    		tempStringBuffer.append(tempBuffer, 0, actualRead);
    	}
    	System.out.println("StreamUtilities.readNCharsFromReader() : read " + nChars + " bytes");
    	
    	return nChars;
    }

}// -- {End} class NBHTTPTransportListenerThread -------------------//
