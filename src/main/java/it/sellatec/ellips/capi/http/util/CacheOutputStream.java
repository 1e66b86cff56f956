/*
 * Buffers written bytes so they can be read back later, keeping the first bytes in an in-memory
 * queue and spilling everything to a temporary file once that limit is passed. Readers from
 * getCache serve the memory prefix first, then continue from the file past the bytes already read.
 * Tracked readers are closed along with this stream, while untracked readers keep the temp file
 * alive after close, and the last of them to close deletes it.
 */
package it.sellatec.ellips.capi.http.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CacheOutputStream extends OutputStream
{
	private static final int MIN_IN_MEM_CACHE_SIZE = 2048; 
	/**
	 * The cap is what MemoryUtils.getMaxHeapBytes() returns divided by 50, computed once when the
	 * class loads.
	 */
	private static final int MAX_IN_MEM_CACHE_SIZE = 
			(int)(MemoryUtils.getMaxHeapBytes() /50); 

	private int inMemCacheSize;
	private LiveBytePushQueue inMemCache; 
	private File onDiskFile; 
	private String flushFilePath; 
	private long bytesWritten;
	
	private OutputStream diskStream;
	
	private boolean keepTempFileAfterClosing = false;
	
	private List<InputStream> createdAndTrackedStreams; 
	/**
	 * Number of untracked readers still open; updates are guarded by
	 * untrackedAndOpenedStreamsLock.
	 */
	private int untrackedAndOpenedStreams; 
	
	private final Object untrackedAndOpenedStreamsLock = new Object();
	
	public long getBytesWritten(){return bytesWritten;}
	
	/**
	 * Package-private; skips the size clamp and installs a new queue, so bytes already cached in
	 * memory can no longer be read.
	 */
	void setCacheSizeForced(int cacheSize)
	{
		inMemCacheSize = cacheSize;
		inMemCache = new LiveBytePushQueue(inMemCacheSize);
	}
	
	private void flushMemToDisk() throws IOException
	{
		// The temp file is created on the first overflow only, so streams that stay under the
		// memory limit never touch disk.
		if(onDiskFile==null)
		{
			onDiskFile =  File.createTempFile("data", ".tmp");
			onDiskFile.deleteOnExit();
			flushFilePath = onDiskFile.getAbsolutePath();
			diskStream = new BufferedOutputStream(new FileOutputStream(onDiskFile));
		}
		
		// The file starts with a copy of the whole memory prefix, so it holds every byte from the
		// start and readers can skip into it.
		diskStream.write(inMemCache.getDataCopy(),0,inMemCache.getCount());
	}
	
	private void flushDisk() throws IOException
	{
		if(diskStream!=null)diskStream.flush();
	}
	
	public String getFlushFilePath(){return flushFilePath;}

	private void close(boolean forceDeletion)
	{
		if(createdAndTrackedStreams!=null)
			for ( InputStream is : createdAndTrackedStreams ) 
				closeQuietly(is);
		createdAndTrackedStreams = null;
		
		if(diskStream!=null)closeQuietly(diskStream);
		diskStream = null;
		
		// When an untracked reader has set keepTempFileAfterClosing, deletion waits until the last
		// such reader calls close(true).
		if(forceDeletion || !keepTempFileAfterClosing)
		{
			if(onDiskFile!=null && onDiskFile.exists())
			{
				onDiskFile.delete();
				onDiskFile = null;
			}

			inMemCache = null;
		}
	}
	
	public CacheOutputStream(int inMemCacheSize) throws IOException
	{
		onDiskFile = null; 
		inMemCache = null;
		flushFilePath = ""; 
		bytesWritten= 0;
		diskStream = null; 

		keepTempFileAfterClosing = false;
		createdAndTrackedStreams = new ArrayList<InputStream>(); 
		untrackedAndOpenedStreams = 0; 

		// Clamps the request between 2048 and the heap-derived cap; e.g. 100 becomes 2048, and
		// with a cap of 5,000,000 the default 10,000,000 becomes 5,000,000.
		this.inMemCacheSize = Math.min(
				Math.max(MIN_IN_MEM_CACHE_SIZE, inMemCacheSize), 
				MAX_IN_MEM_CACHE_SIZE);
    inMemCache = new LiveBytePushQueue(this.inMemCacheSize);
	}
	
	public CacheOutputStream() throws IOException{this(10000000);}

	public class CacheCompositeInputStream extends InputStream
	{
		private boolean isTracked; 
		private int memIndex; 
		private InputStream readFileStream; 
		
		private CacheCompositeInputStream()
		{
			isTracked = true;
			memIndex = 0;
			readFileStream = null;
		}
		
		// bytes are served from memory first, then from the temp file
		@Override
		public int read() throws IOException
		{
			if(readFileStream!=null)
			{
			  return readFileStream.read();
			}
			else if(memIndex < inMemCache.getCount())
			{
				// Masking with 0xFF maps the signed byte to 0..255, so a stored byte of -1 is not
				// taken for end of stream.
				int ret = inMemCache.getByte(memIndex) & 0xFF; 
				++memIndex;
				return ret;
			}
			else if(memIndex>=inMemCache.getCount() && !inMemCache.isFull())
			{
				return -1; 
			}
			else if(onDiskFile!=null && readFileStream==null)
			{
				readFileStream = new BufferedInputStream(new FileInputStream(onDiskFile)); 
				// Skipping memIndex bytes lines the file up with the first byte after the memory
				// prefix already served.
				readFileStream.skip(memIndex); 
				return readFileStream.read();
			}
			else return -1;
		}
		
		@Override
		public void close() throws IOException
		{
			super.close();
			
			// closing the last untracked stream releases the cache
			if(!isTracked)synchronized(untrackedAndOpenedStreamsLock){--untrackedAndOpenedStreams;}
			
			// When the last untracked reader closes, the whole cache is released with forced
			// deletion of the temp file.
			if(!isTracked && untrackedAndOpenedStreams<=0)CacheOutputStream.this.close(true);
			
			if(readFileStream!=null)readFileStream.close();
			readFileStream = null;
		}
	}
	
	public InputStream getCache(boolean track) throws IOException
	{
		// Pushes buffered disk writes out first so a new reader opening the file sees every byte
		// written so far.
		flushDisk();
		// Once any untracked reader exists the flag stays true, so a later close() keeps the temp
		// file.
		keepTempFileAfterClosing = keepTempFileAfterClosing || !track;
		CacheCompositeInputStream is = new CacheCompositeInputStream();
		is.isTracked = track;
		if(track)createdAndTrackedStreams.add(is);
		else synchronized(untrackedAndOpenedStreamsLock){++untrackedAndOpenedStreams;}
		return is;
	}
	
	public InputStream getCache() throws IOException{return getCache(true);}
	
	@Override
	public void flush() throws IOException
	{
		super.flush();
		flushDisk(); 
	}
	
	@Override
	public void write(int b) throws IOException
	{
		// bytesWritten counts every byte, so the first inMemCacheSize bytes are queued and the
		// next one triggers the spill; e.g. with 2048, bytes 1 to 2048 stay in memory and byte
		// 2049 creates the file.
		if(bytesWritten>=inMemCacheSize)
		{
			if(diskStream==null) flushMemToDisk();
			diskStream.write((byte)b);
		}else inMemCache.offer((byte)b);
		++bytesWritten;
	}
	
	@Override
	public void close(){this.close(false);}
	
	public static void closeQuietly(Closeable closeable)
	{
		try{if(closeable != null) closeable.close();}
		catch (IOException ignored) { }
	}
}
