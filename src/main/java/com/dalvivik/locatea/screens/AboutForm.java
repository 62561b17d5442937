package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.LocateA;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class AboutForm extends Form {
	protected static final String FILENAME_LOGO = "/logo.png";
	
	public AboutForm() {
		super("About LocateA");
		
		Image logoImage = LocateA.getImage(FILENAME_LOGO);
		// When no image comes back, the form shows only the text item.
		if (logoImage != null) {
			append(new ImageItem(null, logoImage, ImageItem.LAYOUT_DEFAULT, null));
		}
		
        append(new StringItem(null, ""
				+ "\n"
				+ "Locate A . . .\n"
				+ '\u00A9' + "2007-2009 makers.example\n"
				+ "Version JAVA-1.0.0\n\n"
		        + "Idea: Jane Doe\n"
				+ "Code: John Roe - http://john-roe.example",
				Item.PLAIN
		));
	}
}
