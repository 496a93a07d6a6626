/*
 * Public, mutable settings for one print job, starting from a 60-row by 80-column page, zero
 * margins, portrait orientation and a resolution of 300.
 */
package com.peltanor.textprinter;

public class JobProperties{
	public int rows=60;
	public int cols=80;
	public int topMargin=0;
	public int bottomMargin=0;
	public int leftMargin=0;
	public int rightMargin=0;
	public String interspacing="";
	public boolean landscape=false;
	public boolean draftQuality=false;
	public double pitch=-1;
	public double columnWidth=-1;
	public boolean autoChartSetSelection=false;
	public String userDefinedCommands="";
	public String userResetCommands="";
	public int resolution=300;
	public PaperSize paperSize=null;
	public boolean proportional=false;
	public boolean condensed=false;
	/**
	 * Read from the file.encoding system property each time a JobProperties is created.
	 */
	public String javaEncoding=System.getProperty("file.encoding");
}
