/*
 * Sends text lines over a socket from the shared Socket layer, which reports back through the
 * ISocket callbacks on this object. Lines sent before the connected callback, or after a drop,
 * wait in a bounded queue that ISocketConnected flushes in order. An unrequested disconnect or any
 * socket error schedules one new attempt after five seconds. connect, reconnectIfNetworkUp and
 * that timer all go through startSocket, while disconnect cancels the socket and any pending
 * retry.
 */
package solredor.MobileVoip.net;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Socket.ISocket;
import JavaVoipCommonCodebaseItf.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Writes lines to a socket connection, queueing them while disconnected.
 * After the peer's disconnect or a socket error a new connection attempt is scheduled.
 * Calling reconnectIfNetworkUp starts a connection attempt when the network is reported as connected.
 */
class ReconnectingSocketWriter implements ISocket, LineWriter
{
	/**
	 * True only between ISocketConnected and the next disconnect or error; sendLine writes
	 * directly only then.
	 */
	private boolean connected = false;
	/**
	 * True once Start succeeds, even before the connected callback; disconnect cancels the handle
	 * only when this is set.
	 */
	private boolean socketOpen = false;
	private int socketHandle = 0;
	/**
	 * Holds at most 10000 lines, dropping the oldest once the cap is passed. Example: queuing a
	 * 10001st line evicts the first one.
	 */
	private final LinkedList<String> pendingLines = new LinkedList<String>();
	private final byte[] newline;
	private String host;
	private int port;
	private Timer reconnectTimer;
	
	public ReconnectingSocketWriter(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.newline = new byte[] { (byte)'\n' };
	}
	public void reconnectIfNetworkUp()
	{
		if (ConnectivityMonitor.getInstance().isConnected())
			this.startSocket();
	}
	public void disconnect()
	{
		if (this.socketOpen)
			Socket.getInstance().Cancel(this.socketHandle);
		this.socketOpen = this.connected = false;
		// A retry still pending would connect again.
		if (this.reconnectTimer != null)
			this.reconnectTimer.cancel();
	}
	@Override
	public void connect()
	{
		this.startSocket();
	}
	private void startSocket()
	{
    	int[] handles = new int[1];
    	// On success Start fills handles[0]. On failure the flags stay false and nothing here
    	// schedules a retry.
    	if (Socket.getInstance().Start(this, handles, 0, this.host, this.port))
    	{
    		this.socketOpen = true; 
    		this.socketHandle = handles[0];
    	}
	}
	private void scheduleReconnect()
	{
        ScopeLock.enter();
        try
        {
			// Cancelling the old timer first keeps at most one retry pending.
			if (this.reconnectTimer != null)
			{
				this.reconnectTimer.cancel();
				this.reconnectTimer = null;
			}
			// retry the connection after five seconds
			final Timer timer = this.reconnectTimer = new Timer();
			this.reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					// One attempt per timer: its thread ends after this task.
					timer.cancel();
			        CLock.getInstance().myLock();
		            ScopeLock.enter();
		            try
		            {
		            	ReconnectingSocketWriter.this.startSocket();
		            }
		            finally
		            {
		            	ScopeLock.exit();
		            	CLock.getInstance().myUnlock();
		            }
				}
			}, 5000L);
		}
		finally
		{
			ScopeLock.exit();
		}
	}
	private void writeLine(String line)
	{
		try
		{
			byte[] lineBytes = line.getBytes("UTF-8");
			Socket.getInstance().Write(this.socketHandle, lineBytes, lineBytes.length);
			// A newline is added only when the encoded line lacks one. Example: "abc" sends 3
			// bytes plus the newline, "abc\n" sends its 4 bytes, and an empty string sends only
			// the newline.
			if (lineBytes.length == 0 || lineBytes[lineBytes.length - 1] != '\n') // terminate every line with a newline
				Socket.getInstance().Write(this.socketHandle, this.newline, this.newline.length);
		}
		catch (UnsupportedEncodingException e) {}
	}
	@Override
	public void sendLine(String line)
	{
		CLock.getInstance().myLock();
		if (this.connected)
			writeLine(line);
		else
		{
			this.pendingLines.addLast(line);
			if (this.pendingLines.size() > 10000)
				this.pendingLines.removeFirst();
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public void ISocketConnected(int socketHandle)
	{
		this.connected = true;
		// Queued lines go out in the order they were sent, and the queue is emptied afterwards.
		for (int i = 0; i < this.pendingLines.size(); i++)
			writeLine(this.pendingLines.get(i));
		this.pendingLines.clear();
	}

	@Override
	public void ISocketDisconnected(int socketHandle, int cancelled)
	{
        ScopeLock.enter();
        try
        {
			this.connected = false;
			this.socketOpen = false;
			// A disconnect that was asked for is not retried.
			if (cancelled == 0)
				this.scheduleReconnect();
		}
		finally
		{
			ScopeLock.exit();
		}
	}
	
	@Override
	public void ISocketError(int socketHandle, int errorCode, int errorNum)
	{
        ScopeLock.enter();
        try
        {
			this.connected = false;
			this.socketOpen = false;
			this.scheduleReconnect();
		}
		finally
		{
			ScopeLock.exit();
		}
	}
	@Override
	public void ISocketData(int socketHandle, byte[] data, int dataLen)
	{
		// Incoming data is ignored.
		ScopeLock.enter();
		ScopeLock.exit();
	}
}
