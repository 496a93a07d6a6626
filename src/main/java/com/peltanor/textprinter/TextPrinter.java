/*
 * Turns a print job into one byte stream for a text printer. startJob stores the port and job,
 * empties the buffer, opens the port and queues the reset and page setup commands; printString,
 * newLine and newPage append styled, encoded text; endJob appends the reset commands, writes the
 * whole buffer to the port in one write and closes it. Each command is looked up by name among the
 * Commands a subclass registers and is filled with its parameter. A subclass can override
 * executeCommandInternal or moveToHPosition to change how commands or moves come out. Calls must
 * run start, print, end in that order, since only startJob sets the port.
 */
package com.peltanor.textprinter;

import com.peltanor.charsets.CharSetManager;
import com.peltanor.charsets.Charset;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the text printers. A printer names its commands, fonts, character sets, pitches and
 * spacings; a job started on a PrinterPort collects the bytes of the text and of those commands in
 * a buffer, which endJob writes to the port.
 */
public abstract class TextPrinter {

	/**
	 * The CMD_ names are the keys of the commands table; a printer only emits a command that a
	 * subclass has put there with setCommand under that name.
	 */
	public static final String CMD_RESET="RESET";
	public static final String CMD_BOLD_ON="BOLD_ON";
	public static final String CMD_BOLD_OFF="BOLD_OFF";
	public static final String CMD_ITALIC_ON="ITALIC_ON";
	public static final String CMD_ITALIC_OFF="ITALIC_OFF";
	public static final String CMD_DOUBLESTRIKE_ON="DOUBLESTRIKE_ON";
	public static final String CMD_DOUBLESTRIKE_OFF="DOUBLESTRIKE_OFF";
	public static final String CMD_UNDERLINED_ON="UNDERLINED_ON";
	public static final String CMD_UNDERLINED_OFF="UNDERLINED_OFF";
	public static final String CMD_DOUBLEWIDE_ON="DOUBLEWIDE_ON";
	public static final String CMD_DOUBLEWIDE_OFF="DOUBLEWIDE_OFF";
	public static final String CMD_CONDENSED_ON="CONDENSED_ON";
	public static final String CMD_CONDENSED_OFF="CONDENSED_OFF";
	public static final String CMD_SUBSCRIPT_ON="SUBSCRIPT_ON";
	public static final String CMD_SUBSCRIPT_OFF="SUBSCRIPT_OFF";
	public static final String CMD_SUPERSCRIPT_ON="SUPERSCRIPT_ON";
	public static final String CMD_SUPERSCRIPT_OFF="SUPERSCRIPT_OFF";
	public static final String CMD_PAGE_LENGTH_LINES="PAGE_LENGTH_LINES";
	public static final String CMD_PAGE_LENGTH_INCHES="PAGE_LENGTH_INCHES";
	public static final String CMD_PAGE_WIDTH="PAGE_WIDTH";
	public static final String CMD_TOP_MARGIN="TOP_MARGIN";
	public static final String CMD_BOTTOM_MARGIN="BOTTOM_MARGIN";
	public static final String CMD_LEFT_MARGIN="LEFT_MARGIN";
	public static final String CMD_RIGHT_MARGIN="RIGHT_MARGIN";
	public static final String CMD_SELECT_FONT="SELECT_FONT";
	public static final String CMD_SELECT_CHAR_SET="SELECT_CHAR_SET";
	public static final String CMD_PITCH="PITCH";
	public static final String CMD_PROPORTIONAL_ON="PROPORTIONAL_ON";
	public static final String CMD_PROPORTIONAL_OFF="PROPORTIONAL_OFF";
	public static final String CMD_PORTRAIT="PORTRAIT";
	public static final String CMD_LANDSCAPE="LANDSCAPE";
	public static final String CMD_INTERSPACE="INTERSPACE";
	public static final String CMD_QUALITY="QUALITY";
	public static final String CMD_DRAFT="DRAFT";
	public static final String CMD_HMI="HMI";
	public static final String CMD_HORIZONTAL_POSITIONING="HORIZONTAL_POSITIONING";

	// characters for drawing lines and boxes, in the character set linesCharSet
	public char hLineChar='-';
	public char vLineChar='|';
	public char tlCornerChar='+';
	public char trCornerChar='+';
	public char blCornerChar='+';
	public char brCornerChar='+';
	public char vrLineChar='+';
	public char vlLineChar='+';
	public char htLineChar='+';
	public char hbLineChar='+';
	public char crossLineChar='+';
	public String linesCharSet="";
	public String defaultCharSet="";

	protected JobProperties jobSetup=new JobProperties();
	protected PrinterPort port=null;

	/**
	 * Keyed by command name, so a second setCommand with the same name replaces the first.
	 */
	private Hashtable commands=new Hashtable();
	// fonts and character sets are selected by the general command filled with their own command
	private Vector fontNames=new Vector();
	/**
	 * Parallel to fontNames by index; printString uses indexOf, so a duplicated name always gets
	 * the command of its first entry.
	 */
	private Vector fontCommands=new Vector();
	private Vector charSetNames=new Vector();
	private Vector charSetCommands=new Vector();
	/**
	 * Keys are pitch texts as selectPitch formats them, such as "15" or "17.5".
	 */
	private Hashtable pitches=new Hashtable();
	private Hashtable spacings=new Hashtable();
	private ByteArrayOutputStream buffer=new ByteArrayOutputStream();
	/**
	 * Counts characters printed since the last line or page break; printString at a column pads
	 * from here.
	 */
	private int currentCol=0;
	/**
	 * Null after init, so the first printString of a job always selects its character set.
	 */
	private String currentCharSet=null;

	/**
	 * Readies the printer for a first job: an empty buffer at column 0.
	 */
	public void init(){
		buffer=new ByteArrayOutputStream();
		currentCol=0;
		currentCharSet=null;
	}

	public void setCommand(Command c){
		commands.put(c.name,c);
	}

	protected void addFont(String name,String command){
		fontNames.addElement(name);
		fontCommands.addElement(command);
	}

	protected void addCharSet(String name,String command,String description){
		charSetNames.addElement(name);
		charSetCommands.addElement(command);
	}

	protected void addPitch(String name,String command){
		pitches.put(name,command);
	}

	protected void addSpacing(String name,String command){
		spacings.put(name,command);
	}

	public void startJob(PrinterPort p,JobProperties job) throws TextPrinterException{
		port=p;
		jobSetup=job;
		// Runs before the port opens, so no bytes of an earlier job that was never ended reach
		// this one.
		init();
		port.open();
		// RESET comes first, so the page setup that follows is applied to a freshly reset printer.
		executeCommand(CMD_RESET);
		if (job.paperSize!=null){
			// The height is cut to whole inches: 11.7 is sent as "11".
			executeCommand(CMD_PAGE_LENGTH_INCHES,""+(int)job.paperSize.getHeight());
		}
		else {
			executeCommand(CMD_PAGE_LENGTH_LINES,""+job.rows);
		}
		executeCommand(CMD_TOP_MARGIN,""+job.topMargin);
		executeCommand(CMD_BOTTOM_MARGIN,""+job.bottomMargin);
		executeCommand(CMD_LEFT_MARGIN,""+job.leftMargin);
		executeCommand(CMD_RIGHT_MARGIN,""+job.rightMargin);
		// A column width other than -1 wins over the pitch; with both at -1 neither HMI nor PITCH
		// is sent.
		if (job.columnWidth!=-1){
			executeCommand(CMD_HMI,""+job.columnWidth);
		}
		else if (job.pitch!=-1){
			selectPitch(job.pitch);
		}
		executeCommand(job.draftQuality ? CMD_DRAFT : CMD_QUALITY);
		executeCommand(job.landscape ? CMD_LANDSCAPE : CMD_PORTRAIT);
		if (job.interspacing.length()>0){
			// The spacing name selects that spacing's own command; a name no spacing lists is sent
			// itself as the parameter.
			select((String)spacings.get(job.interspacing),CMD_INTERSPACE,job.interspacing);
		}
		// Only "Esc" is replaced in the user's text, since no placeholder values are passed.
		addToBuffer(new Command("",job.userDefinedCommands).getBytes(null));
	}

	public void printString(String text,TextProperties p) throws TextPrinterException{
		// Style on commands go before the text and the matching off commands after it, so a style
		// lasts for this one string only.
		setStyles(p,true);
		if (p.fontName.length()>0 && fontNames.contains(p.fontName)){
			int i=fontNames.indexOf(p.fontName);
			executeCommand(CMD_SELECT_FONT,(String)fontCommands.elementAt(i));
		}
		if (p.pitch!=-1){
			selectPitch(p.pitch);
		}
		// An empty characterSet falls back to defaultCharSet; a name not in charSetNames selects
		// nothing but is still used to encode.
		String charSetName=p.characterSet.length()>0 ? p.characterSet : defaultCharSet;
		// a character set is selected only when it changes
		if (charSetNames.contains(charSetName) && !charSetName.equals(currentCharSet)){
			currentCharSet=charSetName;
			int i=charSetNames.indexOf(charSetName);
			executeCommand(CMD_SELECT_CHAR_SET,(String)charSetCommands.elementAt(i));
		}
		addToBuffer(toBytes(text,charSetName));
		// Adds characters, not bytes, so a character that maps to two bytes still moves the column
		// by one.
		currentCol+=text.length();
		setStyles(p,false);
	}

	public void printString(String text,int col,TextProperties p) throws TextPrinterException{
		// From column 0, col 3 adds three spaces; at or left of currentCol the base adds nothing,
		// yet currentCol still becomes col.
		moveToHPosition(col);
		currentCol=col;
		printString(text,p);
	}

	public void newLine() throws TextPrinterException{
		// Carriage return then line feed.
		addToBuffer(new byte[]{13,10});
		currentCol=0;
	}

	public void newPage() throws TextPrinterException{
		// A form feed byte.
		addToBuffer(new byte[]{12});
		currentCol=0;
	}

	public void endJob() throws TextPrinterException{
		executeCommand(CMD_RESET);
		addToBuffer(new Command("",jobSetup.userResetCommands).getBytes(null));
		// The whole job is written in this single call; until here nothing has gone to the port.
		port.write(buffer.toByteArray());
		port.close();
		// Empties the buffer so a later job on this printer does not resend these bytes.
		buffer.reset();
	}

	/**
	 * The text in the bytes of the character set's map; a character that the map lacks becomes
	 * '?'. Without a map, the job's Java encoding is used.
	 */
	protected byte[] toBytes(String text,String charSetName) throws TextPrinterException{
		CharSetManager manager=CharSetManager.getInstance();
		Charset cs=manager==null ? null : manager.getCharSet(charSetName);
		try{
			// With no manager or no map for the name, the job's Java encoding is used; an unknown
			// encoding is rethrown as a TextPrinterException with its message.
			if (cs==null) return text.getBytes(jobSetup.javaEncoding);
		}
		catch(Exception e){
			throw new TextPrinterException(e.getMessage());
		}
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			// A character below 256 is passed as one byte, any other as two bytes with the low
			// byte first: 0x2500 becomes {0x00, 0x25}.
			byte[] b=cs.fromUnicode(c<256 ? new byte[]{(byte)c} : new byte[]{(byte)(c%256),(byte)(c/256)});
			// A null from the map stands for a character it lacks.
			if (b==null) b=new byte[]{'?'};
			out.write(b,0,b.length);
		}
		return out.toByteArray();
	}

	/**
	 * Moves to a column by spaces; printers with a positioning command override this.
	 */
	protected void moveToHPosition(int col) throws TextPrinterException{
		for(int i=currentCol;i<col;i++){
			addToBuffer(new byte[]{' '});
		}
	}

	protected void executeCommand(String name) throws TextPrinterException{
		executeCommand(name,null);
	}

	protected void executeCommand(String name,String param) throws TextPrinterException{
		executeCommandInternal(name,param);
	}

	protected void executeCommandInternal(String name) throws TextPrinterException{
		executeCommandInternal(name,null);
	}

	/**
	 * Adds the bytes of the named command to the buffer; an unknown command sends nothing.
	 */
	protected void executeCommandInternal(String name,String param) throws TextPrinterException{
		Command c=(Command)commands.get(name);
		if (c!=null){
			// A null parameter fills each placeholder with nothing.
			String v=param==null ? "" : param;
			// Both placeholders get the same value; "#CHAR#" is listed first because getBytes
			// tries them in order, and "#" alone would otherwise match its first character.
			addToBuffer(c.getBytes(new CommandParamValue[]{new CommandParamValue("#CHAR#",v),new CommandParamValue("#",v)}));
		}
	}

	protected void addToBuffer(byte[] b){
		buffer.write(b,0,b.length);
	}

	/**
	 * The value as two bytes, the low byte first.
	 */
	protected byte[] getLowHeightBytes(double d){
		// Rounds first, then splits: 300 gives 300%256 = 44 (0x2C) and 300/256 = 1.
		int v=(int)Math.round(d);
		return new byte[]{(byte)(v%256),(byte)(v/256)};
	}

	private void setStyles(TextProperties p,boolean on) throws TextPrinterException{
		if (p.bold) executeCommand(on ? CMD_BOLD_ON : CMD_BOLD_OFF);
		if (p.italic) executeCommand(on ? CMD_ITALIC_ON : CMD_ITALIC_OFF);
		if (p.underlined) executeCommand(on ? CMD_UNDERLINED_ON : CMD_UNDERLINED_OFF);
		if (p.doubleStrike) executeCommand(on ? CMD_DOUBLESTRIKE_ON : CMD_DOUBLESTRIKE_OFF);
		if (p.doubleWide) executeCommand(on ? CMD_DOUBLEWIDE_ON : CMD_DOUBLEWIDE_OFF);
		if (p.condensed) executeCommand(on ? CMD_CONDENSED_ON : CMD_CONDENSED_OFF);
		if (p.proportional) executeCommand(on ? CMD_PROPORTIONAL_ON : CMD_PROPORTIONAL_OFF);
		if (p.subscript) executeCommand(on ? CMD_SUBSCRIPT_ON : CMD_SUBSCRIPT_OFF);
		if (p.superscript) executeCommand(on ? CMD_SUPERSCRIPT_ON : CMD_SUPERSCRIPT_OFF);
	}

	private void selectPitch(double pitch) throws TextPrinterException{
		// A whole pitch loses its fraction: 15.0 becomes "15", while 17.5 stays "17.5", matching
		// the names given to addPitch.
		String name=pitch==Math.floor(pitch) ? ""+(int)pitch : ""+pitch;
		select((String)pitches.get(name),CMD_PITCH,name);
	}

	/**
	 * Sends the general command filled with a pitch's or spacing's own command; one that the
	 * printer doesn't list fills it with the given parameter.
	 */
	private void select(String own,String command,String param) throws TextPrinterException{
		// With the pitch's own command as parameter, the general command's placeholder is filled
		// with that command's text, and its "Esc" is again turned into the byte.
		executeCommand(command,own!=null ? own : param);
	}
}
