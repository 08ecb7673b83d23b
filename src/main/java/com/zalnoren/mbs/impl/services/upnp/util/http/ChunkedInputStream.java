package com.zalnoren.mbs.impl.services.upnp.util.http;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.PropertiesAccess;
import com.zalnoren.util.time.Time;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * run reads the HTTP body on its own thread into a queue of byte arrays, and the read methods
 * drain that queue. It handles chunked coding or a plain body bounded by a content length. bufs is
 * both the lock and the monitor readers wait on, so setStream must come before run or any read.
 */
public class ChunkedInputStream extends InputStream implements Runnable {
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.ChunkedInputStream");
  // maximum size of a single read buffer
  private static final int CHUNKED_IN_STREAM_BUFFER = 1024;
  // maximum size of the buffered input stream
  private static final int IN_STREAM_BUFFER = 8192;

  // statuses
  private static final int STATUS_ERROR = 0;
  private static final int STATUS_DATA_AVAILABLE = 1;
  private static final int STATUS_NO_MORE_DATA = 2;
  /**
   * Marks that a reader is blocked in bufs.wait(), so changeStatus knows it must notify.
   */
  private static final int STATUS_WAITING = 4;
  
  private long startTime;
  private long timeoutMillis;

  // current status
  private int status = -1;

  // the buffered input stream
  private InputStream in;

  // data vector
  private Vector bufs;
  // position of the last read byte in the first buffer
  private int pos = -1;


  // if the in stream come as chunked encoded
  private boolean chunked;
  private long contentLength;
  private long readed;
  
   // The time(in milliseconds) to wait before start of reading data
  private static final String TIMEOUT = "mbs.upnp.fullyread.timeout";
  
  /**
   * Optional pause before every readFully, set from the property. Values that are not positive, or
   * that fail to parse, leave it off.
   */
  private static int timeout = -1;
  
  static {
	 String value = PropertiesAccess.getProperty(TIMEOUT, null);
	 if(value != null) {
		try {
			int millis = Integer.parseInt(value);
			if(millis > 0) {
				timeout = millis;
			}
		} catch (Throwable th) {
			timeout = -1;
		}
	 }
  }
  
  /**
   * The buffer is the content length when that is below 8192; for example, 300 gives a 300-byte
   * buffer. Zero or negative, as with chunked input, gives 8192.
   */
  void setStream(InputStream in, int contentLength, long timeoutMillis, boolean chunked) {
    this.in = new BufferedInputStream(in, 
    		contentLength > 0 && contentLength < IN_STREAM_BUFFER ? contentLength : IN_STREAM_BUFFER);
    this.timeoutMillis = timeoutMillis;
    bufs = new Vector(5, 3); // we can expect for small amount of data
    this.contentLength = contentLength;
    this.chunked = chunked;
  }

  public void run() {
	  startTime = Time.getTick();
  	  try {
		  prefill();
	  }catch(IOException e) {
		  // change status
		  changeStatusWithEnsuredLock(STATUS_ERROR);
	  }catch(Throwable th) {
		  Logger.trace(1, "ChunkedInputStream.java", 104, "ChunkedInputStream", "run",
		      								"An error while reading the input stream!", th);
		  // change status
		  changeStatusWithEnsuredLock(STATUS_ERROR);
	  }         		   
  }
  
  private void changeStatusWithEnsuredLock(int newStatus) {
	  synchronized(bufs) {
		  changeStatus(newStatus);
	  }
  }
  
  /**
   * Notifies only when a reader has announced it is waiting. The status is set first, so the woken
   * reader sees the new value.
   */
  private void changeStatus(int newStatus) {
	  // notify impl 
	  if(status == STATUS_WAITING) {
		  status = newStatus;
		  synchronized(bufs) {
			  bufs.notify();
		  }
	  } else {
		  status = newStatus;
	  }
  }
  
  /**
   * Queues each chunk in pieces of at most 1024 bytes. A chunk of size A00 (2560) becomes 1024,
   * 1024 and 512, and its trailing CRLF is read only after the last piece. Without chunking, a
   * short read or reaching the content length queues the last piece and ends. A zero-size chunk
   * ends the body.
   */
  private void prefill() throws IOException{
	  int nextChunkSize = 0, amount = 0;
	  byte[] chunk;
	  boolean isFullChunkRead = true;
	  int readBufferSize = 0;
	  
	  // read the chunk size
	  nextChunkSize = readLineCRLF();
	  
	  while(true) {
		  // will do while there is some data to be read
		  if(nextChunkSize <= 0) {
			  changeStatusWithEnsuredLock(STATUS_NO_MORE_DATA);
			  // A complete body still ends in error if it took longer than timeoutMillis, counted
			  // from the start of run.
			  ensureTimeout();
			  return;
		  }
		  
		  if(nextChunkSize > CHUNKED_IN_STREAM_BUFFER) {
			  isFullChunkRead = false;
			  readBufferSize = CHUNKED_IN_STREAM_BUFFER;
		  } else {
			  isFullChunkRead = true;
			  readBufferSize = nextChunkSize;
		  }

		  chunk = new byte[readBufferSize];
		  amount = readFully(chunk, 0, readBufferSize);
		  
		  // no more data or error
		  if(amount < 0) {
			  // change status
			  break;
		  }
		  
		  if(chunked) {
			  if(isFullChunkRead) {
				  readCRLF();				  
			  } 
		  } else {
			  readed += amount;
			  if(amount < chunk.length || readed == contentLength) {
				  byte[] tmp = new byte[amount];
				  System.arraycopy(chunk, 0, tmp, 0, amount);
				  chunk = tmp;

				  bufs.addElement(chunk);
				  changeStatusWithEnsuredLock(STATUS_NO_MORE_DATA);
				  return;
			  }
		  }
		  
		  // read the next chunk size, or read more data (bigger from CHUNKED_IN_STREAM_BUFFER)
		  if(isFullChunkRead) {
			  nextChunkSize = readLineCRLF();			  
		  } else {
			  // Continue reading data per CHUNKED_IN_STREAM_BUFFER
			  nextChunkSize -= readBufferSize;
		  }
		  
		  bufs.addElement(chunk);
		  changeStatusWithEnsuredLock(STATUS_DATA_AVAILABLE);
		  ensureTimeout();
	  }
	  changeStatusWithEnsuredLock(STATUS_NO_MORE_DATA);
  }
  
  private void ensureTimeout() throws IOException {
	  if(Time.getTick() - startTime >= timeoutMillis) {
		  changeStatusWithEnsuredLock(STATUS_ERROR);
		  throw new IOException("Timeout of " + timeoutMillis + " expired.");
	  }
  }
  
  private void readCRLF() throws IOException{
	  // read the CRLF		  
	  int cr = in.read();
	  if(cr != 0x0D)
		  throw new IOException("Missing CRLF");
	  
	  int lf = in.read();
	  if(lf != 0x0A)
		  throw new IOException("Missing CRLF");
  }
  
  /**
   * Loops until length bytes are read or the stream ends. For chunked input anything short is an
   * EOFException; plain input returns the short count or -1.
   */
  private int readFully(byte[] chunk, int offset, int length) throws IOException {
	  // wait the configured time before reading the data
	  if (timeout > 0) {
		  try {
			  Thread.sleep(timeout);
		  } catch (Exception exc) {
		  }
	  }
	  ensureOpen();
	  int len = in.read(chunk, offset, length);
	  if (len < length && -1 != len) {
		  int tmpLength = 0;
		  do {
			  tmpLength = in.read(chunk, offset + len, length - len);
			  if (-1 == tmpLength ) {
				  break;				  
			  } else {
				  len += tmpLength;				  
			  }
		  } while (len < length);		 
	  }

	  // a chunk must be read completely
	  if(chunked && (len == -1 || len < length))
		  throw new EOFException();
  
	  return len;
  }
  
  /**
   * Parses a hex chunk size ended by CRLF and skips any extension after ';'. The overflow check
   * rejects sizes above Integer.MAX_VALUE; for example, "80000000" fails on its last digit.
   */
  private int readLineCRLF() throws IOException{
	  // if the response is not chunked
	  if(!chunked){
		  // have content-length
		  int remainedBytes = contentLength >= 0 ? (int)(contentLength - readed) : CHUNKED_IN_STREAM_BUFFER;
		  return remainedBytes < CHUNKED_IN_STREAM_BUFFER ? remainedBytes : CHUNKED_IN_STREAM_BUFFER;
	  }
	  
	  boolean hasDigits = false;
	  boolean inExtension = false;
	  
	  int current, chunkSize = 0;
	  while(true) {
		  // read current number
		  current = in.read();
		  switch(current) {
		  	case -1:
		  		throw new EOFException();
		  	case 0x0A:
		  		throw new IOException("Invalid line termination, LF not preceeded by CR");
		  	case 0x0D:	
		  		int next = in.read();
		  		if(next != 0x0A) {
		  			throw new IOException("Invalid line termination, CR is not followed by LF");
		  		}
		  		
		  		if(!hasDigits) {
		  			throw new IOException("Invalid size");
		  		}
		  		
		  		return chunkSize; 
		  	default:
		  		// skip the chunk extension, if any
		  		if(inExtension) {
		  			break;
		  		}
		  		if(current == ';') {
		  			inExtension = true;
		  			break;
		  		}
		  		
		  		// calculate the size
		  		int digit = Character.digit((char)current, 16);
		  		if(digit < 0) {
		  			throw new IOException("Invalid size");
		  		}
		  		if(chunkSize > (Integer.MAX_VALUE - digit) / 16) {
		  			throw new IOException("Invalid size");
		  		}
		  		chunkSize = chunkSize * 16 + digit;
		  		hasDigits = true;
		  }		  		 
	  }
  } 

  /**
   * Waits on bufs until the reading thread queues data or finishes, then retries. pos is the index
   * of the last byte returned from the first buffer, or -1. With a 3-byte buffer and pos 1, index
   * 2 is returned and the buffer is dropped.
   */
  public int read() throws IOException {
	  ensureOpen();

	  boolean isWaiting = false;
	  
	  synchronized(bufs) {
		  // there is no more data
		  if(bufs.size() == 0) {
			  if(status == STATUS_ERROR)
				  throw new IOException("Cannot read from the socket.");
			  // if there is no more data and the prefilling is finished
			  // return -1
			  if(status == STATUS_NO_MORE_DATA)
				  return -1;

			  isWaiting = true;
			  status = STATUS_WAITING;
			  try {
				  bufs.wait();
			  }catch(InterruptedException ie) {
			  }
		  }		    	  		
	  }
	  
	  if(isWaiting)
		  return read();
	  
	  byte[] firstBufferBytes = (byte[])bufs.elementAt(0);  		    	  
	  int val;

	  // if it is the last byte in the first buf
	  if(pos == firstBufferBytes.length - 2) {
		// last byte
		val = firstBufferBytes[++pos] & 0xFF;
		bufs.removeElementAt(0);
		pos = -1;
		return val;
	  }

	  // else, return the next byte in the buffer
	  val = firstBufferBytes[++pos] & 0xFF;

	  return val;
  }

  /**
   * Queued bytes minus those already read from the first buffer. For example, buffers of 1024 and
   * 512 with pos 99 give 1436. Returns -1, not 0, once the body is finished and drained.
   */
  public int available() throws IOException {	  
	ensureOpen();	
	// error
	if(status == STATUS_ERROR)
		throw new IOException("Cannot read from the socket.");	   			
	
	// there is no more data to be read
	if(status == STATUS_NO_MORE_DATA) {
		if(bufs.size() == 0) {
			return -1;
		}
	}
	
	int available = 0;
	
	// count the number of available bytes
	for(int i=0; i < bufs.size(); i++)
		available += ((byte[])bufs.elementAt(i)).length;

	return available - (pos + 1);
  }

  /**
   * Drops queued data and resets the read state. A second call does nothing, because in is already
   * null.
   */
  public void close() {
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
			  Logger.trace(2, "ChunkedInputStream.java", 363, "ChunkedInputStream", "close",
			      								"An error while closing the input stream.", e);
      }
      in = null;
      status = -1;
      pos =  - 1;
      readed = 0;
      if (null != bufs) {
	  bufs.clear();
	  }
    }
  }
  
  private void ensureOpen() throws IOException {
	  if (in == null)
	      throw new IOException("Stream closed");		  		  
  }

  public Object getInstance() throws Exception {
    return new ChunkedInputStream();
  }
  
  /**
   * After any wait, copies what is queued. If that is less than length, it recurses for the rest
   * unless the body is finished.
   */
  public int read(byte[] buf, int off, int length) throws IOException {
    ensureOpen();
	// validations 
    if (off < 0 || length < 0 || off > buf.length || off + length > buf.length || off + length < 0)
      throw new IndexOutOfBoundsException();
  
	boolean isWaiting = false;
	  
	synchronized(bufs) {
		  // there is no more data
		  if(bufs.size() == 0) {
			  if(status == STATUS_ERROR)
				  throw new IOException("Cannot read from the socket.");
			  // if there is no more data and the prefilling is finished
			  // return -1
			  if(status == STATUS_NO_MORE_DATA)
				  return -1;

			  isWaiting = true;
			  status = STATUS_WAITING;
			  try {
				  bufs.wait();
			  }catch(InterruptedException ie) {
			  }
		  }		    	  		
	}

   if(isWaiting)
	   return read(buf, off, length);

   int available = available();
    if (available >= length) {
      // the requested length is less or equal to the next 
      // bytes to read
      return read0(buf, off, length);
    }
    
    read0(buf, off, available);
    // should we return or try to read more
    return status == STATUS_NO_MORE_DATA && bufs.size() == 0 ? available 
        : (available + Math.max(0, read(buf, off + available, length - available)));
  }
  
  // helper method to fill already the requested bytes         
  private int read0(byte[] buf, int off, int length) {
    
    byte[] chunk = null;
    int copied = 0;

    // Takes whole buffers while they fit, resetting pos each time, and stops inside the first
    // buffer holding more than the rest of the request.
    while (bufs.size() > 0) {
      chunk = (byte[])bufs.elementAt(0);
      if(length - copied < chunk.length - (pos + 1)) { 
        System.arraycopy(chunk, pos + 1, buf, off + copied, length - copied);
        pos += length - copied;
        break;
      } else {
        System.arraycopy(chunk, pos + 1, buf, off + copied, chunk.length - (pos + 1));
        bufs.removeElementAt(0);
        copied += chunk.length - (pos + 1);
        pos = -1;
      }
    }
    // just return the number of read bytes
    return length;
}
}
