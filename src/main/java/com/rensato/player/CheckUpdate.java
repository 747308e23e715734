/*
 * Downloads an XML update manifest on a background thread and parses it in one of two modes picked
 * by checkNewVersion. In update mode it looks for a version entry newer than the installed
 * versionCode and records its store and direct links plus a change log. In the other mode it finds
 * the entry for the installed version and records codec URLs by arch. When parsing ends, a MSG_
 * constant is sent to the caller's Handler unless cancel() has interrupted the thread. The getters
 * read fields set on that thread, so they are meant to be read after the message arrives.
 */
package com.rensato.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckUpdate {

	public final static int MSG_HAS_NEW_VERSION = 0x1020;
	public final static int MSG_NO_NEW_VERSION = 0x1021;
	public final static int MSG_NETWORK_ERROR = 0x1022;

	private static final String UPDATE_XML_NAME = "update_rensato.xml";
	
	private Context mContext = null;
	private Thread mThreadGetUpdateXml = null;
	private int mCurrentVersionCode = 0;
	private String mUpdateUrlMarket = null;
	private String mUpdateUrlDirect = null;
	private String mChangeLog = null;
	private Handler mHandler = null;
	private boolean mIsCheckNewVersion = false;
	/**
	 * Filled by the worker thread with arch mapped to url; read through getCodecUrl.
	 */
	private HashMap<String, String> mCodecs = new HashMap<String, String>();
	
	private Runnable mGetUpdateXml = new Runnable() {
		
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 从网络端获取数据
				HttpGet httpGet = new HttpGet();
				URI uri = new URI("https://www.vendor.example/dsplayer/" + UPDATE_XML_NAME);
				httpGet.setURI(uri);
				HttpEntity entity = httpClient.execute(httpGet).getEntity();
				InputStream inputStream = entity.getContent();

				// 解析XML
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setValidating(false);
				XmlPullParser xmlPP = factory.newPullParser();
				xmlPP.setInput(inputStream, null);   

				String countryCode = mContext.getResources().getConfiguration().locale.getCountry().toLowerCase(); 
				boolean bIsReadyVersion = false;
				boolean bIsReachCountryCode = false;
				boolean bIsReadyChangeLog = false;
				int lastCodecLineNumber = -1;
					
				int event = xmlPP.getEventType();   
				while (event != XmlPullParser.END_DOCUMENT) {
					if (!mIsCheckNewVersion) {						
						if (event == XmlPullParser.START_TAG) {
							if (xmlPP.getName().equals("version")) {
								String strVersionCode = xmlPP.getAttributeValue(null, "version_code");
								// Once the installed version's entry is found the flag stays set,
								// and the codec start tags that follow are collected.
								if (!bIsReadyVersion) {
									if (Integer.parseInt(strVersionCode) == mCurrentVersionCode) {
										bIsReadyVersion = true;
									} else {
										bIsReadyVersion = false;
									}
								}
							} else if (bIsReadyVersion && xmlPP.getName().equals("codec")) {
								int lineNumber = xmlPP.getLineNumber();
								if (lastCodecLineNumber < 0) {
									lastCodecLineNumber = lineNumber;
								} else {
									if (lineNumber == lastCodecLineNumber + 1) {
										lastCodecLineNumber = lineNumber;
									} else {
										break;
									}
								}
								
								String arch = xmlPP.getAttributeValue(null, "arch");
								String url = xmlPP.getAttributeValue(null, "url");
								mCodecs.put(arch, url);
							}
						}
					} else {
						if (event == XmlPullParser.START_TAG) {
							if (xmlPP.getName().equals("version")) {
								// Every newer version entry overwrites the URLs, so the last newer
								// entry before the change log wins.
								if (Integer.parseInt(xmlPP.getAttributeValue(null, "version_code")) > mCurrentVersionCode) {
									mUpdateUrlMarket = xmlPP.getAttributeValue(null, "url_market");
									mUpdateUrlDirect = xmlPP.getAttributeValue(null, "url_direct");
									bIsReadyVersion = true;
								}
							} else if (bIsReadyVersion && xmlPP.getName().equals("change_log")) {
								
								String strCountryCode = xmlPP.getAttributeValue(null, "country_code");
								// A change log is taken if its country code matches the device
								// locale's or is "us", whichever comes first.
								if (strCountryCode.equals(countryCode)) {
									bIsReachCountryCode = true;
								} else if (strCountryCode.equals("us")) {
									bIsReachCountryCode = true;
								}
							}
						} else if (event == XmlPullParser.CDSECT) {
							if (bIsReachCountryCode && !bIsReadyChangeLog) {
								// The first CDATA section after a matching change_log becomes the
								// change log, and parsing stops there.
								mChangeLog = xmlPP.getText();
								break;
							}
						}
					}
					
					event = xmlPP.nextToken();   
				}
				if (!mThreadGetUpdateXml.isInterrupted()) {
					// In codec mode MSG_HAS_NEW_VERSION only means the installed version's entry
					// was found.
					mHandler.sendEmptyMessage(bIsReadyVersion?MSG_HAS_NEW_VERSION:MSG_NO_NEW_VERSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!mThreadGetUpdateXml.isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			} finally {
				// The connection manager is shut down on every path, including parse and network
				// errors.
				httpClient.getConnectionManager().shutdown();
			}
		}
	};

	public CheckUpdate(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void cancel() {
		mThreadGetUpdateXml.interrupt();
	}

	/**
	 * The installed versionCode is read before the thread starts; if the package lookup fails it
	 * stays 0, so any positive version counts as newer.
	 */
	public void checkNewVersion(boolean bCheckNewVersion) {
		mIsCheckNewVersion = bCheckNewVersion;
		try {   
			PackageInfo packageInfo;
			packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mCurrentVersionCode = packageInfo.versionCode;   
		} catch (PackageManager.NameNotFoundException e) {   
			e.printStackTrace();
		} 

		mThreadGetUpdateXml = new Thread(mGetUpdateXml);
		mThreadGetUpdateXml.start();
	}
	
	public String getCodecUrl(String arch) {
		return mCodecs.get(arch);
	}
	
	public String getUpdateUrl(boolean bMarket) {
		return bMarket ? mUpdateUrlMarket : mUpdateUrlDirect;
	}
	
	public String getChangeLog() {
		return mChangeLog;
	}
}
