/*
 * Tests a packet link against a peer running the same code: write() sends generated packets with a
 * length prefix, and run() reads each one, compares it in verify() with the packet it expects and
 * replies with a one-byte acknowledgement. Content depends on the channel number and on testCount,
 * which each side advances once per packet. Any mismatch ends the process.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.net.Connection;
import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TestProtocol extends Thread
{
	Connection connection;
	OutputStream out;
	InputStream in;
	
	public volatile boolean running = true;
	
	int testCount = 0;
	
	final int channel;
	
	public TestProtocol(int channel)
	{
		this.channel = channel;
	}
	
	public void connect(Connection c, InputStream i, OutputStream o)
	{
		connection = c;
		in = i;
		out = o;
	}
	
	public void write() throws IOException
	{
		// every 128 packets, wait for the acknowledgements of the previous batch
		if(testCount > 0 && (testCount & 0x7f) == 0)
		{
			for(int t = 0; t < 128; t++)
			{
				int result = in.read();
				if(result != 1)
				{
					synchronized(System.out)
					{
						System.out.println(" Failure!");
						System.exit(-1);
					}
				}
			}
		}
		byte[] test = generateTestPacket();
		// Three big-endian length bytes, so 300 goes out as 0x00 0x01 0x2C and a packet must be
		// under 2^24 bytes.
		out.write(test.length >> 16 & 0xff);
		out.write(test.length >>  8 & 0xff);
		out.write(test.length >>  0 & 0xff);
		out.write(test);
		testCount++;
	}

	public void verify(byte[] buffer) throws IOException
	{
		byte[] correct = generateTestPacket();
		if(!Arrays.equals(buffer,correct))
		{
			synchronized(System.out)
			{
				System.out.println("{"+buffer.length+"}  != {"+correct.length+"} ");
				System.exit(-1);
			}
		}
		testCount++;
		out.write(1);
		out.flush();
	}
	
	private byte[] generateTestPacket()
	{
		if(channel < 256)
		{
			byte[] b = new byte[16];
			Arrays.fill(b, (byte)channel);
			return b;
		}
		else if(channel < 512)
		{
			// Length tracks testCount, so the first packet is empty and each later one is a byte
			// longer.
			byte[] b = new byte[testCount];
			Arrays.fill(b, (byte)channel);
			return b;
		}
		else
		{
			byte[] b = new byte[testCount];
			for(int i = 0; i < b.length; i++)
				b[i] = (byte) i;
			return b;
		}
	}
	
	public void run()
	{
		while(running)
		{
			try
			{
				int len = 0;
				// At end of stream read() gives -1, which makes len negative, so the array
				// allocation throws and the loop stops.
				len = in.read() << 16;
				len |= in.read() << 8;
				len |= in.read() << 0;
				byte[] buffer = new byte[len];
				FileUtils.readFully(in, buffer);
				verify(buffer);
			}
			catch(Exception ex)
			{
				running = false;
				ex.printStackTrace();
			}
		}
	}
}
