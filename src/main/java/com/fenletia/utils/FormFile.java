package com.fenletia.utils;

/**
 * One file part of a multipart upload: its bytes, file name, form field name and content type.
 */
public class FormFile {
	private byte[] data;
	private String fileName;
	private String formnames;
	private String contentType;

	public FormFile(byte[] data, String fileName, String formnames, String contentType) {
		this.data = data;
		this.fileName = fileName;
		this.formnames = formnames;
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFormnames() {
		return formnames;
	}

	public String getContentType() {
		return contentType;
	}
}
