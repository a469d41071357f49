package com.fenletia.utils;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The stream a {@link Serializable} writes itself to.
 */
public class FileOutput extends DataOutputStream {
	public FileOutput(OutputStream out) {
		super(out);
	}
}
