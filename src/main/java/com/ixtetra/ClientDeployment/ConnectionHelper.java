/*
 * Keeps a USB serial device bridged to a remote server, retrying on a background thread until it
 * is interrupted. run calls init, which checks the network, probes reachability on port 443, opens
 * the USB port, authenticates a ClientThread over it, scans the server's ports and connects the
 * client. After that, run polls the client once a second for a stored stream error. Each failure
 * shows a spinner with an error code, waits, and calls cleanup, which drops the port, connection
 * and client so the next pass starts fresh. UI calls are posted to the activity with
 * runOnUiThread, since this thread must not touch views.
 */
package com.ixtetra.ClientDeployment;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ixtetra.ClientDeployment.exceptions.ErrorCodes;
import com.ixtetra.ClientDeployment.exceptions.NoInternetException;
import com.ixtetra.ClientDeployment.exceptions.NoNetworkException;
import com.ixtetra.ClientDeployment.exceptions.PortScanException;
import com.ixtetra.ClientDeployment.exceptions.SocketException;
import com.ixtetra.ClientDeployment.exceptions.SocketInterruptedException;
import com.ixtetra.ClientDeployment.exceptions.UsbCommunicationException;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbException;
import com.ixtetra.ClientDeployment.exceptions.UsbPermissionNotGrantedException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;
import com.ixtetra.ClientDeploymentCore.ClientThread;
import com.ixtetra.ClientDeploymentCore.DeploymentDefines;
import com.ixtetra.ClientDeploymentCore.PacketNotify;
import com.ixtetra.Communication.InputOutputStreamAndroidSerialPort;
import com.ixtetra.Communication.InputOutputStreamAndroidSerialPortException;
import com.ixtetra.Communication.InputOutputStreamSocketException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionHelper extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "ConnectionHelper";

	/**
	 * Delays in milliseconds, passed to the private sleep helper and to showWaitSpinner.
	 */
	private static final int WAIT_1  = 1000;
	private static final int WAIT_2  = 2000;
	private static final int WAIT_5  = 5000;
	private static final int WAIT_10 = 10000;
	private static final int WAIT_15 = 15000;
	private static final int WAIT_20 = 20000;
	private static final int WAIT_30 = 30000;
	private static final int WAIT_60 = 60000;

	private static final int WAIT_COUNT_30 = 30;
	private static final int WAIT_COUNT_60 = 60;

	private Main main;

	private UsbHelper m_usb_helper;

	private SharedPreferences m_prefs;
	private final String m_pt_host;
	private final String m_gui_host;
	private UsbDeviceConnection m_connection;
	private UsbSerialPort m_serial_port;
	/**
	 * Built in checkUsbCommunication on the port's streams and set back to null by cleanup, so
	 * each retry after a failure gets a new client.
	 */
	private ClientThread m_client;
	/**
	 * Set by setupSocketConnection and cleared by cleanup. While it is true, setupSocketConnection
	 * skips connecting, and the 60-second shutdown rule in run applies only while it is false.
	 */
	private boolean m_socket_connected = false;
	/**
	 * Makes setupUsb request USB permission only once. The flag is cleared only after the port
	 * opens with a serial, so while permission is pending each retry just checks hasPermission.
	 */
	private boolean m_permission_asked = false;
	private PortScanner m_portScanner;
	/**
	 * Port the client connected on, passed to buildUrl.
	 */
	private int m_port_connected = 0;
	/**
	 * Time of the first socket failure since init last got past its network checks; 0 means no
	 * failure is being timed.
	 */
	private long socket_exception_time = 0;

	/**
	 * serial holds the decimal serial from the latest init and last_serial the one before it, so
	 * showUrl runs only when the serial changes.
	 */
	private String serial = null;
	private String last_serial = null;

	public ConnectionHelper(Main main)
	{
		super("ConnectionHelper");

		// Template holder (our main activity)
		this.main = main;

		// Application context based variables
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this.main.getApplicationContext());
		m_prefs.registerOnSharedPreferenceChangeListener(this);

		// The hosts are read once and stored in final fields, so later preference edits don't
		// reach this instance.
		m_pt_host = m_prefs.getString( "pt_host", this.main.getString(R.string.production_pt_hostname) );
		m_gui_host = m_prefs.getString( "gui_host", this.main.getString(R.string.production_gui_hostname) );

		Log.v( TAG, "m_pt_host [" + m_pt_host + "]" );
		Log.v( TAG, "m_gui_host [" + m_gui_host + "]" );

		m_usb_helper = new UsbHelper(this.main);
	}

	public void onResume()
	{
		Log.v(TAG, "onResume");
	}

	public void onPause() {
		Log.v(TAG, "onPause");
	}

	public void onDestroy() {
		Log.v(TAG, "onDestroy");
	}

	public void showWaitSpinner( String str, int duration )
	{
		showWaitSpinner( str, 0, duration );
	}

	/**
	 * Counts down on screen while blocking the calling thread for about duration milliseconds.
	 */
	public void showWaitSpinner( final String str, int iconId, int duration )
	{
		if( duration < WAIT_1 )
		{
			// Under one second the label shows tenths and updates every millisecond; for example,
			// 500 runs 500 one-millisecond steps with labels going from 0.5 down to 0.0.
			while( duration>0 )
			{
				float sec = 1.0f*duration / 1000;
				showSpinner( str + "\n\n [ " + String.format("%.1f", sec) + " seconds ]",  iconId );
				sleep(1);
				duration = duration - 1;
			}
		}
		else
		{
			// From one second up the label shows whole seconds by integer division; for example,
			// 2500 shows 2, 1 and then 0 (500/1000), after which the count goes negative and the
			// loop ends.
			while( duration>0 )
			{
				showSpinner( str + "\n\n [ " + duration/1000 + " seconds ]",  iconId );
				// This is the private sleep helper, which returns at once once the thread is
				// interrupted, so the countdown then finishes quickly.
				sleep(WAIT_1);
				duration = duration -WAIT_1;
			}
		}
	}

	public void showSpinner( final String str )
	{
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showSpinner(str);
			}
		});
	}

	public void showSpinner( final String str, final int errorCode )
	{
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showSpinner(str,errorCode);
			}
		});
	}

	public void dismissSpinner()
	{
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.dismissSpinner();
			}
		});
	}

	public void showSnackBar( final String str, final int duration )
	{
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showSnackBar( str, duration );
			}
		});
	}

	public void showUrl(  )
	{
		// The URL is built on this thread from the serial and port recorded by init, and only then
		// posted to the UI thread.
		final String str = main.buildUrl(serial, m_gui_host, m_port_connected);
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showUrl(str);
			}
		});
	}


	public void shutdown(  )
	{
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.shutdown(false);
			}
		});
	}

	public void checkNetworkConnection() throws NoNetworkException
	{
		ConnectivityManager cm = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnectedOrConnecting = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		if( activeNetwork != null )
		{
			Log.v( TAG, "isConnected: "           + isConnected );
			Log.v( TAG, "isConnectedOrConnecting: " + isConnectedOrConnecting );
			Log.v( TAG, "activeNetwork: "         + activeNetwork.toString() );
		}

		// Only isConnected decides the result: a network that is merely connecting, or no active
		// network at all, throws NoNetworkException. The other values are only logged.
		if( ! isConnected )
		{
			throw new NoNetworkException( main.getString(R.string.network_connection_lost) );
		}
	}

	public void checkInternetConnection() throws NoInternetException
	{
		try
		{
			Socket socket = new Socket();
			// A TCP connection to the GUI host on port 443 within 3000 ms counts as internet
			// access. Any IOException, including a timeout, becomes NoInternetException.
			socket.connect( new InetSocketAddress( main.getString(R.string.production_gui_hostname), 443 ), 3000 );

			Log.v( TAG, "Server [" + m_pt_host + "] port [443] is open" );

			socket.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw new NoInternetException( main.getString(R.string.internet_connection_lost));
		}
	}

	private void setupUsb() throws UsbDriverNotFoundException, UsbPermissionNotGrantedException, UsbReconnectException
	{
		Log.v(TAG, "setupUsb called");

		// Lookup USB adapters
		if( ! isDeviceOpen() )
		{
			try {
				// Find our USB device
				if (m_usb_helper.getAvailableDriver() == null) {
					throw new UsbDriverNotFoundException(this.main.getString(R.string.driver_not_available));
				}

				// Request permission from user
				if( ! m_permission_asked )
				{
					m_usb_helper.requestPermission();
					m_permission_asked = true;
				}

				// The permission request is answered asynchronously, so the pass that makes it
				// typically throws here, and a later iteration of run finds the permission
				// granted.
				if (!m_usb_helper.hasPermission())
				{
					throw new UsbPermissionNotGrantedException(this.main.getString(R.string.getting_usb_permission));
				}

				// Open a connection on the first available driver.
				m_connection = m_usb_helper.getConnection();

				Log.v(TAG, "m_connection: " + m_connection);

				m_serial_port = m_usb_helper.getSerialPort();
				m_serial_port.open(m_connection);

				Log.v(TAG, "serial: " + m_serial_port.getSerial() );

				// An open port that reports no serial number is treated as needing a reconnect and
				// is not used.
				if( m_serial_port.getSerial() == null )
				{
					throw new UsbReconnectException(this.main.getString(R.string.usb_reconnect_message));
				}

				m_permission_asked = false;
			}
			catch (IOException ioe)
			{
				// Any IOException while opening the port is reported as a missing driver.
				ioe.printStackTrace();

				throw new UsbDriverNotFoundException(this.main.getString(R.string.driver_not_available));
			}

			Log.v(TAG, "usb setup successful");
		}
	}

	private void checkUsbCommunication() throws UsbCommunicationException
	{
		try
		{
			// The client is reused until cleanup nulls it, so repeated checks don't wrap the port
			// twice.
			if( m_client == null )
			{
				m_client = new ClientThread( getIOStream() );
			}

			Log.v( TAG, "send Authentication message" );

			m_client.sendAuthenticationMessage();

			// Gives the device 100 ms to answer before the response is fetched.
			Thread.sleep( 100 );

			byte[] rx_data = m_client.getAuthenticationResponse();

			// Convert
			final char[] hexArray = "0123456789ABCDEF".toCharArray();
			// The response is logged as uppercase hex with two characters per byte. For example,
			// byte -91 is masked to 165, whose high nibble 10 gives 'A' and low nibble 5 gives
			// '5', so the log shows "A5".
			char[] hexChars = new char[rx_data.length * 2];
			for (int j = 0; j < rx_data.length; j++)
			{
				int v = rx_data[j] & 0xFF;

				hexChars[j * 2]     = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}

			Log.v( TAG, "rx_data: " + new String( hexChars ) );
		}
		catch(Exception ex)
		{
			// Any failure in this check, such as a null response or an interrupted sleep, is
			// reported as UsbCommunicationException.
			ex.printStackTrace();

			// keep an interrupt of the sleep above, so run() ends its loops
			if( ex instanceof InterruptedException )
				Thread.currentThread().interrupt();

			throw new UsbCommunicationException(this.main.getString(R.string.usb_no_communication));
		}
	}

	private boolean setupSocketConnection( ArrayList<Integer> ports ) throws IOException, SocketInterruptedException
	{
		Log.v(TAG, "setupSocketConnection called");
		Log.v(TAG, "m_socket_connected: " + m_socket_connected );

		if( ! m_socket_connected )
		{
			// Tries each open port in order and stops at the first one where setDescription,
			// connect and start all succeed. That port is recorded for showUrl.
			Iterator<Integer> iter = ports.iterator();

			int size = ports.size();
			int count = 0;

			while( iter.hasNext() && ! m_socket_connected )
			{
				Log.v(TAG, "iterator.hasNext()");

				count++;

				int port = iter.next();

				try
				{
					m_client.setDescription( getSerialDecimal() );
					m_client.connect(m_pt_host, port);
					m_client.start();

					m_port_connected = port;
					m_socket_connected = true;
				}
				catch( Exception ex )
				{
					ex.printStackTrace();

					Log.v(TAG, "Connection failed 1: " + ex.getMessage() );

					m_socket_connected = false;

					// Fails only after the last port has failed. With ports [a, b], a failure on a
					// is logged and b is tried, and a failure on b throws
					// SocketInterruptedException. An empty list returns false without trying
					// anything.
					if( count >= size  )
					{
						throw new SocketInterruptedException(this.main.getString(R.string.internet_connection_lost));
					}
				}
			}
		}

		return m_socket_connected;
	}

	protected String getSerialDecimal()
	{
		if( isDeviceOpen() )
		{
			// Reads the device serial as hexadecimal and returns it in decimal; for example, "1F4"
			// becomes "500". A serial that is not hexadecimal throws NumberFormatException. The
			// value is also saved under pref_serialnumber, and commit writes it synchronously.
			String serial_decimal = Long.toString(Long.parseLong(m_serial_port.getSerial(), 16));

			Log.d( TAG, "Serial number (decstring) [" + serial_decimal + "]" );

			SharedPreferences.Editor preferences = m_prefs.edit();
			preferences.putString("pref_serialnumber", serial_decimal);
			preferences.commit();

			return serial_decimal;
		}

		// Returns null when no port is open.
		return null;
	}

	private boolean isDeviceOpen()
	{
		Log.d(TAG, "isDeviceOpen called");

		try {
			// A port counts as open only when it exists and reports a serial. A
			// NullPointerException from getSerial is taken to mean its connection was already
			// closed.
			if (   m_serial_port != null
			    && m_serial_port.getSerial() != null
			)
			{
				return true;
			}
		} catch( NullPointerException ex ) {
			Log.v( TAG, "NullPointerException from CommonUsbSerialPort, connection was closed already" );
		}

		return false;
	}

	private class LogException extends Exception
	{
		public LogException(String message)
		{
			super( message );
		}
	}

	private InputOutputStreamAndroidSerialPort getIOStream() throws IOException
	{
		// Each call wraps the current port in a new stream pair, so it needs the port opened by
		// setupUsb.
		return new InputOutputStreamAndroidSerialPort(m_serial_port);
	}

	// ================================================================================
	// ================================================================================
	// INIT
	// ================================================================================
	// ================================================================================

	private void sleep( int time )
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			// keep the interrupt, so run() ends its loops
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The order matters: the client needs the open port from setupUsb, and setupSocketConnection
	 * needs both the client and the ports found by the scanner.
	 */
	private void init() throws SocketException, UsbException, IOException, PortScanException
	{
		Log.v(TAG, "init()");

		checkNetworkConnection();
		checkInternetConnection();

		{
			// The failure clock is reset only once the network and internet checks pass. So the
			// 60-second limit in run counts from the first socket failure after the last pass that
			// got this far.
			socket_exception_time = 0;
			setupUsb();
			checkUsbCommunication();
			m_portScanner = new PortScanner(main,m_pt_host);
			m_portScanner.check();
			setupSocketConnection(m_portScanner.getPtServerPortsOpen());
		}

		// On success the serial is read again, and showUrl fires only when it differs from the
		// previous init's, so reconnecting the same device doesn't reload the URL.
		serial = getSerialDecimal();

		if(!serial.equals(last_serial))
		{
			showUrl();
		}

		last_serial = serial;
	}

	// ================================================================================
	// ================================================================================
	// RUN
	// ================================================================================
	// ================================================================================

	@Override
	public void run()
	{
		// The outer loop runs init again after each failure, and the inner loop watches a working
		// connection.
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				// ---------------------------------
				// init the connection
				// ---------------------------------
				init();

				// ---------------------------------
				// keep running....
				// ---------------------------------
				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						// ClientThread stores stream errors instead of throwing them on this
						// thread. Rethrowing them here lets the catches below react.
						if (m_client != null && m_client.getIOException() != null)
						{
							Log.v(TAG, "getIOexception: " + m_client.getIOException());

							throw m_client.getIOException();
						}

						// Runs every second while the connection is healthy, clearing any spinner
						// left by an earlier failure.
						dismissSpinner();

						sleep( WAIT_1 );
					}
					catch (InputOutputStreamSocketException socketexception)
					{
						Log.v(TAG, "InputOutputStreamSocketException");

						socketexception.printStackTrace();

						// The last server packet is read before cleanup drops the client
						// reference, because showOverLayByLastPacket picks the wait time from it.
						String pack = m_client.getLastPacketStringFromServer();

						cleanup();

						showOverLayByLastPacket( pack );

						// Leaves the watching loop so that the outer loop runs init again.
						break;
					}
					catch (InputOutputStreamAndroidSerialPortException usb_exception)
					{
						Log.v(TAG, "InputOutputStreamAndroidSerialPortException");

						usb_exception.printStackTrace();

						String pack = m_client.getLastPacketStringFromServer();

						cleanup();

						showOverLayByLastPacket( pack );

						break;
					}
				}
			}
			catch (UsbException usb_exception)
			{
				usb_exception.printStackTrace();

				// Shows the error and waits one second before cleanup and the next init.
				showSpinner( usb_exception.getMessage(), usb_exception.getErrorCode() );

				sleep( WAIT_1 );

				cleanup();
			}
			catch ( SocketException socket_exception)
			{
				// Starts the failure clock at the first socket error. For example, with a first
				// error at time T, later errors keep retrying every 2 seconds until more than
				// 60000 ms have passed with no socket connected; then the app is shut down and run
				// ends.
				if( socket_exception_time == 0 )
				{
					socket_exception_time = System.currentTimeMillis();
				}

				showSpinner( socket_exception.getMessage(), socket_exception.getErrorCode() );

				if( ! m_socket_connected && socket_exception_time + WAIT_60 < System.currentTimeMillis() )
				{
					Log.v( TAG, "going down...." );

					shutdown();

					break;
				}
				else
				{
					sleep( WAIT_2 );
				}

				cleanup();
			}
			catch ( PortScanException portscan_exception)
			{
				portscan_exception.printStackTrace();

				showSpinner( portscan_exception.getMessage(), portscan_exception.getErrorCode() );

				// Port scan failures and unexpected failures wait 15 seconds before retrying.
				sleep( WAIT_15 );

				cleanup();
			}
			catch (Exception loadException)
			{
				loadException.printStackTrace();

				MainApplication.handleException( loadException );

				showSpinner( this.main.getString(R.string.loading), ErrorCodes.UNEXPECTED );

				sleep( WAIT_15 );

				cleanup();
			}
		}
	}

	private void showOverLayByLastPacket( String pack )
	{
		if (pack != null)
		{
			// Characters 1 and 2 of the packet string select the notify case. Any other code, or a
			// null packet, shows a 2-second loading countdown.
			if( pack.substring(1,3).equals( "07" ) )
			{
				PacketNotify notify = new PacketNotify( pack );

				Log.v(TAG, "Notify command: [" + notify.toString() + "]");

				switch (notify.getNotifyCommand())
				{
					// A completed bootloader firmware update waits 60 seconds before reconnecting,
					// and an application firmware update waits 2 seconds.
					case DeploymentDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE:
						showWaitSpinner(main.getString(R.string.firmware_update), WAIT_60);
					break;

					case DeploymentDefines.NOTIFY_APPLICATION_FIRMWARE_COMPLETE:
						showWaitSpinner(main.getString(R.string.firmware_update), WAIT_2);
					break;

					default:
						showWaitSpinner(main.getString(R.string.loading), WAIT_2);
					break;
				}
			}
			else
			{
				showWaitSpinner(main.getString(R.string.loading), WAIT_2 );
			}
		}
		else
		{
			showWaitSpinner( main.getString(R.string.loading), WAIT_2 );
		}
	}

	private void cleanup()
	{
		Log.v( TAG, "cleanup called" );

		{
			// Clearing the flag lets the next setupSocketConnection connect again.
			m_socket_connected = false;

			// The connection and port are closed and set to null, so isDeviceOpen reports false
			// and the next setupUsb opens them again.
			if (m_connection != null)
			{
				Log.v( TAG, "close m_connection" );
				m_connection.close();
				m_connection = null;
			}

			if (m_serial_port != null)
			{
				try
				{
					Log.v( TAG, "close m_serial_port" );
					m_serial_port.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				m_serial_port = null;
			}

			// Dropping the client makes checkUsbCommunication build a new one on the next init.
			m_client = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

	}

	public UsbHelper getUsbHelper()
	{
		return m_usb_helper;
	}
}
