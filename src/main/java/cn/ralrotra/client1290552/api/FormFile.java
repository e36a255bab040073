package cn.ralrotra.client1290552.api;

/**
 * One file of a multipart/form-data upload: its name, bytes, form field and content type.
 */
public class FormFile {
	private String fileName;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String fileName, byte[] data, String formname, String contentType) {
		this.fileName = fileName;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}
