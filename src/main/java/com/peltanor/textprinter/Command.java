package com.peltanor.textprinter;

import java.io.ByteArrayOutputStream;

/**
 * A printer command: its name (one of TextPrinter's CMD_ names) and its command text. In the text
 * "Esc" stands for the ESC byte, and each placeholder (such as "#" or "#CHAR#") is filled from the
 * CommandParamValue of that name.
 */
public class Command {
	public String name="";
	public String text="";

	public Command(String n,String t){
		name=n;text=t;
	}

	/**
	 * The command's bytes. A placeholder whose name ends in "CHAR#" becomes its value as one
	 * byte, any other its value as text, in which "Esc" too is the ESC byte. An empty command
	 * text gives no bytes.
	 */
	public byte[] getBytes(CommandParamValue[] params){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int i=0;
		next:
		while (i<text.length()){
			// "Esc" is tested before any parameter, so at a position where "Esc" starts no
			// placeholder can match.
			if (text.startsWith("Esc",i)){
				out.write(27);
				i+=3;
				continue;
			}
			// Parameters are tried in array order and the first match wins, so "#CHAR#" must come
			// before "#", or "#" would take its first character.
			for(int j=0;params!=null && j<params.length;j++){
				if (text.startsWith(params[j].name,i)){
					if (params[j].name.endsWith("CHAR#")){
						// The value must be a decimal number, or parseInt throws. Only its low 8
						// bits are written: 300 gives 44.
						out.write(Integer.parseInt(params[j].value));
					}
					else {
						// A value is expanded one level only: "Esc" in it becomes 27, but
						// placeholders in it stay as text.
						byte[] value=new Command("",params[j].value).getBytes(null);
						out.write(value,0,value.length);
					}
					i+=params[j].name.length();
					continue next;
				}
			}
			// Only the low 8 bits of the char are written, so characters above 255 are cut.
			out.write(text.charAt(i));
			i++;
		}
		return out.toByteArray();
	}
}
