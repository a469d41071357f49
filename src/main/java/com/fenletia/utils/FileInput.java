package com.fenletia.utils;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The stream a {@link Serializable} reads itself from.
 */
public class FileInput extends DataInputStream {
	public FileInput(InputStream in) {
		super(in);
	}
}
