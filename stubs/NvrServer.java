/*
 * NvrServer: a plain stand-in for the NVR device and its cameras, used for tests and tries.
 * It is not the real device: it only answers the requests the app makes with data read from a
 * small text file
 * (stubs/nvr_data.txt), and it draws its own snapshot JPEGs and clip bytes.
 *
 * Run:  java stubs/NvrServer.java <port, 0 = a free one> <data file>
 * Test: NvrServer Server = NvrServer.Start( 0, "stubs/nvr_data.txt" ); ... Server.Stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class NvrServer
{
	//------------------------------------------------------------------------------------------//
	//	Records of the data file																//
	//------------------------------------------------------------------------------------------//
	private static class User
	{
		String m_szName, m_szPassword, m_szGroup;
		String[] m_szRightList;		// per channel: 7 digits liveview, playback, ptz, audio, talk, recording, io
	}

	private static class Camera
	{
		int m_nIndex, m_nStatus, m_nHttpPort;
		String m_szName, m_szUser, m_szPassword;
		String[] m_szFieldList;		// the record's fields, "camera" at 0
		boolean m_bListen;
	}

	private static class Event
	{
		int m_nChannel, m_nType;
		String m_szDateTime, m_szPath, m_szLine;		// m_szLine: the reply line
	}

	//------------------------------------------------------------------------------------------//
	//	Attribute																				//
	//------------------------------------------------------------------------------------------//
	private static final int SEARCH_PAGE_SIZE = 10;
	private static final String CAMERA_IP = "127.0.0.1";
	// Snapshot background per channel 1..6: red, green, blue, yellow, purple, teal.
	private static final int[] CHANNEL_COLOR = { 0xC03030, 0x30A040, 0x3050C0, 0xD0B020, 0x9040B0, 0x30A0A0 };

	private String[] m_szDeviceFieldList = null;
	private final List<User> m_UserList = new ArrayList<>();
	private final List<Camera> m_CameraList = new ArrayList<>();
	private final List<Event> m_EventList = new ArrayList<>();		// newest first

	private final List<HttpServer> m_ServerList = new ArrayList<>();		// the NVR's first, then the cameras'
	private final AtomicInteger m_nSnapshotCount = new AtomicInteger();

	//------------------------------------------------------------------------------------------//
	//	Start																					//
	//------------------------------------------------------------------------------------------//
	public static NvrServer Start( int nPort, String szDataFile ) throws Exception
	{
		System.setProperty( "java.awt.headless", "true" );
		NvrServer Server = new NvrServer();
		Server.LoadData( szDataFile );
		Server.Listen( nPort, Server::HandleNvr );
		// Cameras that listen get a server of their own on a free port first; the others then
		// report a port that was free a moment ago, where nothing listens.
		for( Camera Cam : Server.m_CameraList )
		{
			if( Cam.m_bListen )
				Cam.m_nHttpPort = Server.Listen( 0, Exchange -> Server.HandleCamera( Cam, Exchange ) ).getAddress().getPort();
		}
		for( Camera Cam : Server.m_CameraList )
		{
			if( !Cam.m_bListen )
			{
				try( ServerSocket Socket = new ServerSocket( 0, 1, InetAddress.getByName( CAMERA_IP ) ) )
				{
					Cam.m_nHttpPort = Socket.getLocalPort();
				}
			}
		}
		return Server;
	}

	// An HttpServer on 127.0.0.1:nPort with a small pool of daemon threads.
	private HttpServer Listen( int nPort, HttpHandler Handler ) throws IOException
	{
		HttpServer Server = HttpServer.create( new InetSocketAddress( InetAddress.getByName( CAMERA_IP ), nPort ), 16 );
		Server.setExecutor( Executors.newFixedThreadPool( 4, Task ->
		{
			Thread NewThread = new Thread( Task, "NvrServer" );
			NewThread.setDaemon( true );
			return NewThread;
		} ) );
		Server.createContext( "/", Handler );
		Server.start();
		m_ServerList.add( Server );
		return Server;
	}

	public int GetPort()
	{
		return m_ServerList.get( 0 ).getAddress().getPort();
	}

	public int GetSnapshotCount()
	{
		return m_nSnapshotCount.get();
	}

	/** The http port reported for camera nChannel in GetChannelList, or -1 for no such camera. */
	public int GetCameraPort( int nChannel )
	{
		Camera Cam = FindCamera( nChannel );
		return Cam == null ? -1 : Cam.m_nHttpPort;
	}

	public static int GetChannelColor( int nChannel )
	{
		return ( nChannel >= 1 && nChannel <= CHANNEL_COLOR.length ) ? CHANNEL_COLOR[nChannel - 1] : 0x808080;
	}

	/** The bytes served for a clip path: 40000..60000 bytes, made from the path's hash. */
	public byte[] GetClipBytes( String szPath )
	{
		Random Rand = new Random( szPath.hashCode() );
		byte[] pClip = new byte[40000 + Rand.nextInt( 20001 )];
		Rand.nextBytes( pClip );
		return pClip;
	}

	public void Stop()
	{
		for( HttpServer Server : m_ServerList )
		{
			Server.stop( 0 );
			( (ExecutorService)Server.getExecutor() ).shutdownNow();
		}
	}

	public static void main( String[] args ) throws Exception
	{
		int nPort = args.length > 0 ? Integer.parseInt( args[0] ) : 0;
		String szDataFile = args.length > 1 ? args[1] : "stubs/nvr_data.txt";
		NvrServer Server = Start( nPort, szDataFile );
		System.out.println( Server.GetPort() );
		for( Camera Cam : Server.m_CameraList )
		{
			System.out.println( "camera " + Cam.m_nIndex + " " + Cam.m_szName + ": port " + Cam.m_nHttpPort
					+ ( Cam.m_bListen ? " (listening)" : " (nothing listens)" ) );
		}
		System.out.flush();
		Thread.currentThread().join();
	}

	//------------------------------------------------------------------------------------------//
	//	Data file																				//
	//------------------------------------------------------------------------------------------//
	private void LoadData( String szDataFile ) throws IOException
	{
		List<String> szLineList = Files.readAllLines( Paths.get( szDataFile ), StandardCharsets.UTF_8 );
		for( int i = 0; i < szLineList.size(); i++ )
		{
			String szLine = szLineList.get( i ).trim();
			if( szLine.isEmpty() || szLine.startsWith( "#" ) )
				continue;
			String[] sz = szLine.split( "\\|", -1 );
			try
			{
				switch( sz[0] )
				{
				case "device": m_szDeviceFieldList = Check( sz, 9 ); break;
				case "user": AddUser( sz ); break;
				case "camera": AddCamera( Check( sz, 23 ) ); break;
				case "event": AddEvent( Check( sz, 6 ) ); break;
				default: throw new IllegalArgumentException( "unknown record " + sz[0] );
				}
			}
			catch( RuntimeException e )
			{
				throw new IllegalArgumentException( szDataFile + " line " + ( i + 1 ) + ": " + e.getMessage(), e );
			}
		}
		if( m_szDeviceFieldList == null )
			throw new IllegalArgumentException( szDataFile + ": no device record" );
		// Newest first; the date format sorts as text.
		m_EventList.sort( ( a, b ) -> b.m_szDateTime.compareTo( a.m_szDateTime ) );
	}

	private static String[] Check( String[] sz, int nCount )
	{
		if( sz.length != nCount )
			throw new IllegalArgumentException( sz[0] + " needs " + nCount + " fields, has " + sz.length );
		return sz;
	}

	private void AddUser( String[] sz )
	{
		User NewUser = new User();
		NewUser.m_szName = sz[1];
		NewUser.m_szPassword = sz[2];
		NewUser.m_szGroup = sz[3];
		NewUser.m_szRightList = Arrays.copyOfRange( sz, 4, sz.length );
		if( !String.join( "|", NewUser.m_szRightList ).matches( "[01]{7}(\\|[01]{7})*" ) )
			throw new IllegalArgumentException( "a channel's rights must be 7 digits 0/1" );
		m_UserList.add( NewUser );
	}

	private void AddCamera( String[] sz )
	{
		Camera Cam = new Camera();
		Cam.m_szFieldList = sz;
		Cam.m_nIndex = Integer.parseInt( sz[1] );
		Cam.m_szName = sz[2];
		Cam.m_szUser = sz[3];
		Cam.m_szPassword = sz[4];
		Cam.m_nStatus = Integer.parseInt( sz[18] );
		Cam.m_bListen = sz[22].equals( "1" );
		m_CameraList.add( Cam );
	}

	private void AddEvent( String[] sz )
	{
		Event NewEvent = new Event();
		NewEvent.m_nChannel = Integer.parseInt( sz[1] );
		NewEvent.m_szDateTime = sz[2];
		NewEvent.m_nType = Integer.parseInt( sz[3] );
		Long.parseLong( sz[4] );	// the seek time must be a number
		NewEvent.m_szPath = sz[5];
		NewEvent.m_szLine = String.join( "|", sz[1], sz[2], sz[3], sz[4], sz[5] );
		if( !sz[2].matches( "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" ) || !sz[5].startsWith( "/" ) )
			throw new IllegalArgumentException( "bad date time or clip path" );
		m_EventList.add( NewEvent );
	}

	private Camera FindCamera( int nChannel )
	{
		for( Camera Cam : m_CameraList )
		{
			if( Cam.m_nIndex == nChannel )
				return Cam;
		}
		return null;
	}

	//------------------------------------------------------------------------------------------//
	//	NVR requests																			//
	//------------------------------------------------------------------------------------------//
	private void HandleNvr( HttpExchange Exchange ) throws IOException
	{
		try( Exchange )
		{
			String szBody = new String( Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			String szPath = Exchange.getRequestURI().getPath();
			String szCredential = GetCredential( Exchange );
			if( szCredential == null )
			{
				Challenge( Exchange, "NVR" );
				return;
			}
			User LoginUser = m_UserList.stream().filter( Item -> ( Item.m_szName + ":" + Item.m_szPassword ).equals( szCredential ) )
					.findFirst().orElse( null );
			Map<String, String> Form = ParseForm( szBody );
			String szCommand = Form.isEmpty() ? "" : Form.keySet().iterator().next();

			if( LoginUser == null )
			{
				if( szPath.equals( "/cgi-bin/User.cgi" ) && szCommand.equals( "Login" ) )
					SendText( Exchange, 200, "Login|0" );
				else
					Challenge( Exchange, "NVR" );
				return;
			}
			if( szPath.startsWith( "/cgi-bin/" ) )
			{
				String szReply = Command( LoginUser, szPath.substring( 9 ), szCommand, Form );
				if( szReply == null )
					SendText( Exchange, 404, "Unknown command" );
				else
					SendText( Exchange, 200, szReply );
			}
			else if( szPath.matches( "/setup/Snapshot\\d+\\.jpg" ) )
			{
				Camera Cam = FindCamera( ParseInt( szPath.replaceAll( "\\D", "" ), -1 ) );
				if( Cam == null || Cam.m_nStatus != 1 )
					SendText( Exchange, 404, "No snapshot" );
				else
					Send( Exchange, 200, "image/jpeg", DrawSnapshot( Cam ) );
			}
			else if( m_EventList.stream().anyMatch( Item -> Item.m_szPath.equals( szPath ) ) )
			{
				Send( Exchange, 200, "video/mp4", GetClipBytes( szPath ) );
			}
			else
			{
				SendText( Exchange, 404, "Not found" );
			}
		}
	}

	// Returns the reply lines, or null for an unknown cgi or command.
	private String Command( User LoginUser, String szCgi, String szCommand, Map<String, String> Form )
	{
		String szValue = Form.get( szCommand );
		List<String> szLineList = new ArrayList<>();
		switch( szCgi + "/" + szCommand )
		{
		case "User.cgi/Login":
			szLineList.add( "Login|1" );
			break;

		case "User.cgi/GetUserInfo":
			szLineList.add( "GetUserInfo|" + LoginUser.m_szName + "|" + LoginUser.m_szGroup );
			for( int i = 0; i < LoginUser.m_szRightList.length; i++ )
				szLineList.add( ( i + 1 ) + "|" + String.join( "|", LoginUser.m_szRightList[i].split( "" ) ) );
			break;

		case "Camera.cgi/GetChannelList":
			szLineList.add( "GetChannelList|" + m_CameraList.size() );
			for( Camera Cam : m_CameraList )
			{
				// The 23 NVRChannel constructor values after MainActivity: the file's fields
				// with the ip and the http port put in after the camera password.
				String[] sz = Cam.m_szFieldList;
				szLineList.add( String.join( "|", sz[1], sz[2], CAMERA_IP, sz[3], sz[4], String.valueOf( Cam.m_nHttpPort ) )
						+ "|" + String.join( "|", Arrays.copyOfRange( sz, 5, 22 ) ) );
			}
			break;

		case "Camera.cgi/SnapshotCameraByChannel":
		{
			Camera Cam = FindCamera( ParseInt( szValue, -1 ) );
			szLineList.add( "SnapshotCameraByChannel|" + ( Cam != null && Cam.m_nStatus == 1 ? 1 : 0 ) );
			break;
		}

		case "System.cgi/GetDeviceInfo":
		{
			String[] sz = m_szDeviceFieldList;
			szLineList.add( String.join( "|", "GetDeviceInfo", sz[1], sz[2], sz[3], sz[4], sz[5] ) );
			szLineList.add( "SystemTime|" + sz[6].replace( ',', '|' ) );
			szLineList.add( "OperatingTime|" + sz[7].replace( ',', '|' ) );
			szLineList.add( "Temperature|" + sz[8].replace( ',', '|' ) );
			break;
		}

		case "Event.cgi/GetLatestEvent":
		{
			// A missing or bad count gives 10.
			int nMax = Math.max( 0, ParseInt( szValue, 10 ) );
			List<Event> Latest = m_EventList.subList( 0, Math.min( nMax, m_EventList.size() ) );
			szLineList.add( "GetLatestEvent|" + Latest.size() );
			for( Event Item : Latest )
				szLineList.add( Item.m_szLine );
			break;
		}

		case "Event.cgi/SearchEvent":
		{
			List<Event> Match = Search( Form );
			int nOffset = Math.min( Math.max( 0, ParseInt( szValue, 0 ) ), Match.size() );
			int nEnd = Math.min( nOffset + SEARCH_PAGE_SIZE, Match.size() );
			szLineList.add( "SearchEvent|" + ( nEnd - nOffset ) + "|" + ( nEnd < Match.size() ? 1 : 0 ) );
			for( Event Item : Match.subList( nOffset, nEnd ) )
				szLineList.add( Item.m_szLine );
			break;
		}

		default:
			return null;
		}
		return String.join( "\n", szLineList );
	}

	// Events (newest first) on the listed channels, of the listed types, with their minute
	// within StartTime..EndTime (each inclusive; a missing or empty time is no limit).
	private List<Event> Search( Map<String, String> Form )
	{
		Set<String> ChannelSet = new HashSet<>( Arrays.asList( Form.getOrDefault( "Channel", "" ).replace( " ", "" ).split( "," ) ) );
		Set<String> TypeSet = new HashSet<>( Arrays.asList( Form.getOrDefault( "EventType", "" ).replace( " ", "" ).split( "," ) ) );
		String szStart = Minute( Form.get( "StartTime" ) );
		String szEnd = Minute( Form.get( "EndTime" ) );
		List<Event> Match = new ArrayList<>();
		for( Event Item : m_EventList )
		{
			String szMinute = Minute( Item.m_szDateTime );
			if( ChannelSet.contains( String.valueOf( Item.m_nChannel ) ) && TypeSet.contains( String.valueOf( Item.m_nType ) )
					&& ( szStart.isEmpty() || szMinute.compareTo( szStart ) >= 0 )
					&& ( szEnd.isEmpty() || szMinute.compareTo( szEnd ) <= 0 ) )
				Match.add( Item );
		}
		return Match;
	}

	//------------------------------------------------------------------------------------------//
	//	Camera requests																			//
	//------------------------------------------------------------------------------------------//
	private void HandleCamera( Camera Cam, HttpExchange Exchange ) throws IOException
	{
		try( Exchange )
		{
			Exchange.getRequestBody().readAllBytes();
			if( !( Cam.m_szUser + ":" + Cam.m_szPassword ).equals( GetCredential( Exchange ) ) )
			{
				Challenge( Exchange, "Camera" );
				return;
			}
			String szPath = Exchange.getRequestURI().getPath();
			if( szPath.equals( "/cgi-bin/view/ss.cgi" ) )
				SendText( Exchange, 200, "ss|1" );
			else if( szPath.equals( "/snapshot.jpg" ) )
				Send( Exchange, 200, "image/jpeg", DrawSnapshot( Cam ) );
			else
				SendText( Exchange, 404, "Not found" );
		}
	}

	//------------------------------------------------------------------------------------------//
	//	Snapshot																				//
	//------------------------------------------------------------------------------------------//
	// A fresh 320x240 JPEG: the channel's colour, its label large in white, the snapshot number.
	private byte[] DrawSnapshot( Camera Cam ) throws IOException
	{
		int nNumber = m_nSnapshotCount.incrementAndGet();
		String szLabel = String.format( "CH%02d %s", Cam.m_nIndex, Cam.m_szName );
		BufferedImage Image = new BufferedImage( 320, 240, BufferedImage.TYPE_INT_RGB );
		Graphics2D Graphics = Image.createGraphics();
		Graphics.setColor( new Color( GetChannelColor( Cam.m_nIndex ) ) );
		Graphics.fillRect( 0, 0, 320, 240 );
		try
		{
			Graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			Graphics.setColor( Color.WHITE );
			Graphics.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 28 ) );
			Graphics.drawString( szLabel, 16, 110 );
			Graphics.setFont( new Font( Font.SANS_SERIF, Font.PLAIN, 20 ) );
			Graphics.drawString( "#" + nNumber, 16, 200 );
		}
		catch( Exception | Error e )
		{
			// A machine without fonts still gets the coloured frame.
		}
		Graphics.dispose();
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		ImageIO.write( Image, "jpg", Out );
		return Out.toByteArray();
	}

	//------------------------------------------------------------------------------------------//
	//	Helper																					//
	//------------------------------------------------------------------------------------------//
	// "user:password" of a basic Authorization header, null without one ("" if malformed).
	private static String GetCredential( HttpExchange Exchange )
	{
		String sz = Exchange.getRequestHeaders().getFirst( "Authorization" );
		try
		{
			return sz == null ? null : new String( Base64.getDecoder().decode( sz.replaceFirst( "^Basic ", "" ).trim() ), StandardCharsets.UTF_8 );
		}
		catch( IllegalArgumentException e )
		{
			return "";
		}
	}

	private static Map<String, String> ParseForm( String szBody )
	{
		Map<String, String> Form = new LinkedHashMap<>();
		for( String szPair : szBody.split( "&" ) )
		{
			if( szPair.isEmpty() )
				continue;
			int n = szPair.indexOf( '=' );
			String szKey = n < 0 ? szPair : szPair.substring( 0, n );
			String szValue = n < 0 ? "" : szPair.substring( n + 1 );
			Form.putIfAbsent( URLDecoder.decode( szKey, StandardCharsets.UTF_8 ), URLDecoder.decode( szValue, StandardCharsets.UTF_8 ) );
		}
		return Form;
	}

	private static int ParseInt( String sz, int nDefault )
	{
		try
		{
			return Integer.parseInt( sz.trim() );
		}
		catch( RuntimeException e )
		{
			return nDefault;
		}
	}

	// "yyyy-MM-dd HH:mm" of a date time ("" for none).
	private static String Minute( String sz )
	{
		sz = sz == null ? "" : sz.trim();
		return sz.length() > 16 ? sz.substring( 0, 16 ) : sz;
	}

	private static void Challenge( HttpExchange Exchange, String szRealm ) throws IOException
	{
		Exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"" + szRealm + "\"" );
		SendText( Exchange, 401, "Unauthorized" );
	}

	private static void SendText( HttpExchange Exchange, int nCode, String szText ) throws IOException
	{
		Send( Exchange, nCode, "text/plain; charset=UTF-8", szText.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void Send( HttpExchange Exchange, int nCode, String szType, byte[] pBody ) throws IOException
	{
		Exchange.getResponseHeaders().set( "Content-Type", szType );
		Exchange.sendResponseHeaders( nCode, pBody.length == 0 ? -1 : pBody.length );
		Exchange.getResponseBody().write( pBody );
	}
}
