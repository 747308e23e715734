/*
 * Exports a MediaItemList to an XML file of list, item, title and url elements, and imports such a
 * file back with a SAX handler. Export writes each item's name and path as title and url children
 * inside one list root, and import rebuilds items from the same shape. While parsing, the outer
 * counter mStartElementNum tracks start tags. A second list root, or an item, title or url out of
 * the order item, title, url, raises a SAXParseException whose message is formatted from string
 * resources with the locator's line and column. Items whose url fails isValidateUrl are dropped
 * through the shared mIsValidatedUrl flag.
 */
package com.rensato.player.common;

import android.content.Context;

import com.rensato.player.R;
import com.rensato.player.stream.Constants;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ImportExportManager  {

	private Context mContext;
	private String[] mElementNames = {"list", "item", "title", "url"};
	public boolean mIsValidatedUrl = true;
	/**
	 * Counts start tags of list, item, title and url. With one list root, the sequence list, item,
	 * title, url, item gives 1, 2, 3, 4, 5, and the item, title and url checks expect remainders
	 * mod 3 of 2, 0 and 1.
	 */
	private int mStartElementNum = 0;
	
	/**
	 * Writes the XML from produceXml with flag 1 to pathName; IO errors are printed and not passed
	 * to the caller.
	 */
	public void saveTvData(MediaItemList tvDataList, String pathName){
		int flag = 1;
		String xml = produceXml(tvDataList, flag);
		File file = new File(pathName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte buf[] = xml.getBytes();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(pathName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			out.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Output is one list root holding, for each item in order, an item element with title from
	 * getMovieName and url from getPath, declared as utf-8 and indented; on an exception the text
	 * written so far is returned.
	 */
	public String produceXml(MediaItemList tvDataList, int flag){
		StringWriter writer = new StringWriter();
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = factory.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "list");
			for(int j = 0; j<tvDataList.size(); j++){
				MediaItem item = tvDataList.get(j);
				serializer.startTag(null, "item");
				serializer.startTag(null, "title");
					if (flag == 1) {
						serializer.text(item.getMovieName());
					} else {
						serializer.text(item.getMovieName());
					}
					
				serializer.endTag(null, "title");
				serializer.startTag(null, "url");
					if (flag == 1) {
						serializer.text(item.getPath());
					} else {
						serializer.text(item.getPath());
					}
				serializer.endTag(null, "url");
				serializer.endTag(null, "item");
			}
			serializer.endTag(null, "list");
			serializer.endDocument();
		}catch(Exception e){
			e.printStackTrace();
		}
		return writer.toString();
	}

	public MediaItemList readXML(String xmlFilePath) throws Exception {
			SAXParserFactory spf = SAXParserFactory.newInstance();	
			// Namespace awareness makes the parser fill localName, which every handler callback
			// compares against.
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			XMLContentHandler xmlContentHandler = new XMLContentHandler();
			FileInputStream inputStream = new FileInputStream(xmlFilePath);
			
			saxParser.parse(inputStream, xmlContentHandler);
			inputStream.close();
			
			// Parse errors, including the handler's order and name checks, propagate as exceptions
			// instead of returning a partial list.
			return xmlContentHandler.getMediaItemList();
		
	}

	private class XMLContentHandler extends DefaultHandler{
		private Locator mLocator;
		private MediaItemList mMediaItemList = null;
		private MediaItem mMediaItem;
		private String mTagName = null;	
		private StringBuffer mText = null;
		@Override
		public void setDocumentLocator(Locator locator) {
			// Kept so every error message can report the line and column of the offending tag.
			mLocator = locator;
			super.setDocumentLocator(locator);
		}
		// External entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		public MediaItemList getMediaItemList(){
			return mMediaItemList;
		}
		@Override
		public void startDocument() throws SAXException {
			mMediaItemList = new MediaItemList();
		}	
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
			if(localName.equals("list")){
				mStartElementNum++;
				if(1 != mStartElementNum)
					throw new SAXParseException(
							String.format(mContext.getResources().getString(R.string.show_check_xml_format_error), 
									mLocator.getLineNumber(), mLocator.getColumnNumber()), 
							null);
			}
			// An element outside list, item, title and url is rejected here, with its name in the
			// message.
			if(!isValidateElementName(localName)){
				throw new SAXParseException(
							String.format(mContext.getResources().getString(R.string.show_check_xml_analysis_error), 
									mLocator.getLineNumber(), mLocator.getColumnNumber(), localName), 
							null);
			}
			if(localName.equals("item")){
				mMediaItem = new MediaItem();
				mStartElementNum++;
				if(2 != mStartElementNum % 3)
					throw new SAXParseException(
							String.format(mContext.getResources().getString(R.string.show_check_xml_colunm_error), 
									mLocator.getLineNumber(), mLocator.getColumnNumber()), 
							null);
			}
			if(localName.equals("title")){
				mStartElementNum++;
				if(0 != mStartElementNum % 3)
					throw new SAXParseException(
							String.format(mContext.getResources().getString(R.string.show_check_xml_colunm_error), 
									mLocator.getLineNumber(), mLocator.getColumnNumber()), 
							null);
			}
			if(localName.equals("url")){
				mStartElementNum++;
				if(1 != mStartElementNum % 3)
					throw new SAXParseException(
							String.format(mContext.getResources().getString(R.string.show_check_xml_colunm_error), 
									mLocator.getLineNumber(), mLocator.getColumnNumber()), 
							null);
			}
			// A fresh buffer per start tag, so text collected for one element never carries into
			// the next.
			mText = new StringBuffer();
			mTagName = localName;
		}
		@Override
		public void characters(char[] ch, final int start, final int length) throws SAXException {
			// mTagName is cleared at each end tag, so whitespace between an end tag and the next
			// start tag is ignored.
			if (mTagName != null) {
				mText.append(ch, start, length);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			if(localName.equals("title")){
				mMediaItem.setMovieName(mText.toString());
			}
			else if(localName.equals("url")){
				// A rejected url leaves the item's path unset and clears the shared flag, so the
				// item end does not add the item.
				if(!isValidateUrl(mText.toString())){
					mIsValidatedUrl = false;
				}else{
					mMediaItem.setPath(mText.toString());
				}
			}
			else if(localName.equals("item")){
				if(mIsValidatedUrl){
					mMediaItem.setMediaFileType(1003);
					mMediaItemList.add(mMediaItem);
				}
				// Reset after every item so one bad url drops only its own item.
				mIsValidatedUrl = true;
			}
			mText = null;
			mTagName = null;
		}
	}
	public ImportExportManager(Context context){
		mContext = context;
	}
	public boolean isValidateUrl(String url){
		url = url.trim();
		for(int i=0; i<Constants.mStreamProtocolPerfix.length; i++){
            // The url is lowercased before the test, so a prefix entry matches only in lowercase
            // form, and it must start at index 0.
            if(url.toLowerCase().indexOf(Constants.mStreamProtocolPerfix[i])==0){
            	return true;
            }
        }
		return false;
	}
	
	public boolean isValidateElementName(String name){
		name = name.trim();
		for(String elementName : mElementNames){
			// Matching ignores case and surrounding spaces.
			if(0 == elementName.compareToIgnoreCase(name))
				return true;
		}
		return false;
	}
}
