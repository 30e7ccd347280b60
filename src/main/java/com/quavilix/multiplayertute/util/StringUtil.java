/*
 * Static text and number helpers with no shared state: random and tolerant integer parsing,
 * substring edits, e-mail format checks, word wrapping into four lines, name shortening by the
 * screen density read from GlobalBean, DES encryption of strings, and flattening of name/value
 * pair lists. descifrar(String,String) passes its text through getByteArray and then into
 * descifrar(byte[],String).
 */
package com.quavilix.multiplayertute.util;

import com.quavilix.multiplayertute.Dimension;

import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.message.BasicNameValuePair;

public class StringUtil {
	
	public static int getAlea(int max){
		// Returns 1..max, because the cast yields 0..max-1 before the +1; for max=6 the result is
		// 1 to 6.
		return (int) (Math.random() * (max))+1;
	}
	
	public static int parseInt(String val){
		// Any input that cannot be parsed, null included, yields -1, which cannot be told apart
		// from a real "-1".
		int ret=-1;
		try {
			ret=Integer.parseInt(val);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static String subString(String cad,String bus){
		// Skips one character past the start of the match, and if bus is absent indexOf gives -1,
		// so the whole string comes back; ("k=v","=") gives "v".
		return cad.substring(cad.indexOf(bus)+1,cad.length());
	}
	
	public static boolean validarMail(String m) {
		int x =0,pos1=0,pos2=0,z=1;
	if ((m.indexOf("@") >= 0) && (m.indexOf(".")>=0) && (m.indexOf("\n") < 0)) {
		char c1=m.charAt(0);
		if (c1=='@' || c1=='.') {z=0;}
		else {
			for (int i = 1; i < m.length(); i++){
				if (m.charAt(i) == '@') {pos1=i;}
			}
			for (int i = 1; i < m.length(); i++){
				if (m.charAt(i) == '.') {pos2=i;}
			}
			// pos1 and pos2 hold the last '@' and the last '.'; only the part before the '@' may
			// contain dots.
			String cadena1=m.substring(0,pos1);
			String cadena2=m.substring(pos1+1,pos2);
			String cadena3=m.substring(pos2+1,m.length());
			for (int i = 0; i < cadena1.length(); i++){ 
				int a1=cadena1.codePointAt(i); 
				if ((a1 > 47 && a1 < 58) || (a1 > 64 && a1 < 91) || (a1 > 96 && a1 < 123) || (a1 ==46))
					{x++;}
			}
			for (int i = 0; i < cadena2.length(); i++){ 
				int a2=cadena2.codePointAt(i); 
				if ((a2 > 47 && a2 < 58) || (a2 > 64 && a2 < 91) || (a2 >96 && a2 < 123))
					{x++;}
			}
			for (int i = 0; i < cadena3.length(); i++){ 
				int a3=cadena3.codePointAt(i); 
				if ((a3 > 47 && a3 < 58) || (a3 >64 && a3 < 91) || (a3 >96 && a3 < 123))
					{x++;}
			}
			if (x!= (m.length()-2)) {z=0;}
			else { 
				if (pos1 == 0 || pos2 == 0 || (pos1 + 2 >= pos2)) {z=0;} 
					else{ if ((m.length()-1) < (pos2+2)) {z=0;}
				}
			}
		}
	} else {z=0;}
		
return z!= 0;
	}
	
	public static String replaceCharAt(String s, int pos, char c) {
		   return s.substring(0,pos) + c + s.substring(pos+1);
		}

	public static String[] getFrases(String ori,int limite){
		String[] arrRet=new String[]{"","","",""};
		String[] arrOri=ori.split(" ");
		int act=0,iret=0; //controladores de iteración
		for(int i=0;i<arrOri.length;i++){
			// Each word costs its length plus one; with limite=10, "hola que tal amigo" reaches 5,
			// then 9, then 13, which starts slot 1 with act=4, and "amigo" brings it to 10 and
			// fits, giving {"hola que ","tal amigo ","",""}.
			act+=1+arrOri[i].length();
			if(act>limite){
				// Once slot 3 is in use, an overflowing word is dropped and act keeps growing, so
				// every later word is dropped too.
				if(iret<=2){
					//nueva frase
					iret++;
					arrRet[iret]+=arrOri[i]+" ";
					act=1+arrOri[i].length();
				}
			}else{
				arrRet[iret]+=arrOri[i]+" ";
			}
		}
		return arrRet;		
	}
	
	public static String recorta(String nombre){
		int longitud=17;
		switch(GlobalBean.getDim().getDensidad()){
		case Dimension.LDPI:
			longitud=16;
			break;
		case Dimension.MDPI:
			longitud=19;
			break;
		case Dimension.HDPI:
			longitud=19;
			break;
		case Dimension.XHDPI:
			longitud=25;
			break;
		case Dimension.XXHDPI:
			longitud=25;
			break;
		}
		String ret;
		// A longer name is cut to longitud characters, and "..." is added unless the last kept
		// character is a space; at XHDPI a 30-character name becomes its first 25 characters plus
		// "...".
		if(nombre.length()>longitud){
			if(nombre.charAt(longitud-1)==' '){
				ret=nombre.substring(0, longitud);
			}else
				ret=nombre.substring(0, longitud)+"...";
		}else
			ret=nombre;
		return ret;
	}
	public static String recorta(String nombre,int longi){
		// The per-density lengths are offsets from longi, and longi is kept when no case matches.
		int longitud=longi;
		switch(GlobalBean.getDim().getDensidad()){
		case Dimension.LDPI:
			longitud=longi-1;
			break;
		case Dimension.MDPI:
			longitud=longi+2;
			break;
		case Dimension.HDPI:
			longitud=longi+2;
			break;
		case Dimension.XHDPI:
			longitud=longi+8;
			break;
		case Dimension.XXHDPI:
			longitud=longi+8;
			break;
		}
		String ret;
		if(nombre.length()>longitud){
			if(nombre.charAt(longitud-1)==' '){
				ret=nombre.substring(0, longitud);
			}else
				ret=nombre.substring(0, longitud)+"...";
		}else
			ret=nombre;
		return ret;
	}
	
	//DES - begin
	public static String descifrar(String cadena,String clave) throws Exception
    {
		return StringUtil.descifrar(StringUtil.getByteArray(cadena),clave);
    }
	
	public static byte[] getByteArray(String texto){
		String response = texto;
        // Strips the first and last characters and parses the comma-separated bytes, so "[1, -2,
        // 3]" gives {1,-2,3}; any value outside -128..127 throws NumberFormatException.
        String[] byteValues = response.substring(1, response.length() - 1).split(",");
        byte[] bytes = new byte[byteValues.length];

        for (int i=0, len=bytes.length; i<len; i++) {
           bytes[i] = Byte.valueOf(byteValues[i].trim());     
        }	
        return bytes;
	}
	
	public static byte[] cifrar(String txt,String clave) throws Exception
	{
	    String s1,s2;
	    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	    // DESKeySpec takes the first 8 key bytes and throws InvalidKeyException if there are
	    // fewer; errors in key setup propagate, while failures in update or doFinal are logged and
	    // return null.
	    DESKeySpec kspec = new DESKeySpec(clave.getBytes());
	    SecretKey ks = skf.generateSecret(kspec); 
	    Cipher cifrado = Cipher.getInstance("DES");
	    cifrado.init(Cipher.ENCRYPT_MODE,ks);
	    try {
	        // ISO-8859-1 maps each byte to one character and back, so the ciphertext bytes survive
	        // the joining and re-encoding.
	        s1 = new String(cifrado.update(txt.getBytes()),"ISO-8859-1");
	        s2 = new String(cifrado.doFinal(),"ISO-8859-1");
	        
	    } catch (Exception e) {
	    	GlobalBean.d("Excepcion controlada cifrando: " + e.toString());
	    	return null; 
	    }
	    return (s1+s2).getBytes("ISO-8859-1");
	}
	    
	public static String descifrar(byte[] bufferCifrado,String clave) throws Exception
	{
	    String s1,s2;
	    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	    DESKeySpec kspec = new DESKeySpec(clave.getBytes());
	    SecretKey ks = skf.generateSecret(kspec);
	    Cipher cifrado = Cipher.getInstance("DES");
	    cifrado.init(Cipher.DECRYPT_MODE,ks);
	    try {
	        s1 = new String(cifrado.update(bufferCifrado),"ISO-8859-1");
	        s2 = new String(cifrado.doFinal(),"ISO-8859-1");
	    } catch (Exception e) {
	    	System.err.println("Excepcion controlada descifrando: " + e.toString());
	    	return null;
	    }
	    return s1+s2;
	}
    //DES - end
	
	public static String capitalizeFirstLetter(String original) {
	    return original.length() == 0? original : original.substring(0, 1).toUpperCase() + original.substring(1);
	}
	
	public static String listToString(List lista){
		StringBuffer ret=new StringBuffer();
		// Each element must be a BasicNameValuePair; [a=1,b=2] gives "a=1|b=2|".
		Iterator itLista=lista.iterator();
		while (itLista.hasNext()){
            BasicNameValuePair par=(BasicNameValuePair)itLista.next();
            ret.append(par.getName()+"=" + par.getValue() +"|");
		}
		return ret.toString();
	}

}
