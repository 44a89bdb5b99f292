/*
 * Wraps an InputStream, passing every read, skip and reset through while tracing it. Each traced
 * call writes a line stamped with seconds since construction to a PrintStream, which may be
 * standard output, a file, or none. When a CircularByteBuffer is set, read bytes are also copied
 * into it. All overridden methods are synchronized on the stream, and output is written under the
 * PrintStream's lock, so lines from streams sharing one PrintStream do not interleave. close
 * closes the output unless it is System.out, then closes the wrapped stream.
 */
package com.seltanex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class LoggingInputStream extends InputStream
{
    InputStream is;
    /**
     * Construction time in milliseconds, the zero point for every timestamp.
     */
    long startTime;

    /**
     * Null turns off text tracing; setPrintStream can change this at any time.
     */
    PrintStream out;
    CircularByteBuffer buffer;

    public LoggingInputStream(InputStream toLog)
    {
        is = toLog;

        startTime = System.currentTimeMillis();

        out = System.out;
        buffer = null;
    }

    /**
     * Throws if the file cannot be opened for writing; the resulting stream is closed by close.
     */
    public LoggingInputStream(InputStream toLog, File output) throws FileNotFoundException
    {
        is = toLog;

        startTime = System.currentTimeMillis();

        out = new PrintStream(new FileOutputStream(output));
        buffer = null;
    }


    /**
     * Copies bytes into the buffer only, with no text output.
     */
    public LoggingInputStream(InputStream toLog, CircularByteBuffer buffer)
    {
        is = toLog;
        startTime = System.currentTimeMillis();

        out = null;
        this.buffer = buffer;
    }

    public void setPrintStream(PrintStream out)
    {
        this.out = out;
    }

    public void setDebugBuffer(CircularByteBuffer c)
    {
        buffer = c;
    }

    @Override
    public synchronized int read() throws IOException
    {
        // At end of stream ret is -1, which logs as "ffffffff" and is stored as the byte 0xFF.
        int ret = is.read();

        if(out != null)
        {
            synchronized (out)
            {
                // Prints elapsed time with two decimals, so 1234 ms prints "1.23".
                out.format("%.2f  ", (System.currentTimeMillis() - startTime) / 1000.0);
                out.println(" IN => [" + Integer.toHexString(ret) + "]");
            }
        }

        if(buffer != null)
        {
            buffer.put((byte)ret);
        }

        return ret;
    }

    @Override
    public synchronized int read(byte[] buffer) throws IOException
    {
        int ret = is.read(buffer);

        if(out != null)
        {
            synchronized (out)
            {
                out.format("%.2f  ", (System.currentTimeMillis() - startTime) / 1000.0);
                out.print(" IN => ");
                // Only the ret bytes actually read are printed and buffered, not the whole array.
                Utilities.printArray(buffer, 0, ret);
                out.println("");
            }
        }

        if(this.buffer != null)
        {
            this.buffer.put(buffer, 0, ret);
        }

        return ret;
    }

    @Override
    public synchronized int read(byte[] buffer, int start, int len) throws IOException
    {
        int ret = is.read(buffer, start, len);

        if(out != null)
        {
            synchronized (out)
            {
                out.format("%.2f  ", (System.currentTimeMillis() - startTime) / 1000.0);
                out.print(" IN => ");
                // Logs from start, covering the ret bytes this call filled.
                Utilities.printArray(buffer, start, ret);
                out.println("");
            }
        }

        if(this.buffer != null)
        {
            this.buffer.put(buffer, start, ret);
        }

        return ret;
    }

    @Override
    public synchronized void reset() throws IOException
    {
        is.reset();

        if(out != null)
        {
            synchronized (out)
            {
                out.format("%.2f  ", (System.currentTimeMillis() - startTime) / 1000.0);
                out.println(" IN => RESET");
            }
        }
    }

    @Override
    public synchronized long skip(long length) throws IOException
    {
        long ret = is.skip(length);

        if(out != null)
        {
            synchronized (out)
            {
                out.format("%.2f  ", (System.currentTimeMillis() - startTime) / 1000.0);
                // Logs the requested length; the count actually skipped may be smaller.
                out.println(" IN => SKIP " + length);
            }
        }

        return ret;
    }

    @Override
    public synchronized void close() throws IOException
    {
        // System.out is shared and stays open; any other stream, including one given to
        // setPrintStream, is closed here.
        if(out != null && out != System.out)
        {
            out.close();
        }

        is.close();
    }
}
