/*
 * Runs the sign-in screen: it prefills the saved user from a local SQLite database, checks the
 * typed credentials against the server, and then downloads the data the real-time screen needs
 * into that database. Control runs as a chain of asynchronous posts. The credential check leads to
 * the landmark download, then car info, then real-time positions, and each step is started from
 * the previous step's Handler. The db field is shared by every method: each step opens it, uses it
 * and closes it again. Landmarks and car info must be saved before real-time rows, because each
 * real-time row is enriched by reading those two tables while the database is open.
 */
package com.calrerix.logviewvt;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends AppCompatActivity {

    private final String TAG = "Internet";

    /**
     * Replaced by a new poster for each of the four requests, so it only ever refers to the most
     * recent request.
     */
    private MyHttpPost poster;
    /**
     * Base server URL, read from the _url column of the saved user row in loadUserFirst. Each
     * request URL is this value with a path appended.
     */
    public String gMyHost;
    /**
     * Set only after the server accepts the login, and then sent again with each of the three data
     * downloads.
     */
    public String gCurUser;
    public String gCurPwd;
    /**
     * Taken from the second line of the login reply and saved to the user row.
     */
    public String gCurLGroup;
    /**
     * Shown when a sign-in request starts. It is hidden on a rejected login, on a connection
     * error, or after the real-time reply has been handled.
     */
    View progressBar;
    /**
     * Shared handle that each method opens into and closes itself. The three WhileDbOpen helpers
     * do not open it, so they only work while SaveRealTimeToDb holds it open.
     */
    SQLiteDatabase db;
    private final String DB_NAME = "atsinfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressBar = findViewById(R.id.progressBarLogin);
        loadUserFirst();
    }

    /**
     * Clears both fields, then fills them from the _myuser row with ID 9. When no row matches, the
     * fields show the placeholders "user" and "pass", and gMyHost is left unset.
     */
    private void loadUserFirst(){
        String txtU = "user";
        String txtP = "pass";
        EditText textU = findViewById(R.id.txtUserName);
        EditText textP = findViewById(R.id.txtPassword);

        textU.setText("");
        textP.setText("");

        // Relative path to the database file in the app's private data folder; every method that
        // opens the database builds the same path.
        String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
        try {
            // CREATE_IF_NECESSARY only creates the file, so the _myuser table must already exist
            // for the query below to run.
            db = SQLiteDatabase.openDatabase(dbname, null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        catch (Exception ex) {
        }

        // ID 9 is the single row that SaveUserToDb later updates, so reading and writing always
        // use the same record.
        String stmt = "Select * From _myuser Where ID=9";
        Cursor cur = db.rawQuery(stmt, null);
        if (cur != null && cur.moveToFirst()) {
            int nIDCUUsername = cur.getColumnIndex("_username");
            int nIDCUPwd = cur.getColumnIndex("_pwd");
            int nIDCUUrl = cur.getColumnIndex("_url");

            // If several rows matched, each pass overwrites the values, so the last row read wins.
            do {
                gMyHost = cur.getString(nIDCUUrl);
                txtU = cur.getString(nIDCUUsername);
                txtP = cur.getString(nIDCUPwd);
            } while (cur.moveToNext());
        }
        cur.close();

        textU.setText(txtU);
        textP.setText(txtP);
        try {
            db.close();
        } catch (Exception e) {

        }
    }

    /**
     * Click handler for the sign-in button. Both inputs are trimmed first, then checked in a fixed
     * order: empty user, empty password, forbidden characters in the user, then in the password.
     * Only the first failed check shows a dialog, and no request is sent in that case.
     */
    public void doSignIn(View v) throws IOException {
        EditText textU = findViewById(R.id.txtUserName);
        EditText textP = findViewById(R.id.txtPassword);
        String txtU = textU.getText().toString().trim();
        String txtP = textP.getText().toString().trim();

        if(txtU.length()==0){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("ชื่อผู้ใช้ผิดพลาด!!!");
            alertDialog.setMessage("คุณต้องใส่ชื่อผู้ใช้");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }else if(txtP.length()==0){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("รหัสผ่านผิดพลาด!!!");
            alertDialog.setMessage("คุณต้องใส่รหัสผ่าน");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }else if(checkDeniedChar(txtU)){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("ชื่อผู้ใช้ผิดพลาด!!!");
            alertDialog.setMessage("ชื่อผู้ใช้ต้องไม่มีอัหษร ',\",#,:,;,&,=,%,$,/,\\");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }else if(checkDeniedChar(txtP)){
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("รหัสผ่านผิดพลาด!!!");
            alertDialog.setMessage("รหัสผ่านต้องไม่มีอัหษร ',\",#,:,;,&,=,%,$,/,\\");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }else {
            // Everything below runs only when all four checks passed.
            progressBar.setVisibility(View.VISIBLE);

            String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
            try {
                db = SQLiteDatabase.openDatabase(dbname, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            catch (Exception ex) {
            }

            // Each table is cleared in its own transaction with its SQLException swallowed. A
            // failure on one table therefore does not stop the others from being cleared. The
            // clearing happens before the server has accepted the credentials, so a rejected login
            // still leaves these four tables empty.
            db.beginTransaction();
            try {
                db.execSQL("Delete from _realtime;");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }

            db.beginTransaction();
            try {
                db.execSQL("Delete from _landmark;");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }

            db.beginTransaction();
            try {
                db.execSQL("Delete from _carinfo;");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }

            db.beginTransaction();
            try {
                db.execSQL("Delete from _techograph;");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }

            // Closed before the network call because every later save step reopens the database
            // for itself.
            try {
                db.close();
            } catch (Exception e) {

            }

            String serverString = gMyHost + "/Android/CheckUser.php";
            poster = new MyHttpPost(serverString);
            List<NameValuePair> paramsX = new ArrayList<NameValuePair>();
            paramsX.add(new BasicNameValuePair("User", txtU));
            paramsX.add(new BasicNameValuePair("Pwd", txtP));

            // A Handler built with no arguments is bound to the calling thread's looper, here the
            // UI thread, so the dialogs and progress bar can be touched in handleMessage. The code
            // reads what == 1 as a reply whose body is in obj, and what == 2 as a failed
            // connection.
            poster.DoPost(paramsX, new Handler() {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 1:
                            String resultStr = (String) message.obj;
                            // Acceptance is a plain substring test: the marker can appear anywhere
                            // in the reply body.
                            boolean bExist = resultStr.indexOf("USEROK")>-1;
                            if (bExist){
                                gCurUser = txtU;
                                gCurPwd = txtP;
                                // The reply must have at least two lines. For example,
                                // "USEROK\nG7" gives the group "G7".
                                String[] lineArray = resultStr.split("\n");
                                gCurLGroup = lineArray[1];

                                // Stored before the downloads start, so the credentials are saved
                                // even if a later step fails.
                                SaveUserToDb(gCurLGroup, gCurUser, gCurPwd);

                                // Starts the download chain; the progress bar stays visible until
                                // the last link hides it.
                                GetLandmarkFromServer();
                            }else {
                                progressBar.setVisibility(View.GONE);
                                AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                                alertDialog.setTitle("ผืดพลาด!!!");
                                alertDialog.setMessage("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง!!!");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }

                            break;
                        case 2:
                            progressBar.setVisibility(View.GONE);
                            AlertDialog alertDialog;
                            alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                            alertDialog.setTitle("Error!!!");
                            alertDialog.setMessage("ติดต่อ Server ไม่ได้ลองเลือก Server อื่น");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Posts the saved credentials and stores the reply only when it contains CMASTERDATA. It then
     * calls GetCarinfoFromServer whatever the message code was, so a failed landmark download does
     * not stop the chain.
     */
    private void GetLandmarkFromServer(){
        String serverString = gMyHost + "/Android/GetLandmark.php";
        poster = new MyHttpPost(serverString);
        List<NameValuePair> paramsX = new ArrayList<NameValuePair>();
        paramsX.add(new BasicNameValuePair("User", gCurUser));
        paramsX.add(new BasicNameValuePair("Pwd", gCurPwd));
        poster.DoPost(paramsX, new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        String resultStr = (String) message.obj;
                        boolean bExist = resultStr.indexOf("CMASTERDATA")>-1;

                        if (bExist){
                            SaveLandmarkToDb(resultStr);
                        }
                        break;
                }
                // Sits outside the switch, so it runs for every message code, including connection
                // errors.
                GetCarinfoFromServer();
            }
        });
    }

    /**
     * Same pattern as the landmark step: it saves only on a CMASTERDATA reply and always moves on
     * to the real-time download.
     */
    private void GetCarinfoFromServer(){
        String serverString = gMyHost + "/Android/GetCarinfo.php";
        poster = new MyHttpPost(serverString);
        List<NameValuePair> paramsX = new ArrayList<NameValuePair>();
        paramsX.add(new BasicNameValuePair("User", gCurUser));
        paramsX.add(new BasicNameValuePair("Pwd", gCurPwd));
        poster.DoPost(paramsX, new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        String resultStr = (String) message.obj;
                        boolean bExist = resultStr.indexOf("CMASTERDATA")>-1;

                        if (bExist){
                            SaveCarInfoToDb(resultStr);
                        }
                        break;
                }
                GetRealTimeFromServer();
            }
        });
    }

    private void GetRealTimeFromServer(){
        // Built here with the Activity as context, because inside the anonymous Handler "this"
        // would refer to the Handler, not the Activity.
        final Intent intent = new Intent(this, RealTimeActivity.class);

        String serverString = gMyHost + "/Android/RealTimePhone.php";
        poster = new MyHttpPost(serverString);
        List<NameValuePair> paramsX = new ArrayList<NameValuePair>();
        paramsX.add(new BasicNameValuePair("User", gCurUser));
        paramsX.add(new BasicNameValuePair("Pwd", gCurPwd));
        // This is the last link in the chain. The new screen opens only when the reply carries
        // CMASTERDATA; otherwise the user stays on the login screen.
        poster.DoPost(paramsX, new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        String resultStr = (String) message.obj;
                        boolean bExist = resultStr.indexOf("CMASTERDATA")>-1;

                        if (bExist){
                            SaveRealTimeToDb(resultStr);
                            // Called after SaveRealTimeToDb has written its rows and closed the
                            // database.
                            startActivity(intent);
                        }
                        break;
                }
                // Runs for every message code, so the progress bar is hidden whether or not the
                // next screen was opened.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scans every landmark row and remembers the nearest one closer than 2000, in GetDistance
     * units. With strict "<", the first of two equally near rows wins. It returns "" when the
     * table is empty or nothing is that close. Example: a landmark 0.01 degrees due north is
     * 1.1111 away; with LRad 2 its name is returned, with LRad 1 the result is "".
     */
    private String GetLandmarkWhileDbOpen(double xLat, double xLon){
        double delta = 2000.0;
        String nearName = "";
        String stmt = "Select * From _landmark";
        Cursor cur = db.rawQuery(stmt, null);
        if (cur != null) {
            int nIDCULat = cur.getColumnIndex("LLat");
            int nIDCULon = cur.getColumnIndex("LLon");
            int nIDCURad = cur.getColumnIndex("LRad");
            int nIDCUName = cur.getColumnIndex("LName");

            if (cur.moveToFirst()) {
                int okPosition = -1;
                do {
                    double lat = cur.getDouble(nIDCULat);
                    double lon = cur.getDouble(nIDCULon);

                    double d = GetDistance(xLat, xLon, lat, lon);
                    if (d < delta) {
                        // Only the cursor position is kept during the scan. The radius and name
                        // columns are read once, after the loop, for the winning row.
                        okPosition = cur.getPosition();
                        delta = d;
                    }
                } while (cur.moveToNext());
                if (okPosition > -1) {
                    if(cur.moveToPosition(okPosition)){
                        double rad = cur.getDouble(nIDCURad);
                        String name = cur.getString(nIDCUName);

                        // The nearest landmark counts only when the vehicle is inside its radius
                        if (rad > delta) {
                            nearName = name;
                        } else {
                            nearName = "";
                        }
                    }
                }
            }
        }
        cur.close();
        return nearName;
    }

    /**
     * Treats the latitude and longitude differences as flat x/y offsets and scales them by 111.11.
     * Longitude is not adjusted for latitude. Example: offsets of 0.03 and 0.04 give hypot 0.05,
     * so the result is 5.5555.
     */
    private double GetDistance(double lat1, double lon1, double lat2, double lon2){
        double dLat = lat1-lat2;
        double dLon = lon1-lon2;
        double d = Math.hypot(dLat, dLon);
        return d*111.11;
    }

    // Status codes: 1 = engine off, 2 = parked with engine on, 3 = running, 4 = over speed
    private int GetVinStatusWhileDbOpen(int xGPIP, int xSpeed, String xGroup, String xVin){
        // Stays 1 whenever bit 0 of the GPIP flags is clear, whatever the speed.
        int status = 1;
        double lsp = 0.0;
        // The speed limit comes from the vehicle's car-info row, matched by group and VIN. It
        // falls back to 80 when no row matches.
        String stmt = "Select LimitedSpd From _carinfo Where GGroup=? And GVin=?";
        Cursor cur = db.rawQuery(stmt, new String[]{xGroup, xVin});
        if (cur != null) {
            int nIDCUSpd = cur.getColumnIndex("LimitedSpd");
            if (cur.moveToFirst()) {
                lsp = cur.getDouble(nIDCUSpd);
            } else {
                lsp = 80.0;
            }
        } else {
            lsp = 80.0;
        }
        cur.close();
        // Example with a limit of 80: GPIP 5 and speed 95 give 4; GPIP 5 and speed 40 give 3; GPIP
        // 5 and speed 0 give 2; GPIP 4 gives 1.
        if ((xGPIP & 1) != 0) {
            if (xSpeed > 0) {
                status = 3;
                if (xSpeed > lsp) status = 4;
            } else {
                status = 2;
            }
        }

        return status;
    }

    /**
     * Builds the display text from one raw sensor value, chosen by flag bits. Bit 0x20000 selects
     * fuel and wins if both bits are set; bit 0x8000 selects temperature; with neither bit set the
     * result is "". When no car-info row matches, the defaults set here are used.
     */
    public String GetFuelTempStringWhileDbOpen(String iGroup, String iVin, int igps, int ifuel) {
        String fuelTempText = "";
        int nFuelType = 0;
        double dFillLiter = 0;
        double dMaxFuel = 35.0;
        double dMinFuel = 0.3;
        double dMaxGFuel = 7000.0;
        double dMinGFuel = 1.0;
        double dTankLiter = 200.0;
        String stmt = "Select * From _carinfo Where GGroup=? And GVin=?";
        Cursor cur = db.rawQuery(stmt, new String[]{iGroup, iVin});
        if (cur != null && cur.moveToFirst()) {
            int nIDCUFuel = cur.getColumnIndex("FuelType");
            int nIDCUNGV = cur.getColumnIndex("NGV");
            int nIDCUFillLiter = cur.getColumnIndex("FillLiter");
            int nIDCUTankLiter = cur.getColumnIndex("TankLiter");
            int nIDCUMaxFuel = cur.getColumnIndex("MaxFuel");
            int nIDCUMinFuel = cur.getColumnIndex("MinFuel");
            int nIDCUMaxGFuel = cur.getColumnIndex("MaxGFuel");
            int nIDCUMinGFuel = cur.getColumnIndex("MinGFuel");

            nFuelType = cur.getInt(nIDCUFuel);
            double fNGV = cur.getDouble(nIDCUNGV);
            dFillLiter = cur.getDouble(nIDCUFillLiter);
            dTankLiter = cur.getDouble(nIDCUTankLiter);
            dMaxFuel = cur.getDouble(nIDCUMaxFuel);
            dMinFuel = cur.getDouble(nIDCUMinFuel);
            dMaxGFuel = cur.getDouble(nIDCUMaxGFuel);
            dMinGFuel = cur.getDouble(nIDCUMinGFuel);
        }
        cur.close();

        // Usable sensor span. With the defaults it is 35.0 - 0.3 = 34.7.
        double tank = dMaxFuel - dMinFuel;
        if((igps & 0x20000) > 0){
            // Sensor reading is converted to a level; only an in-range level is offset by the minimum
            double fValue = ifuel + 2000;
            // Example with the defaults: ifuel 1500 gives 7000/3500 = 2.0. That is within 0.3..35,
            // so it becomes 1.7. The percent is 1.7/34.7 ≈ 0.049, and the litres are round(200 -
            // 9.8) = 190.
            double iResult = (1.0/fValue)*7000.0;
            if(!(iResult<dMinFuel) && !(iResult>dMaxFuel)) iResult = iResult - dMinFuel;
            else if(iResult<dMinFuel) iResult = dMinFuel;
            else if(iResult>dMaxFuel) iResult = dMaxFuel;

            double percent = 0.0;
            if(tank!=0.0) percent = iResult/tank;
            // The level is subtracted from the tank size, so a larger computed level shows fewer
            // litres left.
            long lActual = Math.round(tank!=0.0 ? dTankLiter - percent*dTankLiter : 0.0);
            // Never shows less than 1 litre. This also covers a zero span, where the expression
            // above yields 0.
            if(lActual<1) lActual = 1;
            fuelTempText = "\u0e19\u0e49\u0e33\u0e21\u0e31\u0e19 = " + String.valueOf(lActual) + "/" + String.valueOf(Math.round(dTankLiter)) + " ลิตร";
        }
        else if((igps & 0x8000) > 0){
            // The value is in tenths of a degree: 253 shows as 25.3.
            double iResult = ifuel / 10.0;
            fuelTempText = "อุณหภูมิ = " + String.valueOf(iResult) + " C";
        }

        return fuelTempText;
    }

    /**
     * Reads the reply from its second line on; the first line is the header. Each line containing
     * ';' must hold 16 fields. Lines without ';' are skipped, and a one-line reply does nothing.
     * The database is opened once, for both the lookups and the inserts, and closed at the end.
     */
    private void SaveRealTimeToDb(String resultStr){
        String[] lineArray = resultStr.split("\n");
        if(lineArray.length>1){
            String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
            try {
                db = SQLiteDatabase.openDatabase(dbname, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            catch (Exception ex) {
            }

            for (int i = 1; i < lineArray.length; i++) {
                String lineStr = lineArray[i];
                if(lineStr.contains(";")){
                    // With limit -1, trailing empty fields are kept, so "a;b;" still yields three
                    // entries and the indices stay aligned.
                    String[] field = lineStr.split(";", -1);

                    String GGroup = field[0];
                    String GVin = field[1];
                    String GLat = field[2];
                    String GLon = field[3];
                    String GHead = field[4];
                    String GGPIP = field[5];
                    String GFuel = field[6];
                    String GSpd = field[7];
                    String GMaxSpd = field[8];
                    String GMinSpd = field[9];
                    String GTime = field[10];
                    String GNo = field[11];
                    String GDID = field[12];
                    String GNotShow = field[13];
                    String GGis = field[14];
                    String GTel = field[15];

                    // These lookups read _landmark and _carinfo through the open db. The
                    // parseDouble and parseInt calls sit outside the try below, so their
                    // exceptions are not caught by it.
                    String xName = GetLandmarkWhileDbOpen(Double.parseDouble(GLat), Double.parseDouble(GLon));
                    int iStatus = GetVinStatusWhileDbOpen(Integer.parseInt(GGPIP), Integer.parseInt(GSpd), GGroup, GVin);
                    String xText = GetVinStatusText(iStatus);

                    String xFuelText = GetFuelTempStringWhileDbOpen(GGroup, GVin, Integer.parseInt(GGPIP), Integer.parseInt(GFuel));

                    // ID is always the literal 0. The 20 placeholders match the 20 values in args,
                    // in column order.
                    String nLine = "Insert Into _realtime(ID,GGroup,GVin,GLat,GLon,GHead,GGPIP,";
                    nLine += "GFuel,GSpd,GMaxSpd,GMinSpd,GTime,GNo,GDID,NotShow,GGis,";
                    nLine += "GNearLM,GTel,GStatus,GStatusText,FuelText)Values(";
                    nLine += "0,";
                    nLine += "?,?,?,?,?,?,?,?,?,?,";
                    nLine += "?,?,?,?,?,?,?,?,?,?);";

                    // One transaction per row. An SQLException, including an invalid number raised
                    // by toSqlNumber, drops only that row and the loop continues.
                    db.beginTransaction();
                    try {
                        Object[] args = new Object[]{
                                GGroup,
                                GVin,
                                toSqlNumber(GLat),
                                toSqlNumber(GLon),
                                toSqlNumber(GHead),
                                toSqlNumber(GGPIP),
                                toSqlNumber(GFuel),
                                toSqlNumber(GSpd),
                                toSqlNumber(GMaxSpd),
                                toSqlNumber(GMinSpd),
                                GTime,
                                toSqlNumber(GNo),
                                GDID,
                                toSqlNumber(GNotShow),
                                GGis,
                                xName,
                                GTel,
                                iStatus,
                                xText,
                                xFuelText
                        };
                        db.execSQL(nLine, args);
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                    } finally {
                        db.endTransaction();
                    }
                }

            }

            try {
                db.close();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Reads the reply from its second line on. Each line containing '#' must hold 11 fields, in
     * the same order as the column list. Each row is inserted in its own transaction, so a bad
     * number drops only that row.
     */
    private void SaveCarInfoToDb(String resultStr){
        String[] lineArray = resultStr.split("\n");
        if(lineArray.length>1){
            String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
            try {
                db = SQLiteDatabase.openDatabase(dbname, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            catch (Exception ex) {
            }

            for (int i = 1; i < lineArray.length; i++) {
                String lineStr = lineArray[i];
                if(lineStr.contains("#")){
                    String[] field = lineStr.split("#", -1);

                    String GGroup = field[0];
                    String GVin = field[1];
                    String FuelType = field[2];
                    String NGV = field[3];
                    String FillLiter = field[4];
                    String MaxFuel = field[5];
                    String MaxGFuel = field[6];
                    String MinFuel = field[7];
                    String MinGFuel = field[8];
                    String TankLiter = field[9];
                    String LimitedSpd = field[10];

                    // ID is always 0. The 11 placeholders match the 11 values in args, and
                    // MaxGFuel comes before MinFuel in both lists.
                    String nLine = "Insert Into _carinfo(ID,GGroup,GVin,FuelType,NGV,FillLiter,MaxFuel,";
                    nLine += "MaxGFuel,MinFuel,";
                    nLine += "MinGFuel,TankLiter,LimitedSpd)Values(";
                    nLine += "0,";
                    nLine += "?,?,?,?,?,?,?,?,?,?,?);";

                    db.beginTransaction();
                    try {
                        Object[] args = new Object[]{
                                GGroup,
                                GVin,
                                toSqlNumber(FuelType),
                                toSqlNumber(NGV),
                                toSqlNumber(FillLiter),
                                toSqlNumber(MaxFuel),
                                toSqlNumber(MaxGFuel),
                                toSqlNumber(MinFuel),
                                toSqlNumber(MinGFuel),
                                toSqlNumber(TankLiter),
                                toSqlNumber(LimitedSpd)
                        };
                        db.execSQL(nLine, args);
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                    } finally {
                        db.endTransaction();
                    }
                }

            }

            try {
                db.close();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Reads the reply from its second line on. Each line containing '#' must hold at least 20
     * fields. The server sends longitude before latitude, and the column list keeps that order.
     */
    private void SaveLandmarkToDb(String resultStr){
        String[] lineArray = resultStr.split("\n");
        if(lineArray.length>1){
            String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
            try {
                db = SQLiteDatabase.openDatabase(dbname, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            catch (Exception ex) {
            }

            for (int i = 1; i < lineArray.length; i++) {
                String lineStr = lineArray[i];
                if(lineStr.contains("#")){
                    String[] field = lineStr.split("#", -1);

                    String LID = field[0];
                    String LLon = field[1];
                    String LLat = field[2];
                    String LMinLon = field[3];
                    String LMaxLon = field[4];
                    String LMinLat = field[5];
                    String LMaxLat = field[6];
                    String LStop = field[7];
                    String LPicture = field[8];
                    String LType = field[9];
                    String LMask = field[10];
                    String LDuration = field[11];
                    String LName = field[12];
                    String LSType = field[13];
                    String LGroup = field[14];
                    String LRemark = field[15];
                    String LRad = field[16];
                    String IDS = field[17];
                    String IDT = field[18];
                    String IDH = field[19];

                    // Unlike the other tables, the ID here comes from the server's first field
                    // instead of a fixed 0. The 19 placeholders match the 19 values in args.
                    String nLine = "Insert Into _landmark(ID,LLon,LLat,LMinLon,LMaxLon,LMinLat,LMaxLat,";
                    nLine += "LStop,LPicture,LType,LMask,LDuration,LName,LSType,LGroup,LRemark,";
                    nLine += "LRad,IDS,IDH)Values(";
                    nLine += "?,?,?,?,?,?,?,?,?,?,";
                    nLine += "?,?,?,?,?,?,?,?,?);";

                    db.beginTransaction();
                    try {
                        // String columns (name, type, group, remark, IDS) are bound as text; the
                        // others go through toSqlNumber, so an empty numeric field drops the row.
                        Object[] args = new Object[]{
                                toSqlNumber(LID),
                                toSqlNumber(LLon),
                                toSqlNumber(LLat),
                                toSqlNumber(LMinLon),
                                toSqlNumber(LMaxLon),
                                toSqlNumber(LMinLat),
                                toSqlNumber(LMaxLat),
                                toSqlNumber(LStop),
                                toSqlNumber(LPicture),
                                toSqlNumber(LType),
                                toSqlNumber(LMask),
                                toSqlNumber(LDuration),
                                LName,
                                LSType,
                                LGroup,
                                LRemark,
                                toSqlNumber(LRad),
                                IDS,
                                toSqlNumber(IDH)
                        };
                        db.execSQL(nLine, args);
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                    } finally {
                        db.endTransaction();
                    }
                }

            }

            try {
                db.close();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Rewrites the fixed row 9 with the new login. The password goes into both _pwd and _pwd2.
     * update only changes existing rows, so nothing is stored if row 9 is missing.
     */
    private void SaveUserToDb(String xGroup, String xUsername, String xPassword){
        String dbname = "data/data/" + this.getPackageName() + "/" + DB_NAME;
        try {
            db = SQLiteDatabase.openDatabase(dbname, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        catch (Exception ex) {
        }

        ContentValues cvs = new ContentValues();
        cvs.put("ID", 9);
        cvs.put("_username", xUsername);
        cvs.put("_pwd", xPassword);
        cvs.put("_lmgroup1", xGroup);
        cvs.put("_pwd2", xPassword);
        db.update("_myuser",cvs,"ID=?",new String[]{String.valueOf(9)});

        try {
            db.close();
        } catch (Exception e) {

        }
    }

    /**
     * Trims the text, then tries Long before Double, so " 7 " is stored as 7 and "12.5" as 12.5.
     * Text such as "" or "abc" throws an SQLException, which the callers' catch blocks treat as a
     * failed insert.
     */
    private Object toSqlNumber(String value){
        String s = value.trim();
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid number: " + value);
        }
    }

    /**
     * Returns true if the text contains any of 12 characters. They include ';' and '#', which
     * split fields in server replies, and a newline, which splits lines. The newline is not listed
     * in the dialog message.
     */
    private boolean checkDeniedChar(String sline){
        boolean bError = sline.contains("'");
        bError = sline.contains("\"") ? true : bError;
        bError = sline.contains(";") ? true : bError;
        bError = sline.contains(":") ? true : bError;
        bError = sline.contains("#") ? true : bError;
        bError = sline.contains("&") ? true : bError;
        bError = sline.contains("=") ? true : bError;
        bError = sline.contains("$") ? true : bError;
        bError = sline.contains("%") ? true : bError;
        bError = sline.contains("/") ? true : bError;
        bError = sline.contains("\\") ? true : bError;
        bError = sline.contains("\n") ? true : bError;

        return bError;
    }

    /**
     * Codes other than 1 to 4 leave the default "Unknow".
     */
    private String GetVinStatusText(int iStatus){
        String statusText = "Unknow";
        switch (iStatus){
            case 1:
                statusText = "จอดดับเครื่อง";
                break;
            case 3:
                statusText = "กำลังวิ่ง";
                break;
            case 2:
                statusText = "จอดติดเครื่อง";
                break;
            case 4:
                statusText = "ขับเร็วเกินกำหนด!!!";
                break;
        }

        return statusText;
    }
}
