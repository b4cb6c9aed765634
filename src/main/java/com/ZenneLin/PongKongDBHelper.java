/*
 * Keeps the game's SQLite data in a database file copied from the app's assets and exposes it as
 * colon-separated strings. createDatabase copies the asset only when the file at the fixed path
 * cannot be opened. openDatabase then opens that file into mDatabase, which every getter and
 * setter uses, so both must run in that order before any other call. Getters read fixed numbers of
 * rows and columns and put ':' after each value; setters split a ':' string and bind its parts
 * into UPDATE statements.
 */
package com.ZenneLin;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PongKongDBHelper extends SQLiteOpenHelper {

		/**
		 * Fixed path into the app's private data directory; the constructor creates it if missing
		 * so the copy has somewhere to write.
		 */
		private static String DB_PATH = "/data/data/com.ZenneLin/databases/";
		private static String DB_NAME = "pongkongdata.db";
		private SQLiteDatabase mDatabase; 
		private final Context mContext;

		/*
		 * Constructor
		 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
		 */
		public PongKongDBHelper(Context context) {     
			// Version 1 with empty onCreate and onUpgrade: the helper never builds or migrates
			// tables, because the schema arrives with the copied file.
			super(context, DB_NAME, null, 1); 
			this.mContext = context;
			File dirDB = new File(DB_PATH);
			if (!dirDB.exists()) dirDB.mkdirs();
		}	

		/*
		 * Copies the bundled database from the assets folder into the databases folder,
		 * unless it already exists there.
		 */
		public void createDatabase() throws IOException
		{
			// Check if the database already exists to avoid re-copying the file each time the application opens.
			SQLiteDatabase checkDB = null;

			try{
				String myPath = DB_PATH + DB_NAME;
				// Opening succeeds only if a valid database file is already there.
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}catch(SQLiteException e){
				//database doesn't exist yet.
			}

			if(checkDB != null){
				checkDB.close();
			}

			boolean dbExist = checkDB != null;

			if(dbExist){
				// do nothing - database already exist
			}
			else{                           
				// Lets the helper create the database file and its directory before the asset is
				// written over it.
				this.getReadableDatabase();
				try {
					// Copy the database from the assets folder by transferring the byte stream.
					InputStream mInput = mContext.getResources().getAssets().open(DB_NAME, AssetManager.ACCESS_BUFFER);

					String outFileName = DB_PATH + DB_NAME;

					OutputStream mOutput = new FileOutputStream(outFileName);
					byte[] mBuffer = new byte[1024];
					int mLength;
					// Copies 1024 bytes at a time until read returns -1 at the end of the asset.
					while ((mLength = mInput.read(mBuffer))>0){
						mOutput.write(mBuffer, 0, mLength);
					}
					mOutput.flush();
					mOutput.close();
					mInput.close();
				} catch (IOException e) {
					// Turns copy failures into an Error, which callers that catch IOException do
					// not catch.
					throw new Error("Error copying database.");
				}
			}
		}

		public void openDatabase(){
			String myPath = DB_PATH + DB_NAME;
			// Opens a connection separate from any the helper holds from getReadableDatabase;
			// close releases both.
			mDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}

		@Override
		public synchronized void close() {
			if(mDatabase != null)
				mDatabase.close();
			super.close();
		}
		
		public String getUserInfo() {
			String strData = "";
			Cursor currentCursor = mDatabase.rawQuery("select * from userInfo", null);
			// Reads only the first row, which must exist. The result looks like a:b:c:d:e:f: with
			// a trailing colon, and a null column appears as the text null.
			currentCursor.moveToNext();
			for(int i=0; i<6; i++) {
				strData = strData + currentCursor.getString(i) + ":";
			}
			currentCursor.close();
			return strData;
		}
		
		public String getGameInfo() {
			String strData = "";
			Cursor currentCursor = mDatabase.rawQuery("select * from gameInfo", null);
			currentCursor.moveToNext();
			// Takes the first 26 columns of the first row, each value followed by ':'.
			for(int i=0; i<26; i++) {
				strData = strData + currentCursor.getString(i) + ":";
			}
			currentCursor.close();
			return strData;
		}


		public String getRankingPlayer() {
			String strData = "";
			Cursor currentCursor = mDatabase.rawQuery("select * from rankingPlayer", null);
			// Five rows of five columns, so 25 values; the table must hold at least five rows.
			for(int nRow=0; nRow<5; nRow++) {
				currentCursor.moveToNext();
				for(int i=0; i<5; i++) {
					strData = strData + currentCursor.getString(i) + ":";
				}
			}
			currentCursor.close();
			
			return strData;
		}
		
		public String getCurrentLanguage() {
			Cursor currentCursor = mDatabase.rawQuery("select curLanguage from infoPongKong", null);
			currentCursor.moveToNext();
			String strData = currentCursor.getString(0);
			currentCursor.close();
			
			return strData;
		}

		public String getCountApple() {
			Cursor currentCursor = mDatabase.rawQuery("select countApple from infoPKApple", null);
			currentCursor.moveToNext();
			String strData = currentCursor.getString(0);
			currentCursor.close();
			
			return strData;
		}
		
		public void setUserInfo(String strInfo, int size) {
			String strSQL = "update userInfo set";
			// strInfo needs at least three fields, or five when size is 5; String.split drops
			// trailing empty fields, so those do not count.
			String[] arrString = strInfo.split(":");
			
			// Fields are bound as arguments so quotes in them don't break the statement
			strSQL += " usrID=?";
			strSQL += ", usrDaan=?";
			strSQL += ", usrPoint=?";
			// Size 5 also writes usrEMail and verified, and any other size writes only the first
			// three. With no WHERE clause, every row of userInfo is updated.
			if (size == 5) {
				strSQL += ", usrEMail=?";
				strSQL += ", verified=?";
				mDatabase.execSQL(strSQL, new Object[] { arrString[0], arrString[1], arrString[2], arrString[3], arrString[4] });
			} else {
				mDatabase.execSQL(strSQL, new Object[] { arrString[0], arrString[1], arrString[2] });
			}
		}
			
		public void setGameInfo(String strInfo) {
			String strSQL = "update gameInfo set";
			String[] arrString = strInfo.split(":");
			
			strSQL += " CurrentPlayer=?";
			strSQL += ", CurrentAction=?";
			strSQL += ", FirstReached=?";
			strSQL += ", Reached=?";
			strSQL += ", PKCTiles=?";
			strSQL += ", WhenReach=?";
			strSQL += ", WhenPKC=?";
			strSQL += ", HandTiles=?";
			strSQL += ", PickUpTile=?";
			strSQL += ", DroppedTiles=?";
			strSQL += ", Penalty=?";
			strSQL += ", Disqualified=?";
			strSQL += ", FullWindsHelper=?";
			strSQL += ", FullDragonsHelper=?";
			strSQL += ", GlobalRound=?";
			strSQL += ", QuarterRound=?";
			strSQL += ", RemainingWall=?";
			strSQL += ", WallTiles=?";	
			strSQL += ", QuarterWind=?";
			strSQL += ", SeatWind=?";
			strSQL += ", DoraDisplayTile=?";
			strSQL += ", DrawSticks=?";
			strSQL += ", ReachAmount=?";
			strSQL += ", Score=?";
			strSQL += ", GameState=?";
			
			// Binds the first 25 fields in column order, so strInfo must supply at least 25.
			mDatabase.execSQL(strSQL, new Object[] {
					arrString[0], arrString[1], arrString[2], arrString[3], arrString[4],
					arrString[5], arrString[6], arrString[7], arrString[8], arrString[9],
					arrString[10], arrString[11], arrString[12], arrString[13], arrString[14],
					arrString[15], arrString[16], arrString[17], arrString[18], arrString[19],
					arrString[20], arrString[21], arrString[22], arrString[23], arrString[24] });
		}

		public void setRankingInfo(String strInfo) {
			String[] arrString = strInfo.split(":");
			
			for (int i=0; i<5; i++) {
				String strSQL = "update rankingPlayer set usrID=?";
				strSQL += ", usrDaan=?";
				strSQL += ", usrPoint=?";
				strSQL += ", usrRank=?";
				strSQL += " where _id=?";
				
				// Each group of five fields is read as the row's _id followed by usrID, usrDaan,
				// usrPoint and usrRank; for i = 1, index 5 picks the row and indexes 6 to 9 fill
				// the columns.
				mDatabase.execSQL(strSQL, new Object[] { arrString[5*i+1], arrString[5*i+2], arrString[5*i+3], arrString[5*i+4], arrString[5*i+0] });
			}
		}
		
		public void setCurrentLanguage(String strInfo) {
			String strSQL = "update infoPongKong set curLanguage=?";
			
			// With no WHERE clause, the value is written to every row.
			mDatabase.execSQL(strSQL, new Object[] { strInfo });
		}

		public void setCountApple(String strInfo) {
			String strSQL = "update infoPKApple set countApple=?";
			
			mDatabase.execSQL(strSQL, new Object[] { strInfo });			
		}
		
		public void execSQL(String strSQL) {
			// Runs the statement text as given, with no bound arguments.
			mDatabase.execSQL(strSQL);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

}
