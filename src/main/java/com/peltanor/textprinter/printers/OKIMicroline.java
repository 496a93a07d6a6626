/*
 * Describes a printer for the generic TextPrinter engine. The constructor registers a sequence for
 * every command name, including left and right margins, and fills the character set, font, pitch
 * and spacing lists. The default character set is ISO-IR-6. One override turns the
 * page-length-in-inches command into the command followed by bytes built from the job's paper
 * height; all other commands go to the base class.
 */
package com.peltanor.textprinter.printers;

import com.peltanor.textprinter.Command;
import com.peltanor.textprinter.TextPrinter;
import com.peltanor.textprinter.TextPrinterException;

public class OKIMicroline extends TextPrinter {

	public OKIMicroline() {
		super();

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
		setCommand(new Command(CMD_BOTTOM_MARGIN, ""));
		setCommand(new Command(CMD_LEFT_MARGIN, ""));
		setCommand(new Command(CMD_RIGHT_MARGIN, ""));
		// Font, character set and pitch selection carry a # parameter marker, unlike the other
		// commands registered here.
		setCommand(new Command(CMD_SELECT_FONT, "#"));
		setCommand(new Command(CMD_SELECT_CHAR_SET, "#"));
		setCommand(new Command(CMD_PITCH, "#"));
		setCommand(new Command(CMD_PROPORTIONAL_ON, ""));
		setCommand(new Command(CMD_PROPORTIONAL_OFF, ""));
		setCommand(new Command(CMD_PORTRAIT, ""));
		setCommand(new Command(CMD_LANDSCAPE, ""));
		setCommand(new Command(CMD_INTERSPACE, ""));
		setCommand(new Command(CMD_QUALITY, ""));
		setCommand(new Command(CMD_DRAFT, ""));
		setCommand(new Command(CMD_HMI, ""));
		setCommand(new Command(CMD_HORIZONTAL_POSITIONING, ""));

		super.addCharSet("Standard", "", "Standard");
		super.addCharSet("BlockGraphics", "", "BlockGraphics");
		super.addCharSet("LineGraphics", "", "LineGraphics");
		super.addCharSet("Publisher", "", "Publisher");
		super.addCharSet("ISO-IR-60", "", "Norwegian 1"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-4", "", "United Kingdom"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-69", "", "French"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-21", "", "German"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-15", "", "Italian"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-8859-1", "", "Latin 1"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-11", "", "Swedish"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-17", "", "Spanish 1"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("ISO-IR-6", "", "ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
		// The only character set registered with an empty description.
		super.addCharSet("Microsoft Publishing", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addCharSet("Denmark", "", "Denmark"); //$NON-NLS-1$ //$NON-NLS-2$

		super.addFont("Courier", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addFont("Gothic", ""); //$NON-NLS-1$ //$NON-NLS-2$

		super.addPitch("10", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addPitch("12", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// As in the ESC/P2 table, only the 15 pitch carries a non-empty sequence.
		super.addPitch("15", "Escg"); //$NON-NLS-1$ //$NON-NLS-2$
		super.addPitch("17.1", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addPitch("20", ""); //$NON-NLS-1$ //$NON-NLS-2$

		super.addSpacing("6", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("8", ""); //$NON-NLS-1$ //$NON-NLS-2$
		super.addSpacing("144", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// The default is a name registered in the list above.
		defaultCharSet = "ISO-IR-6";
	}

	/**
	 * Only page length in inches is overridden here; every other name, including the margins, goes
	 * to the base class unchanged.
	 */
	protected void executeCommand(String name, String param) throws TextPrinterException {
		if (name.equals(CMD_PAGE_LENGTH_INCHES)) {
			// The length comes from jobSetup.paperSize.getHeight(), so any param passed for this
			// command is ignored.
			byte[] bytes = getLowHeightBytes(jobSetup.paperSize.getHeight());

			executeCommandInternal(CMD_PAGE_LENGTH_INCHES);
			// The height bytes are appended right after the command, since they form its
			// parameter.
			addToBuffer(bytes);
		} else {
			super.executeCommand(name, param);
		}
	}

}
