package cn.ralrotra.client1290552.api;

/**
 * One file of a multipart/form-data upload: its name, bytes, form field and content type.
 */
public class FormFile {
	private String filname;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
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
