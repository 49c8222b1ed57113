/*
 * A multipart file part that, when written, wraps the output stream in OutputStreamProgress so the
 * listener is told of bytes as the file is sent.
 */
package com.dordetec.securityapp_santboi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyProgress extends FileBody {
	private final ProgressListener listener; 

	public FileBodyProgress(File file, ProgressListener listener) { 
		super(file); 
		this.listener = listener; 
		} 
	@Override
	public void writeTo(OutputStream out) throws IOException{ 
		super.writeTo(new OutputStreamProgress(out, this.listener)); 
	} 
}
