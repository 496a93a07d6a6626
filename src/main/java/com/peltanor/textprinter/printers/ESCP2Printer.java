/*
 * Describes an ESC/P2 printer for the generic TextPrinter engine. The constructor picks
 * box-drawing characters and the character set used for lines, registers a sequence for every
 * command name (most of them empty), and fills the font, character set, pitch and spacing lists
 * the base class offers. Two commands that need computed binary parameters are overridden.
 * Horizontal positioning and the HMI value are both derived from jobSetup.columnWidth, and a left
 * margin of 0 is raised to 1.
 */
package com.peltanor.textprinter.printers;

import com.peltanor.textprinter.Command;
import com.peltanor.textprinter.TextPrinter;
import com.peltanor.textprinter.TextPrinterException;

//***************************************************************************************************************
//Class ESCP2Printer : Implements an ESCP printer
//***************************************************************************************************************
public class ESCP2Printer extends TextPrinter {
	public ESCP2Printer() {
		super();

		// These are the Unicode box-drawing characters the base class uses to draw lines and
		// tables.
		hLineChar = '\u2500';
		vLineChar = '\u2502';
		tlCornerChar = '\u250c';
		trCornerChar = '\u2510';
		blCornerChar = '\u2514';
		brCornerChar = '\u2518';
		vrLineChar = '\u251c';
		vlLineChar = '\u2524';
		htLineChar = '\u2534';
		hbLineChar = '\u252c';
		crossLineChar = '\u253c';
		// The line characters are tied to this character set, which also becomes the default at
		// the end of the constructor.
		linesCharSet = "437";

		setCommand(new Command(CMD_RESET, ""));
		setCommand(new Command(CMD_BOLD_ON, ""));
		setCommand(new Command(CMD_BOLD_OFF, ""));
		setCommand(new Command(CMD_ITALIC_ON, ""));
		setCommand(new Command(CMD_ITALIC_OFF, ""));
		setCommand(new Command(CMD_DOUBLESTRIKE_ON, ""));
		setCommand(new Command(CMD_DOUBLESTRIKE_OFF, ""));
		setCommand(new Command(CMD_UNDERLINED_ON, ""));
		setCommand(new Command(CMD_UNDERLINED_OFF, ""));
		setCommand(new Command(CMD_DOUBLEWIDE_ON, ""));
		setCommand(new Command(CMD_DOUBLEWIDE_OFF, ""));
		setCommand(new Command(CMD_CONDENSED_ON, ""));
		setCommand(new Command(CMD_CONDENSED_OFF, ""));
		setCommand(new Command(CMD_SUBSCRIPT_ON, ""));
		setCommand(new Command(CMD_SUBSCRIPT_OFF, ""));
		setCommand(new Command(CMD_SUPERSCRIPT_ON, ""));
		setCommand(new Command(CMD_SUPERSCRIPT_OFF, ""));
		setCommand(new Command(CMD_PAGE_LENGTH_LINES, ""));
		setCommand(new Command(CMD_PAGE_LENGTH_INCHES, ""));
		setCommand(new Command(CMD_PAGE_WIDTH, ""));
		setCommand(new Command(CMD_TOP_MARGIN, ""));
		// Only this sequence carries a #CHAR# placeholder instead of the plain # used by the other
		// parameterised commands.
		setCommand(new Command(CMD_BOTTOM_MARGIN, "\u001BN#CHAR#"));
		setCommand(new Command(CMD_SELECT_FONT, ""));
		setCommand(new Command(CMD_SELECT_CHAR_SET, "#"));
		setCommand(new Command(CMD_PITCH, "#"));
		setCommand(new Command(CMD_PROPORTIONAL_ON, ""));
		setCommand(new Command(CMD_PROPORTIONAL_OFF, ""));
		setCommand(new Command(CMD_PORTRAIT, ""));
		setCommand(new Command(CMD_LANDSCAPE, ""));
		setCommand(new Command(CMD_INTERSPACE, "#"));
		setCommand(new Command(CMD_QUALITY, ""));
		setCommand(new Command(CMD_DRAFT, ""));
		setCommand(new Command(CMD_HMI, "Escc"));
		setCommand(new Command(CMD_HORIZONTAL_POSITIONING, ""));

		// Fonts are registered in this order, including two with empty names.
		super.addFont("Roman", "");
		super.addFont("SansSerif", "");
		super.addFont("Courier", "");
		super.addFont("Prestige", "");
		super.addFont("Script", "");
		super.addFont("", "");
		super.addFont("", "");
		super.addFont("Orator", "");
		super.addFont("Orator-S", "");
		super.addFont("Script-C", "\t");

		super.addCharSet("437", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-69", "", "France"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-21", "", "Germany"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-4", "", "England"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Denmark", "", "Denmark"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Sweden", "", "Sweden"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-15", "", "Italy"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-17", "", "Spain"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Japan", "", "Japan"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-60", "", "Norway"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Denmark II", "", "Denmark II"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-85", "", "Spain II"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Latin America", "", "Latin America"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Korea", "", "Korea"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("932", "", "Japanese"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("850", "", "Multilingual"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("851", "", "Greek"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("853", "", "Turkish"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("855", "", "Cyrillic"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("860", "", "Portugal"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("863", "", "Canada-French"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("865", "", "Norway"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("852", "", "East Europe"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("857", "", "Turkish II"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("862", "", "Hebrew"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("864", "", "Arabic"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("866", "", "Russian"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO8859-7", "", "Latin/Greek"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO8859-1", "", "Latin 1"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO8859-2", "", "Latin 2"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("861", "", "Iceland"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", "K.U. Thai"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", "TS 988 Thai"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", "GENERAL Thai"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("", "", "SIC OLD Thai"); //$NON-NLS-1$ //$NON-NLS-2$

		// Only the 15 pitch carries a non-empty sequence.
		super.addPitch("10", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addPitch("12", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addPitch("15", "Escg"); //$NON-NLS-1$ //$NON-NLS-2$

		super.addSpacing("6", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("8", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("60", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("180", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("360", ""); //$NON-NLS-1$ //$NON-NLS-2$

		defaultCharSet = "437";
	}

	/**
	 * Computes a position value from the column index and sends the positioning command followed
	 * by that value as bytes. For example, columnWidth 256 and col 10 give 256*10*60/256 = 600.
	 */
	protected void moveToHPosition(int col) throws TextPrinterException {
		double colInches = jobSetup.columnWidth * col * 60 / 256;

		byte[] bytesPosition = getLowHeightBytes(colInches);

		executeCommand(CMD_HORIZONTAL_POSITIONING);
		// The position bytes must follow the command in the buffer, since they are its parameter.
		addToBuffer(bytesPosition);
	}

	/**
	 * HMI and left margin are handled here, and every other command falls through to the base
	 * class.
	 */
	protected void executeCommand(String name, String param) throws TextPrinterException {
		if (name.equals(CMD_HMI)) {
			// The value scales columnWidth by 360/256, so columnWidth 256 gives 360 and
			// columnWidth 128 gives 180; param is ignored.
			byte[] bytesHMI = getLowHeightBytes(jobSetup.columnWidth * 360 / 256);

			executeCommandInternal(CMD_HMI);
			addToBuffer(bytesHMI);
		} else if (name.equals(CMD_LEFT_MARGIN)) {
			// A non-numeric param throws NumberFormatException, which is not wrapped.
			int m = Integer.parseInt(param);

			// A margin of 0 is sent as 1, so "0" and "1" produce the same command.
			if (m == 0) {
				m = 1;
			}

			executeCommandInternal(CMD_LEFT_MARGIN, "" + m);
		} else {
			super.executeCommand(name, param);
		}
	}
}
