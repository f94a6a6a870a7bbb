/*
 * Replaces the board table with rows read from an XML resource. Each board start tag sets the
 * current category, and each menu tag inserts one row that uses that category plus the menu's own
 * attributes. The parser is opened in the constructor and closed by importXml, so one instance can
 * import only once.
 */
package net.misator.app.clian.provider;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import net.misator.app.clian.AingApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardXmlImporter {
	private final XmlResourceParser parser;
	private final Context mContext;
	
	public BoardXmlImporter(Context context, int xmlResId) {
		mContext = context;
		parser = mContext.getResources().getXml(xmlResId);
	}
	
	/**
	 * groupId carries over between menu tags: after a menu with group=2, a menu with no group
	 * attribute also gets 2. A missing table, title, type or filter attribute becomes an empty
	 * string.
	 */
	private boolean parseBoards(XmlPullParser xpp) throws IOException, XmlPullParserException {
		AingApplication app = (AingApplication) mContext.getApplicationContext();
		BoardDbHelper helper = app.getProvider();
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		db.delete("board", null, null);
		
		String name;
		int categoryId = 0;
		int groupId = 0;
		int eventType = xpp.getEventType();
		while(eventType!=XmlPullParser.END_DOCUMENT) {
			switch(eventType) {
			case XmlPullParser.START_TAG:
				name = xpp.getName();
				if(name.equals("board")) {
					// A missing or non-numeric category makes parseInt throw
					// NumberFormatException, which importXml does not catch.
					categoryId = Integer.parseInt(xpp.getAttributeValue(null, "category"));
				}
				if(name.equals("menu")) {
					int count = xpp.getAttributeCount();
					String table = "", title = "", type = "", filter = "";
					for(int i=0;i<count;i++) {
						if(xpp.getAttributeName(i).equals("group"))
							groupId = Integer.parseInt(xpp.getAttributeValue(i));
						else if(xpp.getAttributeName(i).equals("table"))
							table = xpp.getAttributeValue(i);
						else if(xpp.getAttributeName(i).equals("title"))
							title = xpp.getAttributeValue(i);
						else if(xpp.getAttributeName(i).equals("type"))
							type = xpp.getAttributeValue(i);
						else if(xpp.getAttributeName(i).equals("filter"))
							filter = xpp.getAttributeValue(i);
					}
					db.insert("board", null,
							BoardValues.create(categoryId, groupId, table, title, type, filter));
				}
				break;
			case XmlPullParser.END_TAG:
			case XmlPullParser.TEXT:
				break;
			}
			
			eventType = xpp.next();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return true;
	}
	
	public void importXml(int xmlResId) {
		try {
			parseBoards(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}
}
