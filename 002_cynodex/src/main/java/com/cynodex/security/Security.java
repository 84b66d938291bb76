/*
 * Encrypts and decrypts with AES using a Base64 key given by the caller, encrypts with an RSA
 * public key held as Base64 X.509 text, and encrypts with an AES key read from
 * FrameworkSettingsManager. The static initializer parses the embedded key once, when the class
 * loads, into publicKey, and only encryptUsingCynodexPublicKey reads it. Every method returns a
 * String, with binary ciphertext carried as Base64 text, and every method logs a cipher failure
 * and rethrows it as ApplicationException.
 */
package com.cynodex.security;

import android.util.Base64;

import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains methods to encrypt and decrypt using AES. Further it contains mehtods to encrypt using the static associated 
 * 	certificate's static internal public key.
 */
public class Security
{
	private static String	encodedPublicKey	= "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAkE55K5oE/gRCDc4+1rdHaMyRnqAl1/yOVHS5IFMCHTgnBOoLtVN2y41Fd5GdJgXunEs/rbcalC3Udt0lSe4rurqXqJYcjGb7LbWv+HX1iVksTQlCLcuUHzU1p9sW17FufN6NDrYLL7tdnxaKGkXyxhm/IxHsPWZex5VpY0xoEwIDAQAB";
	/**
	 * Stays null if the static block fails; encryptUsingCynodexPublicKey then fails at cipher init
	 * and reports an ApplicationException.
	 */
	private static PublicKey publicKey         = null;
	
	static{
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			// The text is Base64 of an X.509 SubjectPublicKeyInfo structure, so it is decoded
			// first and wrapped in X509EncodedKeySpec before KeyFactory builds an RSA PublicKey
			// from it.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT));
			publicKey = keyFactory.generatePublic(publicKeySpec);
		}
		catch (Exception e) {
	        // Failure is only logged, so the class still loads and the AES methods, which never
	        // read publicKey, keep working.
	        Logger.log(Logger.LEVEL_ERROR, Security.class.getName(), "static block", "Exception: " + e.getMessage());
        }
	}

	/**
	 * The key must be the bytes of Base64 text, not raw key bytes, and the ciphertext comes back
	 * as Base64 text; a null or empty key or input returns "" instead of throwing.
	 */
	public final static String encryptAES(byte[] key, byte[] input) throws ApplicationException {
        
        if (key == null || key.length <= 0)
        {
            return "";
        }
        
        if (input == null || input.length <= 0)
        {
            return "";
        }

        // Decoding must give 16, 24 or 32 bytes, the AES key sizes, or cipher.init throws and the
        // caller gets ApplicationException; for example, 24 Base64 characters ending in "=="
        // decode to 16 bytes.
        key = Base64.decode(new String(key), Base64.DEFAULT);

        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            
            // Plain "AES" leaves mode and padding to the provider's default, while decryptAES
            // names AES/ECB/PKCS5Padding, so a round trip works only where that default is the
            // same.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            
            byte[] bytes = cipher.doFinal(input);
            // Base64.DEFAULT puts line breaks into long output, and decryptAES decodes with the
            // same flag.
            String encString = new String(Base64.encode(bytes, Base64.DEFAULT));
            return encString;
        }
        catch(Exception e)
        {
            String error = "Exception caught while encrypting: " + e.getMessage();
            Logger.e(error, e);
            throw new ApplicationException(Security.class.getName(), "encryptAES", error);
        }
	}

    /**
     * Reverse of encryptAES: input is Base64 ciphertext text, decoded before decryption, and the
     * plaintext bytes become a String in the platform default charset.
     */
    public static String decryptAES(byte[] key, byte[] input) throws ApplicationException {
        
        if (key == null || key.length <= 0)
        {
            return "";
        }
        
        if (input == null || input.length <= 0)
        {
            return "";
        }

        key = Base64.decode(new String(key), Base64.DEFAULT);

        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    		cipher.init(Cipher.DECRYPT_MODE, keySpec);
    		byte[] bytes = cipher.doFinal(Base64.decode(new String(input), Base64.DEFAULT));
			return new String(bytes);
        }
        catch(Exception e)
        {
            String error = "Exception caught while decrypting: " + e.getMessage();
            Logger.e(error, e);
            throw new ApplicationException(Security.class.getName(), "decryptAES", error);
        }
    }

    /**
     * Encrypts the default-charset bytes of input as one RSA PKCS#1 v1.5 block with publicKey;
     * input too long for one block, a null input or a null publicKey all end in
     * ApplicationException.
     */
    public static String encryptUsingCynodexPublicKey(String input) throws ApplicationException
	{
		try {
			Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] bs = cipher.doFinal(input.getBytes());
			return new String(Base64.encode(bs, Base64.DEFAULT));
		}
		catch(Exception e)
        {
            String error = "Exception caught while encrypting: " + e.getMessage();
            Logger.e(error, e);
            throw new ApplicationException(Security.class.getName(), "encryptUsingCynodexPublicKey", error);
        }
	}
    
    
    
    /**
     * Works like encryptAES, but the key comes from FrameworkSettingsManager rather than the
     * caller, and there is no empty-input guard.
     */
    public final static String encryptAESWithPadding(byte[] input) throws ApplicationException 
    {  
        
    	String aesSecurityKey = "";
    	
        try 
        { 
            FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance(); 
            aesSecurityKey = frameworkSettingsManager.getSecKey();
            // Keeps only the text after the last colon, so "prefix:KEYTEXT" becomes "KEYTEXT"; a
            // value with no colon is kept whole, because lastIndexOf gives -1 and the start index
            // becomes 0.
            aesSecurityKey = aesSecurityKey.substring(aesSecurityKey.lastIndexOf(":") + 1, aesSecurityKey.length());
        } 
        catch (DBException e) 
        {
        	// The key then stays "", decodes to an empty array, and the SecretKeySpec constructor
        	// below throws, which is caught and reported as ApplicationException.
        	Logger.e("DBException caught while retrieving AES key from FrameworkSettings table." + e.getMessage());
        }
        
    	byte[] key = Base64.decode(new String(aesSecurityKey.getBytes()), Base64.DEFAULT);
        
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            
            byte[] bytes = cipher.doFinal(input);
            String encString = new String(Base64.encode(bytes, Base64.DEFAULT));
            return encString;
        }
        catch(Exception e)
        {
            String error = "Exception caught while encrypting: " + e.getMessage();
            Logger.e(error, e);
            throw new ApplicationException(Security.class.getName(), "encryptAES", error); 
        }
    }
}
