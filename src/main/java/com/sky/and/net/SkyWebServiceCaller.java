/*
 * Sends a POST to "<host>/<module>/<id>.sky" and parses the UTF-8 reply into a SkyDataMap. This
 * runs either on its own thread, through the public constructor that starts itself and delivers a
 * WEB_ACTION message through a WebServiceHandler, or on the caller's thread through callSync. Each
 * call builds a fresh HttpClient in initWebProperty, prepares the request with setupInitial or
 * setUpMultipartInit, runs action, and shuts the client down afterwards. All calls share one
 * static cookie list: each response merges its cookies in by name, and each later request sends
 * them all back. setApplication and setHttpUrlR must run before any call, because the host is read
 * from a string resource of that application.
 */
package com.sky.and.net;

import android.app.Application;
import android.os.Message;

import com.sky.and.data.SkyDataMap;
import com.sky.and.util.Util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SkyWebServiceCaller extends Thread{
	
	public static final String MOBILE_APPLE_REQUEST_HEADER = "MOBILE_APPLE_REQUEST_HEADER";
	

	
	/**
	 * Resource id of the host string; it stays 0 until setHttpUrlR sets it.
	 */
	private static int httpurlR = 0;
	public static final int WEB_ACTION = 0;
	public static final String ModuleKey = "module";
	public static final String idKey = "id";
	
	private String tag = getClass().getName();
	
	private final static int TIMEOUT_CONNECTION = 10000;
	private final static int TIMEOUT_SOCKET = 30000;
	
	/**
	 * Shared by every instance and thread. generateCookie fills it and loadCookietoRequest reads
	 * it.
	 */
	private static List<Cookie> CookieList = new ArrayList<Cookie>();
	
	private HttpParams httpParameters;
	
	private CookieSpecBase cookieSpecBase;
	private DefaultHttpClient client;
	private HttpResponse response;
	private HttpPost post;
	private WebServiceCallback callback;
	private WebServiceHandler handler;
	
	private String module;
	private String id;
	private File upfile;
	/**
	 * When true, the constructor pushes a wait popup before starting, and run marks the result
	 * with WAIT_YN "Y".
	 */
	private boolean wait = true;
	private SkyDataMap param;
	
	private static Application application = null;
	
	/**
	 * Name of the form field or multipart part that carries the whole serialized parameter map.
	 */
	private static String ParameterName = "SKY_WEB_CALL_PARAMETER";

	public static void setHttpUrlR( int r ){
		httpurlR = r;
	}
	
	public static void setApplication( Application app ){
		// Only the first application is kept; later calls have no effect.
		if( application == null ) application = app;
	}
	
	public static void webServiceAction( WebServiceCallback callback , String module , String id, SkyDataMap param , boolean wait){
		// The caller starts itself inside its constructor, so the new object does not need to be
		// kept.
		new SkyWebServiceCaller( callback , module , id , param , null , wait );
	}
	
	public static void webServiceAction( WebServiceCallback callback , String module , String id, SkyDataMap param , File upfile , boolean wait){
		new SkyWebServiceCaller( callback , module , id , param , upfile , wait );
	}

	/**
	 * Runs on the calling thread and lets WebServiceCallException propagate. Unlike run, it never
	 * sends a file and adds no WAIT_YN.
	 */
	public SkyDataMap callSync() throws WebServiceCallException{
		
		initWebProperty();
		
		String hostname = application.getResources().getString( httpurlR );
		
		// Example: host "H", module "user" and id "login" give "H/user/login.sky".
		final String url = hostname + "/" + module + "/" + id + ".sky";
		
		final SkyDataMap result;
		
		setupInitial( url , param);
		
		result = action();
		result.put(ModuleKey, module);
		result.put(idKey, id);
		result.put( "PARAMETER" , param );
		
		return result;
	}
	
	/**
	 * Any exception, not only WebServiceCallException, becomes a map with ResultCode "-100" plus
	 * module and id. This error map carries no PARAMETER entry.
	 */
	public static SkyDataMap callSyncWebService( final String module , final String id, final SkyDataMap param){
		
		SkyWebServiceCaller swsc = new SkyWebServiceCaller( module , id , param );
		final SkyDataMap result;
		
		try{
			result = swsc.callSync();
		}catch( Exception e ){
			final SkyDataMap error = new SkyDataMap();
			error.put( "ResultCode" , "-100" );
			error.put(ModuleKey, module);
			error.put(idKey, id);
			return error;
		}
		
		return result;
	}
	
	/**
	 * Starts the call on its own thread right away.
	 */
	public SkyWebServiceCaller( WebServiceCallback callback , String module , String id, SkyDataMap param , File upfile , boolean wait){
		this.callback = callback;
		this.module = module;
		this.id = id;
		this.param = param;
		
		// Without a callback there is no handler, so run computes a result but delivers it
		// nowhere.
		if( callback != null ){
			handler = new WebServiceHandler( this , callback );
		}
		this.upfile = upfile;
		this.wait = wait;
		if( wait ) Util.pushWaitPopup();
		// start comes last so that every field is assigned before run reads it.
		start();
	}
	
	/**
	 * Does not start a thread; only callSyncWebService uses it, to call callSync directly.
	 */
	private SkyWebServiceCaller( String module , String id, SkyDataMap param ){
		this.module = module;
		this.id = id;
		this.param = param;
	}
	
	public void run() {
		
		SkyDataMap result;
		
		initWebProperty();
		
		String hostname = application.getResources().getString( httpurlR );
		
		final String url = hostname + "/" + module + "/" + id + ".sky";
		
		try{
			// With a file the request is multipart; otherwise the parameters go as a URL-encoded
			// form.
			if( upfile == null ){
				setupInitial( url , param);
			}else{
				setUpMultipartInit( url , param , upfile);
			}
			result = action();
			result.put(ModuleKey, module);
			result.put(idKey, id);
		}catch( WebServiceCallException e ){
			// A failure in setup or in action becomes a ResultCode "-100" map, so the handler
			// still receives a message.
			result = new SkyDataMap();
			result.put( "ResultCode" , "-100" );
			result.put(ModuleKey, module);
			result.put(idKey, id);
		}
		
		result.put( "WAIT_YN" , ( wait ? "Y" : "N" ) );
		result.put( "PARAMETER" , param );
				
		if( handler != null ){
			final Message msg = new Message();
			msg.obj = result;
			msg.what = WEB_ACTION;
			handler.sendMessage(msg);
		}
	}
	
	private void initWebProperty(){
		
		httpParameters = new BasicHttpParams();
		httpParameters.setParameter( ConnManagerPNames.MAX_TOTAL_CONNECTIONS , 30 );
		httpParameters.setParameter( ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Turning off Expect: 100-continue sends the body along with the headers, without waiting
		// for an interim reply.
		httpParameters.setParameter( CoreProtocolPNames.USE_EXPECT_CONTINUE, false );
		
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout( httpParameters , TIMEOUT_CONNECTION );
		
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		
	    // Create and initialize scheme registry
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(
	    		new Scheme("https", SSLSocketFactory.getSocketFactory() , 443 ));   // SSl 설정
	    
	    // A new connection manager and client are made for every call, because action shuts the
	    // manager down after its one request.
	    ClientConnectionManager cm = new SingleClientConnManager( httpParameters , schemeRegistry );
	    client = new DefaultHttpClient(cm,httpParameters);
		// loadCookietoRequest uses this spec to format the stored cookies into request headers.
		cookieSpecBase = new BrowserCompatSpec();
	}
	
	/**
	 * 
	 * 파일 안보낼때의 컨넥션생성
	 * 
	 * 1. url 설정
	 * 2. 쿠키 설정
	 * 3. 리퀘스트 헤더 설정
	 * 4. 파라메터 설정
	 * 
	 * @throws WebServiceCallException
	 */
	private void setupInitial( String url, SkyDataMap param ) throws WebServiceCallException {
		
		try{
			post = new HttpPost( url );
			loadCookietoRequest();
			loadParameter( param );
		}catch( Exception e ){
			// Any failure while building the request surfaces as WebServiceCallException.
			throw new WebServiceCallException( e );
		}
	}
	
	/**
	 * Builds a multipart request carrying the parameters and the file.
	 */
	private void setUpMultipartInit( String url, SkyDataMap param , File file) throws WebServiceCallException {
		
		try{
			post = new HttpPost( url );
			loadCookietoRequest();
			
			FileBody bin = new FileBody( file );
	
		    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    
		    // The parameter part is added only when param is non-null; the "file" part is always
		    // added.
		    if( param != null ) reqEntity.addPart( ParameterName , new StringBody( param.toTransString(), Charset.forName("UTF-8")));
		    
		    reqEntity.addPart( "file" , bin );
		    
		    post.setEntity(reqEntity);        
		    
		}catch( Exception e ){
			throw new WebServiceCallException( e );
		}
	}
	
	
	/**
	 * 
	 * 
	 * 1. 연결시도
	 * 2. 쿠키받음
	 * 3. 데이터받음
	 * 
	 * @throws WebServiceCallException
	 */
	private SkyDataMap action() throws WebServiceCallException {
		
		SkyDataMap result = null;
		String htmldata = "";
		
		try {
		
			response = client.execute( post );
			
	        HttpEntity entity = response.getEntity();
	        // Cookies are merged from the client's store right after execute, before the body is
	        // read.
	        generateCookie( client.getCookieStore() );
	        
	        
	        // With no entity, htmldata stays "" and an empty string is parsed.
	        if (entity != null){
              	htmldata = EntityUtils.toString(entity , "UTF-8" );
              	entity.consumeContent();
            }
	        
	        result = new SkyDataMap();
	        result.parseFromTransSt( htmldata.trim() );
		}catch( Exception e ){
			e.printStackTrace();
			StackTraceElement[] ees = e.getStackTrace();
			StringBuffer ss = new StringBuffer(); 
			for( int i = 0 ; i < ees.length ; i++ ){
				ss.append( ees[i].toString() + "\n" );
			}
			
			throw new WebServiceCallException( e );
		}finally{
			// Runs on success and on failure, which leaves this client unusable; callSync and run
			// each call initWebProperty first for that reason.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Stores the received cookies, replacing any with the same name.
	 */
	private void generateCookie( CookieStore cs ){
		if( cs != null ){
			List<Cookie> cookies = cs.getCookies();
			if( cookies != null && cookies.size() != 0 ){
				for( int i = 0 ; i < cookies.size() ; i++ ){
					String key = cookies.get(i).getName();
					// Cookies with a null or blank name are skipped.
					if( key != null && !key.trim().equals("")){
						
						// Replacing by remove-then-append moves the updated cookie to the end:
						// holding [A,B] and receiving A' gives [B,A'].
						int index = haveCookie(key);
						if( index == -1 ){
							CookieList.add( cookies.get(i) );
						}else{
							CookieList.remove( index );
							CookieList.add( cookies.get(i) );
						}
					}
				}
			}
		}
	}
	
	private int haveCookie( String key ){
		
		if( CookieList != null ){
			for( int i = 0 ; i < CookieList.size() ; i++ ){
				// Returns the index of the first cookie with that name, or -1 when there is none.
				if( key.equals( CookieList.get(i).getName() )){
					return i;
				}
			}
			return -1;
		}else{
			return -1;
		}
	}
	
	private void loadCookietoRequest(){
		
		Header mobreqheader = new BasicHeader( MOBILE_APPLE_REQUEST_HEADER , "ANDROID" );
		// setHeader replaces any header of that name, and every request carries it whether or not
		// cookies exist.
		post.setHeader(mobreqheader);
		
		if( CookieList != null && CookieList.size() > 0 ){
			
			// The stored cookies become one or more headers, each added with addHeader so that
			// none replaces another.
			List<Header> cookieHeader = cookieSpecBase.formatCookies( CookieList );
			for( int i = 0 ; i < cookieHeader.size() ; i++ ){
				post.addHeader( cookieHeader.get(i) );
			}
		}
	}
	
	private void loadParameter( SkyDataMap obj ) throws Exception {
		// A null map sets no entity, so the POST goes without a body.
		if( obj != null ){
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add( new BasicNameValuePair( ParameterName , obj.toTransString() ) );
			post.setEntity( new UrlEncodedFormEntity( nameValuePairs, HTTP.UTF_8 ) );
		}
	}
}
