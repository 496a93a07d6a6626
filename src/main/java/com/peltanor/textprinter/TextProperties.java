/*
 * Text attributes for printed output: style flags, font name, pitch, proportional and condensed
 * modes, and character set name.
 */
package com.peltanor.textprinter;

public class TextProperties{

	public boolean  italic = false;
	public boolean bold = false;
	public boolean underlined = false;
	public boolean subscript = false;
	public boolean superscript = false;
	public boolean doubleStrike = false;
	public boolean doubleWide = false;
	public String fontName = "";
	public double pitch = -1;		
	public boolean proportional = false;
	public boolean condensed = false;
	public String characterSet="";

	/**
	 * Copies all twelve fields into a new object, so setting a field on either object later does
	 * not affect the other.
	 */
	public TextProperties getClone(){
		TextProperties p=new TextProperties();
		p.bold=bold;
		p.characterSet=characterSet;
		p.doubleStrike=doubleStrike;
		p.doubleWide=doubleWide;
		p.fontName=fontName;
		p.italic=italic;
		p.subscript=subscript;
		p.superscript=superscript;
		p.underlined=underlined;
		p.pitch=pitch;
		p.proportional=proportional;
		p.condensed=condensed;
		return p;
	}
}
