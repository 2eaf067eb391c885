/*
 * Sends JSON to the purchase server at baseUrl/appName/method/ and turns every failure into a
 * PurchaseException with a negative code. Subclasses build requests in getProductIds and
 * verifyPurchase and pass them to requestWithRetry, which loops over sendRequest and retries only
 * code -2005. The setters and enableTrustAll change fields that sendRequest reads on each call, so
 * they take effect from the next request onward.
 */
package com.telteno.billing.v3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

//Client for the purchase server API.
public abstract class PurchaseServerClient {
	protected boolean logEnabled = true;
	/**
	 * getEntry reads this map without a null check, so it must be set before getEntry is called.
	 */
	protected Map entries = null;
	private String baseUrl;
	private String appName;
	protected String apiKey;
	private boolean trustAllCertificates;
	
	//Initialize base url, app name and api key.
	protected PurchaseServerClient(String baseUrl,String appName, String apiKey) {
		this.baseUrl = baseUrl;
		this.appName = appName;
		this.apiKey = apiKey;
	}
	
	//Get an entry by a key.
	public final Map getEntry(String key) {
		// Returns null for an absent key; a present key whose value is not a Map fails the cast
		// with ClassCastException.
		return entries.containsKey(key) ? (Map)entries.get(key) : null;
	}
	
	//Set base url.
	public final void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
	
	//Enable a dedicated TLS context for https connections.
	public final void enableTrustAll() {
		trustAllCertificates = true;
	}
	
	//Set app name for the client.
	public final void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	//Request with retry; only connection failures (-2005) are retried.
	protected final JSONObject requestWithRetry(String method, JSONObject data)
			throws PurchaseException {
		PurchaseException ex = null;
		// Makes up to 10 attempts with a 5 second pause between them and none after the last, so
		// nine pauses add 45 seconds on top of the per-attempt timeouts.
		for(int i = 0; i < 10; ++i) {
			try {
				return sendRequest(method, data);
			} catch(PurchaseException e) {
				ex = e;
				// -2005 comes from an IOException or a missing response code in sendRequest; any
				// other code, such as -2001 for a non-200 status, is rethrown at once.
				if(ex.getError().code == -2005) {
					if(i != 10 - 1) {
						try {
							Logger.error("PurchaseServer", "connection failed, retry");
							Thread.sleep(5 * 1000);
						} catch (InterruptedException e1) {
							Logger.error("PurchaseServer", e1.toString());
						}
					}
				} else {
					throw ex;
				}
			}
		}
		Logger.error("PurchaseServer", "no more retries");
		// Reaching this point means every attempt failed with -2005, so ex holds the error from
		// the last one.
		throw ex;
	}
	
	//Send an API request.
	private JSONObject sendRequest(String method, JSONObject data)
			throws PurchaseException {
		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			URL url = null;
			// For example, with app name FSMS and method getProducts the path ends in
			// /FSMS/getProducts/; a null baseUrl formats as the text null and fails as -2006.
			url = new URL(String.format("%s/%s/%s/", baseUrl, appName, method));
			
			connection = (HttpURLConnection) url.openConnection();		
			// With trust-all set on an https URL, the connection gets a fresh TLS context and the
			// default hostname verifier; init with null key and trust managers makes the JVM
			// defaults apply.
			if(url.getProtocol().toLowerCase().equals("https") && trustAllCertificates) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
				httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		        SSLContext context = SSLContext.getInstance("TLS");
		        context.init(null, (TrustManager[]) null, new SecureRandom());
		        httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		    }
			
			// Null data sends no body; writing a body turns the default GET request into a POST.
			if (data != null) {
				connection.setDoOutput(true);
			}
				
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
				
			if (data != null) {
				output = connection.getOutputStream();
				output.write(data.toString().getBytes("UTF-8"));
			}	
			
			// getResponseCode gives -1 when no valid status line is received, which is reported as
			// -2005 so requestWithRetry retries it.
			int responseCode = connection.getResponseCode();
			if (responseCode == -1) {
				Logger.error("PurchaseServer", "no valid response code, connection break or froyo keepalive bug");
				throw new PurchaseException(-2005 ,"no valid response code, connection break or froyo keepalive bug");
			}
			if(responseCode == 200)
			{
				input = connection.getInputStream();
			}
			else
			{
				// A non-200 reply is read from the error stream so its body can be logged and
				// carried as the -2001 message.
				input = connection.getErrorStream();
			}
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			
			// Lines are joined without separators, and reading stops at end of stream or as soon
			// as ready() reports nothing buffered.
			do {
				line = reader.readLine();
				if(line == null)
					break;
				result.append(line);
			} while(reader.ready());
			String response = result.toString();
			log(String.format("%d\n%s", responseCode, response));

			if(responseCode != 200) {
				throw new PurchaseException(-2001, response);
			}
			// A 200 body that is not a JSON object raises JSONException, which is mapped to -2002.
			return new JSONObject(response);
		} 
		catch (MalformedURLException ex) { 
			// -2006 covers setup failures, a bad URL or a TLS context error, and requestWithRetry
			// does not retry these.
			throw new PurchaseException(-2006, ex.toString()); 
		}
		catch (IOException ex) { 
			throw new PurchaseException(-2005, ex.toString());
		} 
		catch (JSONException ex) { 
			throw new PurchaseException(-2002, ex.toString());	
		}
		catch (NoSuchAlgorithmException ex) { 
			throw new PurchaseException(-2006, ex.toString()); 
		} 
		catch (KeyManagementException ex) { 
			throw new PurchaseException(-2006, ex.toString()); 
		}
		finally {
			// Runs on both the success and the failure path; errors while closing are only
			// printed.
			if (output != null) {
				try { 
					output.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try { 
					input.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	//Debug log method.
	protected final void log(String content) {
		if(logEnabled)
			Logger.debug("PurchaseServer", content);
	}
	
	//Get purchase products from backend server.
	protected abstract List getProductIds() throws PurchaseException;
	
	//Let backend server verify the purchase.
	protected abstract boolean verifyPurchase(String signedData, String signature);
}
