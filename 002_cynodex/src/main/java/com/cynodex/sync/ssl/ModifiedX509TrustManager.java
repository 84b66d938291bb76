/*
 * Wraps the platform's default X.509 trust manager so that client checks and accepted issuers go
 * straight to it, while a failed server check starts a trust step for the server's leaf
 * certificate. In the HTML5 framework and in auto-trust mode the certificate is recorded at once
 * through trustCertificate. Otherwise a dialog lets the user accept or cancel. Every branch
 * rethrows the failure, so the current handshake fails and a later attempt is needed. The static
 * flags isAccepted and isCertificateDialogOpen are shared by all instances and read elsewhere.
 * saveCertificate stores the accepted certificate as PEM in LoginParameters and in shared
 * preferences.
 */
package com.cynodex.sync.ssl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import com.cynodex.core.RuntimeEngine;
import com.cynodex.logger.Logger;
import com.cynodex.login.LoginParameters;
import com.cynodex.ui.LoginActivity;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UITheme;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

/**
 * <p> Custom implementation of {@link X509TrustManager} interface. This shows a dialog asking the user to proceed before trusting the certificate.</p>
 */
public class ModifiedX509TrustManager implements X509TrustManager 
{
	
	/**
	 * Set by the constructor to the first X509TrustManager of the default factory; it stays null
	 * if the factory throws or returns none.
	 */
	private X509TrustManager defaultTrustMgr;
	/**
	 * Static, so one instance's decision is seen through isCertificateAccepted by all callers; set
	 * true once a certificate is recorded and false when the user cancels the dialog.
	 */
	private static boolean isAccepted = false;
	/**
	 * Marks that a trust prompt is in progress; the dialog buttons and the recording paths clear
	 * it.
	 */
	public static boolean isCertificateDialogOpen = false;
	public static boolean isAlreadyTrusted = true;

	/**
     * Constructor creates a TrustManager object and initializes the default trust manager.
     */
    public ModifiedX509TrustManager () 
    {
        // Starts as a one-element array holding null, so the loop below still runs when the
        // factory throws, finds no X509TrustManager and leaves defaultTrustMgr null.
        TrustManager tm[] = { null };
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            // A null KeyStore makes the factory use the system's default trust store.
            tmf.init ((KeyStore) null);
            tm = tmf.getTrustManagers ();
        } 
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } 
        catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Only the first X509TrustManager is kept; the early return skips the rest.
        for (int i = 0; i < tm.length; i++) 
        {
            if (tm[i] instanceof X509TrustManager) 
            {
                defaultTrustMgr = (X509TrustManager) tm[i];
                return;
            }
        }
    }

    /**
     * Returns whether the certificate is accepted
     *
     */
    public static boolean isCertificateAccepted()
    {
    	return isAccepted;
    }    
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException 
    {
        this.defaultTrustMgr.checkClientTrusted (chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
    {
    	// The leaf certificate comes first in the chain, and it is the one shown to the user and
    	// saved.
    	X509Certificate cert = chain[0];
    	
        try 
        {
            // Any Exception from the default check, not only CertificateException, leads to the
            // trust handling below.
            defaultTrustMgr.checkServerTrusted (chain, authType);
        } 
        catch (Exception ce) 
        {
        	// The HTML5 path records the certificate again here without a context, so it is saved
        	// even when trustCertificate finds no context and only shows a toast.
        	if(RuntimeEngine.getInstance().isHTML5Framework())
        	{
        		trustCertificate(cert);
        		isAccepted = true;
        		saveCertificate(cert);
        		isCertificateDialogOpen = false;
        	}
        	else if(LoginParameters.isAutoTrustCertificate())
        	{
        		trustCertificate(cert);
        	}
        	else
        	{
        		showTrustCertificateDialog(cert);
        	}
        	// Thrown after every branch, including acceptance, so the connection in progress
        	// always fails; the toast in trustCertificate asks the user to try again.
        	throw new CertificateException(ce);
        }
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() 
    {
        return this.defaultTrustMgr.getAcceptedIssuers ();
    }
    
    /**
     * Builds PEM text by Base64-encoding the DER bytes and placing them between the BEGIN and END
     * CERTIFICATE markers.
     */
    private String convertToPem(X509Certificate cert) throws CertificateEncodingException  {
        Base64 encoder = new Base64 ();
        String cert_begin = "-----BEGIN CERTIFICATE-----\n";
        String end_cert = "\n-----END CERTIFICATE-----";

        byte[] derCert = cert.getEncoded();
        String pemCertPre = new String(encoder.encode(derCert));
        String pemCert = cert_begin + pemCertPre + end_cert;
        return pemCert;
    }
    
    /**
     * The default certificate trust procedure. The Certificate is accepted by default. But this leaves a pop-up notification to the user displaying the information.
     */
    private void trustCertificate(X509Certificate certificate)
    {
		isCertificateDialogOpen = true;
		Context context;
		// A custom login screen supplies its own context; otherwise the static LoginActivity
		// instance is used, which may be null.
		if (LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM.equals(LoginParameters.getLoginScreenType())) 
	    {
    		context = LoginParameters.getContext();
	    }
		else
		{
			context = LoginActivity.loginActivity;
		}
        if (context != null) 
        {
        	 SimpleDateFormat dateFormat = new SimpleDateFormat(
		              "dd-MM-yyyy");
			 String issuedTo = "";
			 String validFrom = dateFormat.format(certificate
		              .getNotBefore()); // issued from
			 String validTo = dateFormat
		              .format(certificate.getNotAfter());
			 String issuedBy = "";
			 // Takes the first "CN=" part of the subject DN split on ", "; for "CN=example.org,
			 // O=Org" issuedTo becomes "Issued to: example.org", and it stays empty when there is
			 // no CN.
			 for (String string : certificate.getSubjectDN().toString()
		              .split(", ")) {
		            if (string.startsWith("CN=")) {
		              issuedTo = "Issued to: " + string.substring(3);
		              break;
		            }
			 }
		          
	         for (String string : certificate.getIssuerDN().toString()
	                .split(", ")) {
	              if (string.startsWith("CN=")) {
	                issuedBy = "Issued by: " + string.substring(3);
	                break;
	              }
	         }		
	     	 // Gives, for example, "Issued to: a\nIssued by: b\nValid from 01-02-2020 to
	     	 // 01-02-2021".
	     	 String certificate_info = issuedTo + "\n" + issuedBy + "\n"
	                + "Valid from " + validFrom + " to " + validTo;
			 Logger.i("Trusting Certificate: " + certificate_info);
        			 
			 isAccepted = true;
			 saveCertificate(certificate);
			 isCertificateDialogOpen = false;
			 Toast.makeText(context, "We trust the certificate now. Please try again.", Toast.LENGTH_LONG).show();
        }
        else
        {
        	// Without a login context nothing is recorded and isAccepted is unchanged; only the
        	// SERVER_CERTIFICATE_UPDATED message is shown using the application context.
        	context = FrameworkHelper.getApplicationContext();
        	String trustMsgForCertificateUpdated = MessageHelper.getInstance().getValue("SERVER_CERTIFICATE_UPDATED");
        	Toast.makeText(context, trustMsgForCertificateUpdated, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Custom certificate trust procedure. User may choose to accept/reject the certificate.
     */
    private void showTrustCertificateDialog(X509Certificate certificate)
    {
		Context context;
		if (LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM.equals(LoginParameters.getLoginScreenType())) 
	    {
    		context = LoginParameters.getContext();
	    }
		else
		{
			context = LoginActivity.loginActivity;
		}
        if (context != null) 
        {
        	final MessageHelper messageHelper = MessageHelper.getInstance();
        	 SimpleDateFormat dateFormat = new SimpleDateFormat(
		              "dd-MM-yyyy");
			 String issuedTo = "";
			 String validFrom = dateFormat.format(certificate
		              .getNotBefore()); // issued from
			 String validTo = dateFormat
		              .format(certificate.getNotAfter());
			 String issuedBy = "";
			 for (String string : certificate.getSubjectDN().toString()
		              .split(", ")) {
		            if (string.startsWith("CN=")) {
		              issuedTo = "Issued to: " + string.substring(3);
		              break;
		            }
			 }
		          
	         for (String string : certificate.getIssuerDN().toString()
	                .split(", ")) {
	              if (string.startsWith("CN=")) {
	                issuedBy = "Issued by: " + string.substring(3);
	                break;
	              }
	         }		
	     	 final String certificate_info = issuedTo + "\n" + issuedBy + "\n"
	                + "Valid from " + validFrom + " to " + validTo;
			      
	         // The context must be an Activity; any other context throws ClassCastException, which
	         // the catch below logs, and no dialog appears.
	         try {
	        	 final X509Certificate certificateToAdd = certificate;
	        	 final Context cntxt = context;
	        	 ((Activity) context).runOnUiThread(new Runnable()
	        	{
	        		@Override
	        		public void run()
	        		{
	        			 // Runs on the UI thread because dialogs must be built there;
	        			 // checkServerTrusted throws without waiting for the user's answer.
	        			 AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
	        			 builder.setTitle(messageHelper.getValue("CERTIFICATE_TRUST"));
					     builder.setMessage(certificate_info);
			         	 builder.setPositiveButton(messageHelper.getValue("CERTIFICATE_OK"), new DialogInterface.OnClickListener() 
			         	 {
				         	public void onClick(DialogInterface dialog, int which) 
				         	{
				         		// Accepting records and saves the certificate; it takes effect
				         		// only on a later connection, since this handshake has already
				         		// failed.
				         		isAccepted = true;
				         		saveCertificate(certificateToAdd);
				         		isCertificateDialogOpen = false;
					         	dialog.dismiss();
				         	}
			         	 });
					
				         builder.setNegativeButton(messageHelper.getValue("CERTIFICATE_CANCEL"), new DialogInterface.OnClickListener() 
				         {
				         	public void onClick(DialogInterface dialog, int which) 
				         	{
				         		// Cancelling clears acceptance but leaves any previously saved
				         		// certificate in place.
				         		isAccepted = false;
				         		dialog.dismiss();
				         		isCertificateDialogOpen = false;
				         	}
				         });
			         	
				         final AlertDialog dialog = builder.create();
				         // Neither back nor an outside touch closes the dialog, so it ends only
				         // through the two buttons.
				         dialog.setCancelable(false);
				         dialog.setCanceledOnTouchOutside(false);
				         // Showing a dialog on a finishing Activity fails, so it is skipped in
				         // that case.
				         if(!((Activity) cntxt).isFinishing())
				         {
				        	 dialog.show();
				         }
				         
				         isCertificateDialogOpen = true;
				         // Tint the dialog buttons with the theme colours
			         	 Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			         	 // AlertDialog creates its buttons only when shown, so they are null when
			         	 // show was skipped.
			         	 if(positiveButton != null)
			         	 {					         
				             positiveButton.setTextColor(UITheme.getColorPrimary());
			         	 }
				         Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				         if(negativeButton != null)
				         {					         
				        	 negativeButton.setTextColor(UITheme.getDividerColor());
				         }
	        		}	
	        	});
	         
	         } catch (Exception e) {
	        	 Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "showTrustCertificateDialog" , e.getMessage());
			}
        }
    }

    private void saveCertificate(X509Certificate certificate)
    {
    	try
		{
			String certString = convertToPem(certificate);
			LoginParameters.setSSLCert(certString);
			// Mode 0 is Context.MODE_PRIVATE; the preferences come from
			// LoginParameters.getContext() whatever context was used for the prompt.
			SharedPreferences certPreference = LoginParameters.getContext().getSharedPreferences("SSL_CERTIFICATE", 0);
			SharedPreferences.Editor editor = certPreference.edit();
			editor.putString("SSL_CERTIFICATE", certString);
	        editor.apply();
		} catch (CertificateEncodingException e) {
			// On an encoding failure nothing is stored, while the callers have already set
			// isAccepted.
			e.printStackTrace();
		}
    }
    
}
