package com.vallemex.common.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

/**
 * FileBody that logs the upload percentage as the file is written out, each time it changes.
 * UploadFileActor has its own variant that reports to its task instead.
 */
public class FileWithDebugBody extends FileBody {

	static final String CNAME = FileWithDebugBody.class.getSimpleName();

	private final long fileLength;
	private long writeCount = 0;
	private int currentStatus = -1;

	public FileWithDebugBody(final File file) {
		super(file);
		this.fileLength = file.length();
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count(1);
			}
		});
	}

	private void count(int len) {
		writeCount += len;
		final int status = (fileLength == 0) ? 100 : (int) (writeCount * 100 / fileLength);
		if (status != currentStatus) {
			currentStatus = status;
			Logger.d(CNAME, getFilename() + " : " + status + "%");
		}
	}
}
