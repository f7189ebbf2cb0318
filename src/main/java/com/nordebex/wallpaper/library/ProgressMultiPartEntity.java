package com.nordebex.wallpaper.library;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart form body that tells the listener how many bytes have been written so far while it
 * is sent.
 */
public class ProgressMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public ProgressMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public interface ProgressListener {
		// num: bytes written so far
		void transferred(long num);
	}
}
