/*
 * Creates the SQLite schema for the mail store: accounts, folders, messages with their separate
 * text content and attachments, per-account notification settings, error reports and two blob
 * tables. SQLiteOpenHelper calls onCreate when the database file is first made, and onUpgrade when
 * the constructor's version is higher than the stored one. onUpgrade drops every table and reruns
 * onCreate, so an upgrade discards all stored rows instead of migrating them. Indexes and the
 * message delete trigger come last in onCreate, after the tables they refer to.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.settings.Logger;

/**
 * A helper class to manage database creation and version management.
 */
public class MailDatabaseHelper extends SQLiteOpenHelper
{
	 /**
	  * Package-private, so only code in app.db can create the helper; raising version is what
	  * makes SQLiteOpenHelper call onUpgrade.
	  */
	 MailDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
	{
	    super(context, name, factory, version);
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) 
	{
		String sa = "create table accounts (id integer primary key autoincrement, "
			+ "serverId INTEGER,name TEXT, lictype INTEGER, contactType INTEGER,contactsOn INTEGER,mailAddress TEXT,reducedRR INTEGER,iconContent BLOB,msgType INTEGER,protocol INTEGER,iconHash TEXT);";
			
	    db.execSQL(sa);
	    
	    sa = "create table folders (id integer primary key autoincrement, " +
	    		"accountId INTEGER,path TEXT, name TEXT,type INTEGER,lastviewed INTEGER,lastRefresh INTEGER,msgType INTEGER);";
	    db.execSQL(sa);
	    
	    sa = "create table messages (id integer primary key autoincrement, serverId INTEGER,accountId INTEGER,folderId INTEGER,status INTEGER,subject TEXT," +
	    		"date INTEGER,sender TEXT,senderMail TEXT,to_nameList TEXT," +
				  "to_mailList TEXT,cc_nameList TEXT,cc_mailList TEXT," +
				  "bcc_nameList TEXT,bcc_mailList TEXT,contenttype INTEGER," +
				  "text_content TEXT,hasAttachment INTEGER," +
				  "headerLoaded INTEGER,fullyLoaded INTEGER," +
				  "sendtype INTEGER,isunread INTEGER," +
				  "lastupdate INTEGER," +
				  "parentserverId INTEGER," +
				  "isnew INTEGER," +
				  "retries INTEGER," +
				  "totalsize INTEGER," +
				  "hasbody INTEGER," +
				  "mailparseversion INTEGER," +
				  "isFav INTEGER," +
				  "flagsversion INTEGER," +
				  "notified INTEGER," +
				  "msgType INTEGER," +
				  "loadHtmlPicsClicked INTEGER," +
				  "stateForwardedReplied INTEGER," +
				  "dateDeleted INTEGER," +
				  "contactrowid INTEGER," +
				  "contactlookupkey TEXT," +
				  "contactname TEXT," +
				  "inreplyto TEXT," +
				  "isInMainInbox INTEGER, " +
				  "threadreplies INTEGER );";
	    db.execSQL(sa);

	    // message_content has no key of its own and links to messages through msg_localid. SQLite
	    // enforces the foreign key only when foreign-key checks are turned on, so the trigger
	    // created at the end does the cleanup.
	    sa = "create table message_content (msg_localid integer,text_content TEXT,  FOREIGN KEY (msg_localid) REFERENCES messages(id))";
	    db.execSQL(sa);

	    sa = "create table attachments (id integer primary key autoincrement, messageId INTEGER, attnr INTEGER,filename TEXT," +
	    		"uri TEXT," +
	    		"serverURL TEXT," +
	    		"category INTEGER," +
	    		"sizeString TEXT," +
	    		"maxPSizeString TEXT," +
	    		"size INTEGER," +
	    		"mimetype TEXT," +
	    		"download TEXT" +
	    		");";
	    db.execSQL(sa);
	    
	    sa = "create table notifsettings (id integer primary key autoincrement, accountId INTEGER, ntfOn INTEGER,pRegOn INTEGER," +
	    "fromHour INTEGER,tillHour INTEGER,atmostHours INTEGER,weekdaymask INTEGER,soundOn INTEGER,vibrationOn INTEGER);";
	    db.execSQL(sa);

	    sa = "create table errorreports (id integer primary key autoincrement, dateString TEXT, stackTrace TEXT );";
	    db.execSQL(sa);

	    sa = "create table dynsplashinfo (id integer primary key autoincrement, scid BLOB);";
	    db.execSQL(sa);
	    
	    sa = "create table teaseredprovsinfo (id integer primary key autoincrement, md5 TEXT, data BLOB);";
	    db.execSQL(sa);
	  
		// Each index covers a single column; IF NOT EXISTS lets the statement run without error
		// where the index is already present.
		sa = "CREATE INDEX IF NOT EXISTS msg_idx1 ON messages(serverId);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx2 ON messages(folderId);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx3 ON messages(headerLoaded);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx4 ON messages(accountId);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx5 ON messages(isunread);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx6 ON messages(isnew);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx7 ON messages(status);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx8 ON messages(fullyLoaded);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx9 ON messages(notified);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS msg_idx10 ON messages(inreplyto);";
		db.execSQL(sa);
		
		sa = "CREATE INDEX IF NOT EXISTS acc_idx1 ON accounts(serverId);";
		db.execSQL(sa);
		
		sa = "CREATE INDEX IF NOT EXISTS folder_idx1 ON folders(accountId);";
		db.execSQL(sa);
		sa = "CREATE INDEX IF NOT EXISTS folder_idx2 ON folders(type);";
		db.execSQL(sa);
		
		sa = "CREATE INDEX IF NOT EXISTS att_idx1 ON attachments(messageId);";
		db.execSQL(sa);
	    
	    // Deleting a message row also deletes its attachments by messageId and its message_content
	    // row by msg_localid, so callers delete only the message. old.id is the id of the row just
	    // removed.
	    sa = "CREATE TRIGGER on_msg_delete AFTER DELETE ON messages BEGIN DELETE FROM attachments WHERE messageId = old.id;DELETE FROM message_content WHERE msg_localid = old.id; END;";
	    db.execSQL(sa);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Logger.d("upgrading db");
		String sa = "";
		// IF EXISTS keeps the upgrade from failing where an older schema lacked a table. Dropping
		// messages also drops its indexes and the on_msg_delete trigger, which onCreate then
		// recreates.
		sa = "DROP TABLE IF EXISTS accounts";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS folders";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS messages";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS attachments";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS notifsettings";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS errorreports";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS dynsplashinfo";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS teaseredprovsinfo";
		db.execSQL(sa);
		sa = "DROP TABLE IF EXISTS message_content";
		db.execSQL(sa);
		
		// Must follow every drop: the trigger's CREATE has no IF NOT EXISTS, and the table creates
		// would fail on any table left in place. Example: upgrading from version 3 to 4 ends with
		// empty tables, as after a fresh install.
		onCreate(db);
	}
}
