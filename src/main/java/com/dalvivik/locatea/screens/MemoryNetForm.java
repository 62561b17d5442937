/*
 * Shows free and total memory and LocateA.__netUsageInBytes as they stand when the form is built.
 * The values are read only in the constructor, so a new form is needed to see newer numbers.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.LocateA;
import com.dalvivik.net.ByteConverter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows free and total memory and the bytes sent and received so far.
 */
public class MemoryNetForm extends Form {

	public MemoryNetForm() {
		super("Memory/net usage");

		Runtime runtime = Runtime.getRuntime();
		append(new StringItem("Free memory: ", ByteConverter.getBytesNiceFormatted(runtime.freeMemory()) + "\n"));
		append(new StringItem("Total memory: ", ByteConverter.getBytesNiceFormatted(runtime.totalMemory()) + "\n"));
		append(new StringItem("Net usage: ", ByteConverter.getBytesNiceFormatted(LocateA.__netUsageInBytes)));
	}
}
