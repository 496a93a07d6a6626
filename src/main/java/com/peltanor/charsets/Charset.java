/*
 * Holds one character set as a name, its aliases and two parallel arrays, which addChar fills in
 * file order with pairs of a byte code and a Unicode value. toUnicode and fromUnicode search these
 * pairs linearly. They pass values as one-byte or two-byte arrays with the low byte first.
 * exportCharSet writes the set in the text form that CharSetManager loads.
 */
package com.peltanor.charsets;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

public class Charset{


	public String name="";
	public Vector aliases=new Vector();
	public int charCount=0;
	/**
	 * Entry i of both arrays forms one pair; only the first charCount entries are set, and a 513th
	 * addChar throws.
	 */
	public int[] charactersUnicode=new int[512];
	public int[] charactersCodes=new int[512];


	public int getCharCount(){
		return charCount;
	}
	
	/**
	 * Valid for 0 to getCharCount()-1; higher indexes below 512 return 0.
	 */
	public int getCharAt(int i){
		return charactersCodes[i];
	}	
	
	protected void addChar(int code,int unicode) {
		charactersCodes[charCount]=code;
		charactersUnicode[charCount]=unicode;
		charCount++;
	}
		
	public String getName(){
		return name;
	}
	
	protected void setName(String s){
		name=s;
	}			

	public Vector getAlises(){
		return aliases;
	}
	
	protected void addAlias(String alias) {
		aliases.addElement(alias);
	}	
	
	/**
	 * Values below 256 give one byte, while 8364 gives {172, 32} with the low byte first.
	 */
	protected byte[] toByteArray(int i) {
		byte[] b;
		if (i<256){
			b=new byte[1];
			b[0]=(byte)i;	
		}
		else {
			b=new byte[2];
			b[0]=(byte)(i%256);
			b[1]=(byte)Math.floor(i/256);						
		}
		return b;
	}

	protected int fromByteArray(byte[] b) {
		// A single byte is sign-extended, so 0xE1 reads as -31 and the callers add 256 to get 225;
		// two bytes are read unsigned, low byte first.
		int val=b[0];
		if (b.length==2){
			 val=(b[0]&0xFF)+(b[1]&0xFF)*256;
		}		
		return val;
	}		
	
	
	public byte[] toUnicode(byte[] b){
		int val=fromByteArray(b);
		if (val<0) val+=256;
		byte[] ret=null;
		// The first matching pair wins, and null means no pair matched.
		for(int i=0;i<charCount;i++){
			if (charactersCodes[i]==val){
				ret=toByteArray(charactersUnicode[i]);
				break;
			}
		}
		return ret;
	}
	
	public byte[] fromUnicode(byte[] b){
		int val=fromByteArray(b);
		if (val<0) val+=256;
		byte[] ret=null;
		for(int i=0;i<charCount;i++){
			if (charactersUnicode[i]==val){
				ret=toByteArray(charactersCodes[i]);
				break;
			}
		}
		return ret;
	}
	
	public void printCharSet(PrintStream out) throws Exception {
		
		
		out.println("Name: "+name);
		for(int i=0;i<aliases.size();i++){
			out.println("Alias: "+(String)aliases.elementAt(i));
		}
		for(int i=0;i<charCount;i++){
			// new String decodes the bytes with the platform default charset.
			out.println(Integer.toHexString(charactersCodes[i])+"  "+new String(toByteArray(charactersUnicode[i]))+" "+Integer.toHexString(charactersUnicode[i]));
		}	
	}
	
	protected void exportCharSet(PrintWriter out) throws Exception{
		out.println("name: "+name);
		for(int i=0;i<aliases.size();i++){
			out.println("pseudo: "+(String)aliases.elementAt(i));
		}
		out.println("table");
		for(int i=0;i<charCount;i++){
			out.println(Integer.toHexString(charactersCodes[i])+" "+Integer.toHexString(charactersUnicode[i]));
		}	
		out.println("etable");
		out.println("----------------------------------------");
	}
}
