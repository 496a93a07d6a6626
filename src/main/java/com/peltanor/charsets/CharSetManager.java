/*
 * Builds one shared table of character sets from map files on the classpath. loadCharSets asks the
 * class loader for every location of com/peltanor/charsets/maps. For each directory or jar it
 * reads every map file with loadCharSetFile, which turns name, alias and table lines into a
 * Charset and stores it in charSetsByName under its name and each alias. getInstance creates the
 * manager on first use, so all loading happens in the constructor. exportAllCharSets walks the
 * same locations with parseCharSetFile, which reads a different source format and writes each set
 * out in the format loadCharSetFile reads.
 */
package com.peltanor.charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads every character set map found under com/peltanor/charsets/maps once, and indexes each set
 * by its name and by each alias.
 */
public class CharSetManager {

	/**
	 * Created lazily by getInstance, and stays null while the constructor keeps throwing.
	 */
	private static CharSetManager instance=null;

	private Hashtable charSetsByName=new Hashtable();
	private String[] names=new String[2000];
	private int[] lookupCodes=new int[2000];
	private int count=0;
	/**
	 * Holds each loaded set once, in load order, while charSetsByName may hold the same set under
	 * several keys.
	 */
	private Vector charSetList=new Vector();
	
	protected CharSetManager() throws Exception{
		loadCharSets();
	}
	
	/**
	 * If loading throws, the stack trace is printed and null is returned, and the next call tries
	 * to load again.
	 */
	public static CharSetManager getInstance(){
		try{
			if (instance==null){
				instance=new CharSetManager();
			}		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return instance;
	}
	
	/**
	 * Returns every key of charSetsByName, so aliases appear beside names; the order is whatever
	 * the Hashtable enumeration yields.
	 */
	public String[] getCharSetsList(){
		String[] list=new String[charSetsByName.size()];
		int i=0;
		for(Enumeration keys=charSetsByName.keys();keys.hasMoreElements();i++){
			list[i]=(String)keys.nextElement();
		}
		return list;
	}
		
	/**
	 * The name must exactly match a set name or alias, including case; an unknown name yields
	 * null.
	 */
	public Charset getCharSet(String name) {
		
		Charset cs=null;
		if(charSetsByName.containsKey(name)){
			cs=(Charset)charSetsByName.get(name);
		}
		return cs;
	}	
	
	/**
	 * Returns the text before the first space, or the whole line when there is none, so "name:
	 * CP437" gives "name:".
	 */
	protected String getFirstWord(String line) {
		String ret="";
		int p=line.indexOf(" ");
		if (p>0){
			ret=line.substring(0,p);
		}		
		else ret=line;
		return ret;
	}	
	
	/**
	 * Returns the text after the first space, trimmed, or "" when there is no space, so "name:
	 * CP437 x" gives "CP437 x"; paired with getFirstWord it steps through a line token by token.
	 */
	protected String removeFirstWord(String line) {
		String ret="";
		int p=line.indexOf(" ");
		if (p>0){
			ret=line.substring(p).trim();
		}		
		return ret;
	}	
	

	/**
	 * Writes everything to one fixed file; each set is written by exportCharSet when
	 * parseCharSetFile reaches its END CHARMAP line.
	 */
	private void exportAllCharSets() throws Exception{

		PrintWriter pw=new PrintWriter(new FileOutputStream("c:\\charsets.txt"));
		
		// Every classpath root holding the maps folder is scanned, inside a jar or as a plain
		// directory.
		Enumeration resources= this.getClass().getClassLoader().getResources("com/peltanor/charsets/maps");
		while (resources.hasMoreElements()) {
			 URL url=(URL)resources.nextElement();
			 if (url.getProtocol().equals("file")) {
				 // A directory location is listed, and each file in it is opened through a URL
				 // made by appending "/" and the file name.
				 String[] files=new File(url.toURI()).list();
				 for (int i=0;i<files.length;i++) parseCharSetFile(new URL(url+"/"+files[i]),pw);
				 continue;
			 }

			 // Any other location is treated as a jar, and every entry of the whole jar is
			 // enumerated and filtered by the maps prefix below.
			 JarURLConnection jarcon = (JarURLConnection) url.openConnection();
			 JarFile jar = jarcon.getJarFile();
		     Enumeration jarEntries = jar.entries();

		     //Load charsets from resource files
		     while (jarEntries.hasMoreElements()) {
		        JarEntry jarEntry = (JarEntry)jarEntries.nextElement();
		        //Process only entries inside maps folder
		        String entryName = jarEntry.getName();
		        String mapsPackage="com/peltanor/charsets/maps/";
		        if (entryName.startsWith(mapsPackage) && entryName.length()>mapsPackage.length()) {
		        	// The entry is reopened as a URL relative to the folder URL, for example
		        	// jar:...!/com/peltanor/charsets/maps plus "/" plus the file name.
		        	String urlStr=url.toString()+"/"+entryName.substring(mapsPackage.length());
		        	parseCharSetFile(new URL(urlStr),pw);
		        }
		     }			 
		}	
		pw.close();
	}
	

	
	private void loadCharSets() throws Exception{
	
		// Uses the same traversal as exportAllCharSets; an exception from any file stops loading
		// and propagates to the constructor.
		Enumeration resources= this.getClass().getClassLoader().getResources("com/peltanor/charsets/maps");
		
		while (resources.hasMoreElements()) {
			 URL url=(URL)resources.nextElement();
			 if (url.getProtocol().equals("file")) {
				 String[] files=new File(url.toURI()).list();
				 for (int i=0;i<files.length;i++) loadCharSetFile(new URL(url+"/"+files[i]));
				 continue;
			 }

			 JarURLConnection jarcon = (JarURLConnection) url.openConnection();
			 JarFile jar = jarcon.getJarFile();
		     Enumeration jarEntries = jar.entries();

		     //Load charsets from resource files
		     while (jarEntries.hasMoreElements()) {
		        JarEntry jarEntry = (JarEntry)jarEntries.nextElement();
		        //Process only entries inside maps folder
		        String entryName = jarEntry.getName();
		        String mapsPackage="com/peltanor/charsets/maps/";
		        // The length test skips the folder's own entry, whose name equals the prefix.
		        if (entryName.startsWith(mapsPackage) && entryName.length()>mapsPackage.length()) {
		        	String urlStr=url.toString()+"/"+entryName.substring(mapsPackage.length());
		        	loadCharSetFile(new URL(urlStr));
		        }
		     }			 
		}	
	}	
	
	/**
	 * Reads a map in which a <code_set_name> line starts a set, "% alias" lines add names, and the
	 * pairs lie between CHARMAP and END CHARMAP. The name line must come first, because the later
	 * branches use charset. go stays true only for lines that no keyword branch handled.
	 */
	private void parseCharSetFile(URL fileURL,PrintWriter pw) throws Exception{
		BufferedReader reader=new BufferedReader(new InputStreamReader(fileURL.openStream()));
		String val="";
		int code=0,uni=0;
		Charset charset=null;
		boolean gettingChartMap=false;
		
		
		while (true){
			boolean go;
			String line=reader.readLine();
			
			if (line==null) break;
			go=true;
			line=line.trim();
			
			//Get charset name
			if(line.startsWith("<code_set_name>")){
				charset=new Charset();
				line=removeFirstWord(line);
				val=getFirstWord(line);
				charSetsByName.put(val,charset);
				charSetList.addElement(charset);
				charset.setName(val);
				go=false;
				System.out.println("Loading "+val+" from "+fileURL.toString());				
			}
			
			if(line.startsWith("% alias")){
				line=removeFirstWord(line);
				line=removeFirstWord(line);
				val=getFirstWord(line);
				charSetsByName.put(val,charset);
				charset.addAlias(val);
				System.out.println("alias "+val);				
				go=false;			
			}

			if(line.startsWith("CHARMAP")){
				gettingChartMap=true;
				go=false;
			}
			if(line.startsWith("END CHARMAP")){
				gettingChartMap=false;
				charset.exportCharSet(pw);
				go=false;
			}
			// Each map row has three tokens: the first is skipped, the second is a byte code such
			// as /x41 and the third is a Unicode value such as <U0041>.
			if(go && line.length()>0 && gettingChartMap){
				code=0;
				uni=0;
				line=removeFirstWord(line);
				val=getFirstWord(line);
				// "/x41" becomes "41", which is 65. A malformed token only prints a message, so
				// code stays 0 and the pair is still added.
				if (val.startsWith("/x")){
					val=val.substring(2);
					if (val.length()==2){
						code=Integer.parseInt(val,16);
					}
					else if(val.length()==6) {
						// A two-byte code comes as "/xa1/xb2". Dropping "/x" leaves "a1/xb2", and
						// characters 0-2 plus 4-6 give "a1b2", which is 41394.
						code=Integer.parseInt(val.substring(0,2)+val.substring(4,6),16);
					}
					else System.out.print("Code length is not 2 or 6 "+val);		
				}
				else System.out.print("Not HEX value"+val+"("+line+")");
				line=removeFirstWord(line);
				val=getFirstWord(line);
				if (val.startsWith("<U")){
					// Takes the four hex digits after "<U", so "<U0041>" gives 65; a token shorter
					// than six characters makes substring throw and ends the file.
					val=val.substring(2,6);
					if (val.length()==4){
						uni=Integer.parseInt(val,16);
					}
					else System.out.print("UniCode length is not 4 "+val);								
				}
				else System.out.print("Not Unicode value");
				charset.addChar(code,uni);
			}			
		}	
		reader.close();
	}
	
	/**
	 * Reads the format that Charset.exportCharSet writes. A "name: " line starts a set, and it
	 * must precede its "pseudo: " alias lines and its table. Lines between table and etable hold
	 * two hex numbers each. A later set or alias with an existing key replaces the earlier entry
	 * in charSetsByName.
	 */
	private void loadCharSetFile(URL fileURL) throws Exception{
		BufferedReader reader=new BufferedReader(new InputStreamReader(fileURL.openStream()));
		String val="";
		int code=0,uni=0;
		Charset charset=null;
		boolean gettingChartMap=false;
		
		
		while (true){
			boolean go;
			String line=reader.readLine();
			if (line==null) break;
			go=true;
			line=line.trim();
			
			//Get charset name
			if(line.startsWith("name: ")){
				charset=new Charset();
				line=removeFirstWord(line);
				val=getFirstWord(line);
				charSetsByName.put(val,charset);
				charSetList.addElement(charset);
				charset.setName(val);
				go=false;
			}
			
			if(line.startsWith("pseudo: ")){
				line=removeFirstWord(line);
				val=getFirstWord(line);
				charSetsByName.put(val,charset);
				charset.addAlias(val);
				go=false;			
			}

			// "etable" does not start with "table", so the end line never reopens the table.
			if(line.startsWith("table")){
				gettingChartMap=true;
				go=false;
			}
			if(line.startsWith("etable")){
				gettingChartMap=false;
				go=false;
			}
			if(go && line.length()>0 && gettingChartMap){
				// A row "a1 e1" gives code 161 and Unicode 225; text that is not hex throws
				// NumberFormatException, which ends loading.
				code=Integer.parseInt(getFirstWord(line),16);
				line=removeFirstWord(line);
				uni=Integer.parseInt(getFirstWord(line),16);
				charset.addChar(code,uni);
			}			
		}	
		reader.close();
	}	
	
}
