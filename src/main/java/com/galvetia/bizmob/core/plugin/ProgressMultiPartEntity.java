/*
 * Multipart upload body that reports progress while it is written. writeTo wraps the destination
 * stream in a CountingOutputStream. After each write the stream passes the running byte count and
 * the entity's content length to the ProgressListener given at construction.
 */
package com.galvetia.bizmob.core.plugin;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public ProgressMultiPartEntity( final ProgressListener listener )
	{
		super();
		this.listener = listener;
	}

	public ProgressMultiPartEntity( final HttpMultipartMode mode,
			final ProgressListener listener )
	{
		super( mode );
		this.listener = listener;
	}

	public ProgressMultiPartEntity( HttpMultipartMode mode, final String boundary, final Charset charset,
			final ProgressListener listener )
	{
		super( mode, boundary, charset );
		this.listener = listener;
	}

	@Override
	public void writeTo( final OutputStream outstream ) throws IOException
	{
		// The total is the entity's content length, read once when writing starts. By the
		// HttpEntity contract it is negative when the length is unknown.
		super.writeTo( new CountingOutputStream( outstream, this.listener, getContentLength() ) );
	}

	public static interface ProgressListener
	{
		/**
		 * num is the cumulative number of bytes written so far, not the size of the last chunk.
		 * size is the expected total.
		 */
		void transferred( long num, float size );
	}

	public static class CountingOutputStream extends FilterOutputStream
	{

		private final ProgressListener listener;
		private long transferred;
		private float totalSize;

		public CountingOutputStream( final OutputStream out, final ProgressListener listener, float totalSize )
		{
			super( out );
			this.listener = listener;
			this.transferred = 0;
			this.totalSize = totalSize;
		}

		@Override
		public void write( byte[] b, int off, int len ) throws IOException
		{
			// The array write goes straight to the wrapped stream, not through
			// FilterOutputStream's per-byte loop, so bytes are counted once. The listener fires
			// only after the write succeeds, on the writing thread.
			out.write( b, off, len );
			this.transferred += len;
			this.listener.transferred( this.transferred, this.totalSize );
		}

		@Override
		public void write( int b ) throws IOException
		{
			out.write( b );
			this.transferred++;
			this.listener.transferred( this.transferred, this.totalSize );
		}
	}
}
