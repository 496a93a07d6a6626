/*
 * Holds a name and a value string, both public and set together by the constructor.
 */
package com.peltanor.textprinter;

public class CommandParamValue {
	public String name="";
	public String value="";
	
	public CommandParamValue(String n,String v){
		name=n;value=v;
	}
}
