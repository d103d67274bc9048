package com.cyteto.v20.util;

import java.math.BigInteger;

/**
 * Simple 2-way encryption.<br>
 * Allows to encrypt and decrypt a string using a password.<br>
 * Strings shorter than 10 characters are padded with spaces before encryption.
 */
public class C01 {



    /**
     * Do the whole work... (en|de)crypt.
     * Basically, all that has to be done is
     * C01.work( <scr>"encrypt"</scr>, test, NULL );
     * and 
     * C01.work( <scr>"decrypt"</scr>, encryptedtest, NULL );
     * 
     * For more security, pass a pwd string.
     */
    public static String work( String what, String text, String pwd ) {
        
        pwd = pwd==null ? new C01().getClass().getName().substring(0,10) : pwd;
        
        if (what.toUpperCase().startsWith( "E" )) {
            // encrypt
            String encpwd = encrypt (pwd, pwd);
            return encrypt( text, encpwd );
        } else {
            // decrypt
            String encpwd = encrypt (pwd, pwd);
            return decrypt( text, encpwd );
        }               
        
    }
    
    
   
    /**
     * Encrypts a string.
     * 
     */
    public static String encrypt( String data, String password) {
        
        // anknobeln, wie lang der String WAR
        BigInteger dlt = new BigInteger ("4294967295");
        BigInteger bui = new BigInteger (""+data.length());
        dlt = dlt.subtract(bui);
        
        if ( data.length()<10 ) {
            // oh, little strings get extra spaces
            data = data+"          ";
            data = data.substring(0,10);
        }
        
        BigInteger pass1 = string2Number (password);
        BigInteger data1 = string2Number(data);
        
        BigInteger data2 = data1.multiply(pass1);
        
        return data2.toString()+dlt;
        
    }
    
    
    /**
     * Decrypts a string.
     * The last 10 digits of the encrypted data hold the original length.
     * 
     */
    public static String decrypt(String data, String password) {

        // welcher der richtige string ist ...
        BigInteger dlt = new BigInteger (data.substring
                (data.length()-10));
        dlt = dlt.subtract(new BigInteger ("4294967295")).negate();
        
        BigInteger pass1 = string2Number(password);
        data = data.substring(0,data.length()-10);
        BigInteger data1 = new BigInteger (data);  
        
        BigInteger data2 = data1.divide(pass1);
        
        return number2String(data2).substring(0,dlt.intValue());
        
    }

    
    
    /**
     * Returns a number based on the given string.
     * 
     */
    public static BigInteger string2Number (String data) {
        
        BigInteger result = new BigInteger ("0");
        
        for ( int a=0; a<data.length(); a++ ) {
            BigInteger z1 = new BigInteger (
                (Short.valueOf((short)data.charAt (a)).toString()));
            z1 = z1.shiftLeft(a*(16));
            result = result.add(z1);
        }       
        
        return result;
        
    }
    
    
    
    /**
     * Returns the string behind the number.
     * 
     */
    public static String number2String (BigInteger data) {
        
        String result = "";
        BigInteger remain = new BigInteger (data.toString());
        BigInteger maxiff = new BigInteger ("65535");
        BigInteger zeroo  = new BigInteger ("0");
        

        while ( remain.compareTo(zeroo)>0 ) { 
                
            BigInteger rema1 = remain.and(maxiff);
            result += (char)rema1.shortValue();                     
            remain = remain.shiftRight(16);
        
        }
        
        return result;
        
    }          
    
}
