package com.cynodex.sync.ssl;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * <p> Custom implementation of {@link HostnameVerifier} interface. The {@link #verify} method returns the value set through {@link #setAccepted}, provided the hostname matches the server certificate.</p>
 */
public class ModifiedHostNameVerifier implements HostnameVerifier{

	public ModifiedHostNameVerifier(Context context) 
	{
	}
	
	boolean bAccepted = false;
	
	/**
	 * Sets <b>true</b> and <b>false</b> to indicate whether the client has explicitly authorized access to the server before.
	 * @param acc whether access to the server is authorized
	 */
	public void setAccepted(boolean acc)
	{
		bAccepted = acc;
	}
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Both conditions must hold. Until setAccepted(true) is called every host is rejected, and
		// even then the platform default verifier still checks the hostname against the
		// certificate.
		return  bAccepted && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
