/*
 * Shows three server buttons and probes the chosen server by posting one fixed key/value pair to
 * its /Android/Test.php. The reply comes back through a main-thread Handler. A reply containing
 * CMASTERDATA stores the server's base address in row ID 9 of the local _myuser table and opens
 * LoginActivity. No reply, or a reply without that marker, shows an error dialog. On every start
 * it first opens the local database and creates its tables, emptying the four data tables, and
 * then warns if there is no active network. Each database method opens the shared db field itself
 * and closes it when done.
 */
package com.calrerix.logviewvt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Replaced with a new poster on every server click.
	 */
	private MyHttpPost poster;
	/**
	 * Base address without the path, set before the post so the asynchronous handler can save it.
	 * If several clicks are in flight, the handler saves whichever host was clicked last.
	 */
	public String gMyHost;
	/**
	 * Shared by CreateDatabase, SaveHostToDb and onDestroy; each opener closes it again.
	 */
	SQLiteDatabase db;
	
	private final String DB_NAME = "atsinfo";
	private final String TAG = "internet";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.findViewById(R.id.btnServer1).setOnClickListener(this);
		this.findViewById(R.id.btnServer2).setOnClickListener(this);
		this.findViewById(R.id.btnServer3).setOnClickListener(this);
		this.findViewById(R.id.btnExit).setOnClickListener(this);
		// Runs before the network check, so the tables are created and emptied even when offline.
		CreateDatabase();
		
		// Check internet connection
		if (!isInternetConnected()) {
			showAlertNoNet();
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// By now db may be null or already closed by the method that opened it; any exception
			// is swallowed.
			db.close();
		}
		catch(Exception e){}
	}
	
	@Override
	public void onClick(View v) {
		
		// All three servers get the same key/value pair; only the address and the label used in
		// the error text differ.
		switch (v.getId()) {
		
		case R.id.btnExit:
			finish();
			break;
			
		case R.id.btnServer1:
			CheckServer("http://atsmarket.thaiddns.com", "Data", "Nives", "Server 1");
			break;
			
		case R.id.btnServer2:
			CheckServer("http://atsmarket.ddns.net", "Data", "Nives", "Server 2");
			break;
			
		case R.id.btnServer3:
			CheckServer("http://atsmarket2.thaiddns.com", "Data", "Nives", "Server 3");
			break;
						
		}
	}
	
	private void CheckServer(String host, String key, String value, final String serverText) {
		
		final ProgressBar progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(ProgressBar.VISIBLE);

		// Built up front so the handler can start LoginActivity; it carries no extras.
		final Intent intent = new Intent(this,LoginActivity.class);
		
		gMyHost = host;
		// For a host H the post goes to H/Android/Test.php, while gMyHost keeps plain H.
		host = host + "/Android/Test.php";

		poster = new MyHttpPost(host);
		
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(key, value));
		
		// new Handler() binds to the calling thread's Looper, which here is the main thread. That
		// lets handleMessage change the progress bar and show dialogs.
		poster.DoPost(values, new Handler() {

			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					
					// what 1 is a reply whose body text is in obj; what 2 is a failed request.
					case 1: {
						
						String data = (String) msg.obj;
						int pos =data.indexOf("CMASTERDATA"); // -1 is not found
		                       
		                if ( pos > -1 )
		                {
		                    // Saves gMyHost rather than host, because host now ends with the test
		                    // path.
		                    SaveHostToDb(gMyHost);
		                    
		        			progressBar.setVisibility(ProgressBar.GONE);
		                    startActivity(intent);		                    
		                    // This break is what keeps a successful reply from also running the
		                    // error branch below.
		                    break;
		                }	

					}		
					// no CMASTERDATA in the reply: not a tracking server, the same error as no answer
					
					case 2:

						// Only what values 1 and 2 hide the progress bar; any other value leaves
						// it spinning.
						progressBar.setVisibility(ProgressBar.GONE);
						
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						alertDialog.setTitle("Error!!!");
						alertDialog.setMessage("ติดต่อ " + serverText + " ไม่ได้ลองเลือก Server อื่น");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();						   
						}});
						alertDialog.show();						
						
						break;
				}
			}		
		}
		);	

	}
	
	private void SaveHostToDb(String host) {
		
		// This relative path must match the one in CreateDatabase and ManageLandmarkActivity,
		// since all three open the same file.
		String MyPath = "data/data/" + getPackageName() + "/" + DB_NAME;

		try {
			db = SQLiteDatabase.openDatabase(MyPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}	
		catch(Exception e) {
			
		}
		
		// ID 9 is the single fixed row that holds the chosen server. Its row count decides between
		// insert and update.
		Cursor c = db.rawQuery("Select * From _myuser Where ID=9", null);
		int row = c.getCount();
		c.close();
		
		String sql = "";
		
		if (row < 1) { 
			// Inserts placeholder username and password values; the host is bound through the ?
			// parameter, not concatenated.
			sql = "Insert Into _myuser(ID,_username,_pwd,_url) values(9,'username','password',?);"; 
			// If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back, with no message to the user.
			db.beginTransaction();	
			try {		
				db.execSQL(sql, new Object[] { host });		
				db.setTransactionSuccessful();	
			} 	
			catch (SQLException e) {		
			} 	
			finally {		
				db.endTransaction();	
			}
		}
		else {
			// Changes only _url, so a username and password stored in row 9 by other code stay
			// intact.
			sql = "UPDATE _myuser SET _url=? Where ID=9 ;"; 
			db.beginTransaction();	
			try {		
				db.execSQL(sql, new Object[] { host });		
				db.setTransactionSuccessful();	
			} 	
			catch (SQLException e) {		
			} 	
			finally {		
				db.endTransaction();	
			}			
		}
		
		try{
			db.close();
		}
		catch(Exception e){}
		
	}
	
	private boolean isInternetConnected()
	{
	    ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, which counts as offline.
	    return (network!=null && network.isConnected());
	}	
	
	private void showAlertNoNet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // setCancelable(false) means Back cannot dismiss the dialog; one of the two buttons must
        // be pressed.
        builder.setMessage("ต้องเชื่อมต่อ อินเตอร์เน็ต กรุณาเปิด...")
        .setTitle("แจ้งการใช้งาน")
        .setCancelable(false)
        .setPositiveButton("เข้าตั้งค่า เปิดเน็ต",
          new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          Intent i = new Intent(Settings.ACTION_SETTINGS);
          // Opens the general system settings screen with request code 0.
          startActivityForResult(i, 0);
          
          }
          });
          builder.setNegativeButton("ปิดไปก่อน",
          new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
        	  
            // Only closes the dialog; the activity stays usable without a connection.
            dialog.cancel();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
	}
	
	private void CreateDatabase(){
		String MyPath = "data/data/" + getPackageName() + "/" + DB_NAME;

		try {
			// If opening throws SQLiteException, db stays null and the close in finally throws
			// too, which the inner catch absorbs.
			db = SQLiteDatabase.openDatabase(MyPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			CreateDbTable();
		}	
		catch(SQLiteException e){

		}	
		finally{
			try{
				db.close();
			}
			catch(Exception e){}		
		}
		
	}

	private void CreateDbTable() {
		// Each table gets its own transaction, so a failure in one does not roll back the others.
		db.beginTransaction();		
		try {					
			db.execSQL("CREATE TABLE IF NOT EXISTS _realtime (ID INTEGER,GGroup TEXT,GVin TEXT,GLat DOUBLE,GLon DOUBLE,GHead INTEGER,GGPIP INTEGER,GFuel INTEGER,GSpd INTEGER,GMaxSpd INTEGER,GMinSpd INTEGER,GTime DATETIME,GNo INTEGER,GDID TEXT,NotShow INTEGER,GGis TEXT,GNearLM TEXT,GTel TEXT,GStatus INTEGER,GStatusText TEXT,FuelText TEXT)");					
			// Rows in _realtime never survive an app restart.
			db.execSQL("Delete from _realtime;");									
			db.setTransactionSuccessful();		
		} 	
		catch (SQLException e) {	
		} 	
		finally {		
			db.endTransaction();	
		}

		db.beginTransaction();		
		try {					
			// _myuser is not emptied, so the saved server row persists across launches.
			db.execSQL("CREATE TABLE IF NOT EXISTS _myuser (ID INTEGER, _username TEXT, _pwd TEXT, _url TEXT,_lmgroup1 TEXT,lmgroup2 TEXT,_pwd2 TEXT)");										
			db.setTransactionSuccessful();		
		} 	
		catch (SQLException e) {	
		} 	
		finally {		
			db.endTransaction();	
		}
		
		db.beginTransaction();		
		try {					
			db.execSQL("CREATE TABLE IF NOT EXISTS _landmark (ID INTERGER,LLon DOUBLE,LLat DOUBLE,LMinLon DOUBLE,LMaxLon DOUBLE,LMinLat DOUBLE,LMaxLat DOUBLE,LStop INTEGER,LPicture INTEGER,LType INTEGER,LMask INTEGER,LDuration DOUBLE,LName TEXT,LSType TEXT,LGroup TEXT,LRemark TEXT,LRad DOUBLE,IDS TEXT,IDH INTEGER)");					
			// _landmark is also cleared here, so the landmark list only sees rows written since
			// the latest MainActivity start.
			db.execSQL("Delete from _landmark;");									
			db.setTransactionSuccessful();		
		} 	
		catch (SQLException e) {	
		} 	
		finally {		
			db.endTransaction();		
		}
		
		db.beginTransaction();		
		try {					
			db.execSQL("CREATE TABLE IF NOT EXISTS _techograph (ID INTEGER,GGroup TEXT,GVin TEXT,GLat DOUBLE,GLon DOUBLE,GHead INTEGER,GGPIP INTEGER,GFuel INTEGER,GSpd INTEGER,GMaxSpd INTEGER,GMinSpd INTEGER,GTime DATETIME,GNo INTEGER,GDID TEXT,NotShow INTEGER,GGis TEXT,GNearLM TEXT,GTel TEXT,GStatus INTEGER,GStatusText TEXT,FuelText TEXT)");					
			db.execSQL("Delete from _techograph;");									
			db.setTransactionSuccessful();		
		} 	
		catch (SQLException e) {	
		} 	
		finally {		
			db.endTransaction();		
		}
		
		db.beginTransaction();		
		try {					
			// _techograph and _carinfo are emptied on each start in the same way.
			db.execSQL("CREATE TABLE IF NOT EXISTS _carinfo (ID INTERGER,GGroup TEXT,GVin TEXT,FuelType INTEGER,NGV DOUBLE,FillLiter DOUBLE,MaxFuel DOUBLE,MaxGFuel DOUBLE,MinFuel DOUBLE,MinGFuel DOUBLE,TankLiter DOUBLE,LimitedSpd DOUBLE)");					
			db.execSQL("Delete from _carinfo;");									
			db.setTransactionSuccessful();		
		} 	
		catch (SQLException e) {	
		} 	
		finally {		
			db.endTransaction();		
		}
		
	}
		
}
