/*
 * Defines six named paper sizes, each stored in inches or millimetres as its inches flag says.
 * getWidth and getHeight return inch sizes unchanged and divide metric ones by 25.6, so A4's 210
 * by 297 comes back as 8.203125 by 11.6015625.
 */
package com.peltanor.textprinter;

public class PaperSize {
	public static PaperSize A4=new PaperSize("A4",210,297,false);
	public static PaperSize LETTER=new PaperSize("LETTER",8.5,11,true);
	public static PaperSize EXECUTIVE=new PaperSize("EXECUTIVE",7.25,10.5,true);
	public static PaperSize LEGAL=new PaperSize("LEGAL",8.5,15,true);
	public static PaperSize A3=new PaperSize("A3",297,420,false);
	public static PaperSize LEDGER=new PaperSize("LEDGER",11,17,true);

	private double width=0;
	private double height=0;
	private String name="";
	private boolean inches=false;

	
	public PaperSize(String sName,double width,double height,boolean inches){
		this.inches=inches;
		this.width=width;
		this.height=height;
		this.name=sName;
	}
	
	public double getWidth(){
		return inches ? width : width/25.6;
	}
	
	public double getHeight(){
		return inches ? height : height/25.6;
	}		
	
	public String getName(){
		return name;
	}
}
