/*
 * Shows one vehicle's tracker records for a chosen day as a speed, fuel or temperature chart drawn
 * into a bitmap, plus a detail panel for one chosen minute. onCreate reads the vehicle and login
 * from the intent and asks the server for the records. The reply handler stores each record in the
 * local SQLite table _techograph, working out status, nearest landmark and fuel text while the
 * database is open, then calls the draw method for the current chart type. Each draw method reads
 * _techograph in time order, plots one point per minute after the start time, sums the distance
 * travelled and then calls ShowDetail. ShowDetail looks up the record under the red cursor and
 * asks the server for a street text. The date picker, the chart-type button and touches on the
 * image change the shared fields gCurStartTimeString, gCurTechoType and gCurXMinute and then
 * redraw.
 */
package com.calrerix.logviewvt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TechoActivity extends AppCompatActivity {
    private final String TAG = "Internet";
    private final String DB_NAME = "atsinfo";
    /**
     * Replaced by a new MyHttpPost for each request, both the record download in
     * GetTechoFromServer and the street lookup in ShowDetail.
     */
    private MyHttpPost poster;
    /**
     * Shared connection field. Each method that needs the database opens it from the same path and
     * closes it when done. The helpers named WhileDbOpen and GetLandmarkWhileDbOpen do not open it
     * themselves; they rely on SaveTechoToDb having opened it first.
     */
    SQLiteDatabase db;
    public String gMyHost;
    public String gCurPwd;
    public String gCurUser;
    /**
     * Holds the VIN and the group joined by "::::". It is split back into index 0 (VIN) and index
     * 1 (group) in several places, so it must contain the separator.
     */
    public String gCurVinGroup;
    /**
     * ShowDetail resets this and gCurVinLon to 0.0, then sets them from the record under the
     * cursor. The map button refuses to open while either one is 0.
     */
    double gCurVinLat = 0.0;
    double gCurVinLon = 0.0;
    /**
     * Status code (1 to 4) of the record under the cursor, set by ShowDetail and passed to the map
     * screen.
     */
    int gCurVinStatus;

    /**
     * Chart geometry is measured in points, and one point is gPixelPerPoint (3) pixels. The 5400
     * by 750 pixel bitmaps are 1800 by 250 points. On the x axis one point is one minute, so a
     * full day of 1440 minutes runs from x = gSpaceX (180) to 1620, which equals gTechoWidth minus
     * gSpaceX.
     */
    float gPixelPerPoint = 3.0f;
    float gTechoHeight = 250;
    float gTechoWidth = 1800;
    float gSpaceX = 180;

    /**
     * Position of the red cursor, in minutes after gCurStartTimeString. GetTechoFromServer resets
     * it to 0 and a touch on the chart sets it.
     */
    float gCurXMinute = 0;
    /**
     * Start of the charted period as "yyyy-MM-dd HH:mm:ss", already shifted back 7 hours.
     * ShowDetail adds gCurXMinute to it to find the selected record.
     */
    public String gCurStartTimeString;

    /**
     * Detail text built by ShowDetail's server callback, without the header line, and handed to
     * the map screen as gCurMsg. It stays null until the first street reply arrives.
     */
    String gCurVinDetailString = null;
    public String gCurLMGroup;
    /**
     * Selects the chart: 0 is speed (DrawTecho), 1 is fuel (DrawFuel) and 2 is temperature
     * (DrawTemp). The type button cycles it 0 to 1 to 2 and back to 0.
     */
    int gCurTechoType = 0;
    int gCurVinHead = 0;

    /**
     * Reads the vehicle and login extras, labels the screen and starts the download for today. It
     * then wires four controls: the calendar, the chart-type button, the map button and the chart
     * image. Each of these either changes the period start, the chart type or the cursor and then
     * redraws, or opens the map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_techo);

        Intent intent = getIntent();
        gCurVinGroup = intent.getStringExtra("gCurVinGroup");
        gMyHost = intent.getStringExtra("gMyHost");
        gCurUser = intent.getStringExtra("gCurUser");
        gCurPwd = intent.getStringExtra("gCurPwd");
        gCurLMGroup = intent.getStringExtra("gCurLMGroup");
        // A value without "::::" gives a one-element array, and index 1 then throws, so the caller
        // must pass both parts.
        String[] myVinGroup = gCurVinGroup.split("::::");
        final String CurVin = myVinGroup[0];
        final String CurGroup = myVinGroup[1];

        TextView technoVin = findViewById(R.id.textViewVinTecho);
        technoVin.setText(CurVin);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        Date MyNowTime = c.getTime();
        // Today's midnight as text, for example "2020-06-29 00:00:00".
        String MyStartTime = sdf.format(MyNowTime) + " 00:00:00";
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

        final Button btDateTecho = findViewById(R.id.buttonDateTecho);
        // The date button shows the day as dd/MM/yyyy, while queries use the yyyy-MM-dd form built
        // above.
        btDateTecho.setText(sdf2.format(MyNowTime));

        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Steps midnight back 7 hours, so 2020-06-29 00:00:00 becomes 2020-06-28 17:00:00.
            // ShowDetail adds the same 7 hours back when it prints a record's date and time.
            Date MyNowTime2 = sdf3.parse(MyStartTime);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(MyNowTime2);
            c2.add(Calendar.HOUR,-7);
            MyStartTime = sdf3.format(c2.getTime());
            // Set before the download because ShowDetail, which runs after each redraw, reads the
            // start from this field rather than from a parameter.
            gCurStartTimeString = MyStartTime;
            GetTechoFromServer(MyStartTime,CurGroup,CurVin);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The calendar stays hidden until the date button toggles it.
        final CalendarView simpleCalendarView = findViewById(R.id.calendarTecho); // get the reference of CalendarView
        simpleCalendarView.setVisibility(View.GONE);

        simpleCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                String a_year = String.valueOf(year);
                // CalendarView months count from 0, so 1 is added; June arrives as 5 and becomes
                // "6".
                String a_month = String.valueOf(month + 1);
                String a_day = String.valueOf(dayOfMonth);
                // Not zero-padded, for example "5/6/2020" for 5 June 2020.
                String MyDateSel = a_day + "/" + a_month + "/" + a_year;
                btDateTecho.setText(MyDateSel);

                // Also unpadded, for example "2020-6-5 00:00:00". SimpleDateFormat still parses
                // one-digit MM and dd fields. After the 7-hour step, formatting produces the
                // padded "2020-06-04 17:00:00".
                String MyStartTime = a_year + "-" + a_month + "-" + a_day + " 00:00:00";
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date MyNowTime2 = sdf3.parse(MyStartTime);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(MyNowTime2);
                    c2.add(Calendar.HOUR,-7);
                    MyStartTime = sdf3.format(c2.getTime());
                    gCurStartTimeString=MyStartTime;
                    GetTechoFromServer(MyStartTime,CurGroup,CurVin);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Hides the calendar again once a day has been picked.
                simpleCalendarView.setVisibility(View.GONE);
            }
        });

        //Button Change Techo/Fuel/Temp Type
        final Button btTechoType = findViewById(R.id.buttonTechoType);
        btTechoType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch returns, so one click moves exactly one step through the cycle and
                // draws only the new chart type from the rows already stored.
                if (gCurTechoType==0) {
                    gCurTechoType = 1;
                    btTechoType.setText("กราฟน้ำมัน");
                    try {
                        DrawFuel(gCurStartTimeString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (gCurTechoType==1) {
                    gCurTechoType = 2;
                    btTechoType.setText("กราฟอุณหภูมิ");
                    try {
                        DrawTemp(gCurStartTimeString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Reached when the type is 2 or any other value; it wraps back to the speed chart.
                gCurTechoType = 0;
                btTechoType.setText("กราฟความเร็ว");
                try {
                    DrawTecho(gCurStartTimeString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        //Button show map
        Button btCarDetailTecho=findViewById(R.id.buttonMapTecho);
        btCarDetailTecho.setOnClickListener(new View.OnClickListener(){
            public  void onClick(View v){
                // ยังไม่ได้เลือกรถไม่มีพิกัด ไม่ต้องแสดง
                if(gCurVinLat==0||gCurVinLon==0){
                    AlertDialog alertDialog = new AlertDialog.Builder(TechoActivity.this).create();
                    alertDialog.setTitle("ผิดพลาด!!!");
                    alertDialog.setMessage("คุณต้องมีรายละเอียด!!!");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ลองใหม่",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    // Only the VIN part is needed for the map screen.
                    String[] myVinGroup = gCurVinGroup.split("::::");
                    String CurVin = myVinGroup[0];
                    Intent intent1 = new Intent(TechoActivity.this,ShowMapActivity.class);
                    intent1.putExtra("gCurLMGroup", gCurLMGroup);
                    intent1.putExtra("gCurUser", gCurUser);
                    intent1.putExtra("gCurPwd", gCurPwd);
                    intent1.putExtra("gMyHost", gMyHost);
                    intent1.putExtra("gCurVin", CurVin);
                    intent1.putExtra("gCurStatus", gCurVinStatus);
                    intent1.putExtra("gCurMsg", gCurVinDetailString);
                    intent1.putExtra("gCurVinLat", gCurVinLat);
                    intent1.putExtra("gCurVinLon", gCurVinLon);
                    // gCurRad and gShowType are fixed values passed to the map screen for every
                    // call from here.
                    intent1.putExtra("gCurRad", 0.2);
                    intent1.putExtra("gCurHead", gCurVinHead);
                    intent1.putExtra("gShowType", 0);
                    startActivity(intent1);
                }
            }
        });

        //Button Select Date
        btDateTecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarView myCalendarView = findViewById(R.id.calendarTecho);
                // Toggles the calendar between shown and hidden.
                if(myCalendarView.getVisibility()==View.GONE) {
                    myCalendarView.setVisibility(View.VISIBLE);
                }else{
                    myCalendarView.setVisibility(View.GONE);
                }


            }
        });


        // Techo ImageView
        ImageView imageView = findViewById(R.id.techo_imageview);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP moves the cursor. The listener returns true for every event,
                // because a view that returns false on ACTION_DOWN receives no further events of
                // that gesture, and the UP would never arrive.
                if(event.getAction()==MotionEvent.ACTION_UP) {
                    int MyX = (int) event.getX();
                    int MyY = (int) event.getY();
                    float lStartDrawX = gSpaceX;
                    float lEndDrawX = gTechoWidth - gSpaceX;
                    // Converts the touch from pixels to chart points. A touch at x = 1080 pixels
                    // gives 360 points, which sets gCurXMinute to 180, three hours after the
                    // period start.
                    float lSelX = MyX / gPixelPerPoint;
                    // Touches on or outside the axis lines at 180 and 1620 points are ignored, and
                    // the cursor stays where it was.
                    if(!(lSelX>lStartDrawX && lSelX<lEndDrawX)) {
                        return true;
                    }
                    gCurXMinute = lSelX - gSpaceX;
                    // Redraws the current chart from the stored rows. The draw method places the
                    // red line at the new minute and calls ShowDetail for the record there.
                    switch (gCurTechoType){
                        case 1:
                            try {
                                DrawFuel(gCurStartTimeString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return true;
                        case 2:
                            try {
                                DrawTemp(gCurStartTimeString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return true;
                        case 0:
                            try {
                                DrawTecho(gCurStartTimeString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return true;
                    }
                }
                return true;
            }
        });

    }
    private void SaveTechoToDb(String pMyString){
        String[] myMsgLine = pMyString.split("\n");

        if (myMsgLine.length > 0) {
            // The same path string is built in every method that opens the database.
            String MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;

            try {
                db = SQLiteDatabase.openDatabase(MyDbPath,
                        null, SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (Exception ignored) {
            }
            // Old rows are deleted in their own committed transaction before any insert, so the
            // table holds only this download. A failure of the delete is swallowed.
            db.beginTransaction();
            try {
                String sql = "Delete From _techograph;";
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (SQLException e) {

            } finally {
                db.endTransaction();
            }

            // Starts at 1, so the first line of the reply is never stored.
            for (int i = 1; i < myMsgLine.length; i++) {
                if (myMsgLine[i].contains(";")) {
                    // The limit of -1 keeps trailing empty fields, so a record whose last fields
                    // are empty still has indices 0 to 15. A line with fewer than 16 fields throws
                    // ArrayIndexOutOfBoundsException.
                    String[] myMsgElement = myMsgLine[i].split(";", -1);
                    String GGroup = myMsgElement[0];
                    String GVin = myMsgElement[1];
                    String GLat = myMsgElement[2];
                    String GLon = myMsgElement[3];
                    String GHead = myMsgElement[4];
                    String GGPIP = myMsgElement[5];
                    String GFuel = myMsgElement[6];
                    String GSpd = myMsgElement[7];
                    String GMaxSpd = myMsgElement[8];
                    String GMinSpd = myMsgElement[9];
                    String GTime = myMsgElement[10];
                    String GNo = myMsgElement[11];
                    String GDID = myMsgElement[12];
                    String NotShow = myMsgElement[13];
                    String GGis = myMsgElement[14];
                    String GTel = myMsgElement[15];

                    //Near Landmark String
                    String GNearLM = GetLandmarkWhileDbOpen(Double.parseDouble(GLat),Double.parseDouble(GLon));

                    //status
                    int GStatus=GetVinStatusWhileDbOpen(Integer.parseInt(GGPIP),Integer.parseInt(GSpd),GGroup,GVin);
                    String GStatusText=GetVinStatusText(GStatus);

                    //FuelText
                    String FuelText=GetFuelTempStringWhileDbOpen(GGroup,GVin,Integer.parseInt(GGPIP),Integer.parseInt(GFuel));

                    //data (text values are bound as arguments)
                    String CMasterData = "Insert Into _techograph(ID,GGroup,GVin,GLat,GLon,GHead,GGPIP,";
                    CMasterData += "GFuel,GSpd,GMaxSpd,GMinSpd,GTime,GNo,GDID,NotShow,GGis,";
                    CMasterData += "GNearLM,GTel,GStatus,GStatusText,FuelText)";
                    CMasterData += "Values(";
                    // Every row is written with ID 0.
                    CMasterData += "0,";
                    CMasterData += "?,";
                    CMasterData += "?,";
                    CMasterData += GLat + ",";
                    CMasterData += GLon + ",";
                    CMasterData += GHead + ",";
                    CMasterData += GGPIP + ",";
                    CMasterData += GFuel + ",";
                    CMasterData += GSpd + ",";
                    CMasterData += GMaxSpd + ",";
                    CMasterData += GMinSpd + ",";
                    CMasterData += "?,";
                    CMasterData += GNo + ",";
                    CMasterData += "?,";
                    CMasterData += NotShow + ",";
                    CMasterData += "?,";
                    CMasterData += "?,";
                    CMasterData += "?,";
                    CMasterData += String.valueOf(GStatus) + ",";
                    CMasterData += "?,";
                    CMasterData += "?);";

                    // Each insert runs in its own transaction. A row that raises SQLException is
                    // dropped and the loop continues with the next line.
                    db.beginTransaction();
                    try {
                        db.execSQL(CMasterData, new Object[]{GGroup, GVin, GTime, GDID, GGis, GTel, GNearLM,
                                GStatusText, FuelText});
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {

                    } finally {
                        db.endTransaction();
                    }
                }
            }
            // Closes the connection that was opened at the top of this method.
            try {
                db.close();
            } catch (Exception ignored) {
            }
        }

    }
    /**
     * Returns the name of the landmark nearest to the point, but only when the point lies inside
     * that landmark's LRad; otherwise it returns an empty string. All rows are scanned with
     * GetDistance, keeping the smallest distance below the starting bound of 2000 and its cursor
     * position, and that row is then revisited for its radius and name. For example, a nearest
     * distance of 0.5 with LRad 1.0 returns the name, while LRad 0.3 returns "".
     */
    private String GetLandmarkWhileDbOpen(double pLat, double pLon){
        String YouAre = "";
        String sql = "Select * From _landmark";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            int iLLat = mCursor.getColumnIndex("LLat");
            int iLLon = mCursor.getColumnIndex("LLon");
            int iLRad = mCursor.getColumnIndex("LRad");
            int iLName = mCursor.getColumnIndex("LName");
            // An empty _landmark table skips the scan and leaves YouAre as "".
            if (mCursor.moveToFirst()) {
                double MinDist = 2000;
                int MinPointer = -1;
                do {
                    double myLandLat = mCursor.getDouble(iLLat);
                    double myLandLon = mCursor.getDouble(iLLon);


                    double DistWithLandmark = GetDistance(pLat, pLon, myLandLat, myLandLon);
                    if (DistWithLandmark < MinDist) {
                        MinDist = DistWithLandmark;
                        MinPointer = mCursor.getPosition();
                    }
                } while (mCursor.moveToNext());
                if (MinPointer > -1) {
                    if (mCursor.moveToPosition(MinPointer)) {
                        double myLandRad = mCursor.getDouble(iLRad);
                        String myLandName = mCursor.getString(iLName);
                        // The check is strictly greater, so a point exactly on the radius does not
                        // count as being at the landmark.
                        if(myLandRad>MinDist) {
                            YouAre = myLandName;
                        }
                    }
                }


            }
        }
        mCursor.close();
        return YouAre;
    }
    /**
     * Planar estimate: the hypotenuse of the latitude and longitude differences in degrees, times
     * 111.11. A degree of longitude counts the same as a degree of latitude. Example: differences
     * of 0.03 and 0.04 give 0.05 × 111.11 ≈ 5.56.
     */
    private double GetDistance(double mLat1,double mLon1,double mLat2,double mLon2){
        return (Math.hypot(mLat1-mLat2,mLon1-mLon2)*111.11);
    }
    /**
     * Derives the status code from bit 0 of GPIP and the speed. Bit clear gives 1; bit set with
     * speed 0 gives 2; bit set and moving gives 3; moving faster than the vehicle's LimitedSpd
     * gives 4. Example: GPIP 5 and speed 95 with limit 80 gives 4, while GPIP 4 gives 1 whatever
     * the speed.
     */
    private int GetVinStatusWhileDbOpen(int iGPIP,int iSpeed,String GGroup,String GVin){
        // Used when _carinfo has no row for this group and VIN.
        double myLimitedSpd = 80;
        String sql2 = "Select LimitedSpd From _carinfo Where GGroup=? And GVin=?";
        Cursor mCursor2 = db.rawQuery(sql2, new String[]{GGroup, GVin});
        if (mCursor2 != null) {
            int iLimitedSpd = mCursor2.getColumnIndex("LimitedSpd");
            if (mCursor2.moveToFirst()){
                myLimitedSpd = mCursor2.getDouble(iLimitedSpd);
            }
        }
        mCursor2.close();


        int CarStatus = 1;
        if ((iGPIP & 1) != 0) {
            if (iSpeed > 0) {
                CarStatus = 3;
                if (iSpeed > myLimitedSpd) {
                    CarStatus = 4;
                }
            } else {
                CarStatus = 2;
            }
        }
        return CarStatus;
    }
    /**
     * Builds the fuel or temperature line for one record. If bit 0x020000 is set, the raw value is
     * converted to litres left in the tank. Otherwise, if bit 0x008000 is set, it is read as
     * tenths of a degree. With neither bit set the result is an empty string. Calibration comes
     * from the vehicle's _carinfo row, and the initial values apply when that row is missing.
     */
    public String GetFuelTempStringWhileDbOpen(String GGroup,String GVin,int pGPIP,int pFuel){
        String MyFuelTempString = "";
        String sql2 = "Select * From _carinfo Where GGroup=? And GVin=?";
        Cursor mCursor2 = db.rawQuery(sql2, new String[]{GGroup, GVin});
        double MaxFuel = 35, MinFuel = 0.3;
        double TankLiter = 200;
        double FillLiter = 0;
        double NGVQuantity = 0;
        double MaxGFuel = 3;
        double MinGFuel = 2;
        int FuelType = 0;
        if(mCursor2!=null){
            if(mCursor2.moveToFirst()){
                int iFuelType = mCursor2.getColumnIndex("FuelType");
                int iNGV = mCursor2.getColumnIndex("NGV");
                int iFillLiter = mCursor2.getColumnIndex("FillLiter");
                int iTankLiter = mCursor2.getColumnIndex("TankLiter");
                int iMaxFuel = mCursor2.getColumnIndex("MaxFuel");
                int iMinFuel = mCursor2.getColumnIndex("MinFuel");
                int iMaxGFuel = mCursor2.getColumnIndex("MaxGFuel");
                int iMinGFuel = mCursor2.getColumnIndex("MinGFuel");
                FuelType = mCursor2.getInt(iFuelType);
                NGVQuantity = mCursor2.getDouble(iNGV);
                FillLiter = mCursor2.getDouble(iFillLiter);
                TankLiter = mCursor2.getDouble(iTankLiter);
                MaxFuel = mCursor2.getDouble(iMaxFuel);
                MinFuel = mCursor2.getDouble(iMinFuel);
                MaxGFuel = mCursor2.getDouble(iMaxGFuel);
                MinGFuel = mCursor2.getDouble(iMinGFuel);

            }
        }
        mCursor2.close();
        // Width of the calibrated raw range; with the defaults, 35 − 0.3 = 34.7.
        double MidFuel = MaxFuel-MinFuel;
        if ((pGPIP & 0x020000) > 0) {
            // Reciprocal conversion: raw 5000 gives 7000 / 7000 = 1.0. Inside the range the value
            // is shifted down by MinFuel, so with the defaults 1.0 becomes 0.7. Values outside the
            // range are replaced by MinFuel or MaxFuel.
            double myFuel = 1.0d/(pFuel + 2000)*7000;
            if(myFuel<MinFuel){
                myFuel = MinFuel;
            }else if(myFuel>MaxFuel){
                myFuel = MaxFuel;
            }else{
                myFuel = myFuel - MinFuel;
            }

            // A larger converted value means fewer litres. With the defaults, 0.7 gives round(200
            // − 0.7 / 34.7 × 200) = round(195.97) = 196. A zero MidFuel gives 0, which the next
            // check raises to 1.
            long FuelMeter = (MidFuel != 0) ? Math.round(TankLiter - (myFuel / MidFuel) * TankLiter) : 0;
            // The displayed level is never below 1 litre.
            if(FuelMeter<1){
                FuelMeter = 1;
            }
            // The tank size is rounded for display, giving text such as "196/200".
            long RoundTankLiter = Math.round(TankLiter);
            MyFuelTempString = "น้ำมัน = " + String.valueOf(FuelMeter) + "/"
                    + String.valueOf(RoundTankLiter) + " ลิตร";
        }else{
            if ((pGPIP & 0x008000) > 0) {
                // The raw value is in tenths of a degree, so 253 becomes 25.3.
                double Celsius = (pFuel) / 10.0;

                MyFuelTempString = "อุณหภูมิ = " + String.valueOf(Celsius) +" C";
            }
        }
        return MyFuelTempString;
    }
    /**
     * Starts a download of the records for one vehicle from pStartTime, then stores and draws them
     * when the reply arrives. The chart is blanked and the progress bar is shown at once, and the
     * bar is hidden when any reply message is handled.
     */
    private void GetTechoFromServer(String pStartTime,String pGroup,String pVin){
        // Moves the cursor back to the period start, so the ShowDetail that runs after the redraw
        // shows the first record after the start.
        gCurXMinute = 0;
        // Shows an empty background while the request is pending, so the previous vehicle's or
        // day's chart is not left on screen.
        ClearTecho();
        final ProgressBar myProgress =  findViewById(R.id.progressBarTecho);
        myProgress.setVisibility(View.VISIBLE);

        // The server table name is the group followed by the VIN, with no separator.
        String myWhatTable = pGroup+pVin;
        String url2 = gMyHost+"/Android/GetTecho2.php";
        poster = new MyHttpPost(url2);
        ArrayList<NameValuePair> gNVP = new ArrayList<NameValuePair>();
        gNVP.add(new BasicNameValuePair("User", gCurUser));
        gNVP.add(new BasicNameValuePair("Pwd", gCurPwd));
        gNVP.add(new BasicNameValuePair("WhatStartTime", pStartTime));
        gNVP.add(new BasicNameValuePair("WhatTable", myWhatTable));
        poster.DoPost(gNVP, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only a message with what == 1 carries reply text. With any other value the chart
                // stays blank.
                if (msg.what == 1) {
                    String MyString = (String) msg.obj;
                    // A reply without the CMASTERDATA marker is neither stored nor drawn, so
                    // _techograph keeps the rows of the previous download.
                    boolean IsCMASTERDATA = 0 <= MyString.indexOf("CMASTERDATA");
                    if (IsCMASTERDATA) {
                        // Must run before the draw, because every draw method reads its data from
                        // _techograph and not from the reply text.
                        SaveTechoToDb(MyString);
                        // Draws with the pStartTime this request was made with. Callers have
                        // already copied that value into gCurStartTimeString.
                        switch (gCurTechoType){
                            case 1:
                                try {
                                    DrawFuel(pStartTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                try {
                                    DrawTemp(pStartTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 0:
                                try {
                                    DrawTecho(pStartTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }
                myProgress.setVisibility(View.GONE);
            }
        });


    }
    /**
     * Replaces the chart with a blank 5400 by 750 bitmap in the same background colour that the
     * draw methods use.
     */
    private void ClearTecho(){
        ImageView imageView = findViewById(R.id.techo_imageview);
        float lWidth = 5400;
        float lHeight = 750;
        Bitmap bitmap = Bitmap.createBitmap((int) lWidth, (int) lHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // set a color
        canvas.drawColor(Color.rgb(253, 254, 174));
        imageView.setImageBitmap(bitmap);



    }
    /**
     * Draws the fuel chart from _techograph. It first reads the vehicle's tank size and raw limits
     * from _carinfo and closes the database while it draws the grid. It then reopens the database
     * to plot litres per record, mark engine status and sum the distance. Finally it draws the
     * cursor, refreshes the detail panel and shows the VIN with the distance.
     */
    private void DrawFuel(String pStartTime) throws ParseException {

        String[] myVinGroup = gCurVinGroup.split("::::");
        final String CurVin = myVinGroup[0];
        final String CurGroup = myVinGroup[1];

        String MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyDbPath,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception ignored) {
        }
        // Values used when _carinfo has no row for this vehicle.
        double TankLiter = 200;
        double FillLiter = 0;
        double NGVQuantity = 0;
        double MaxFuel = 35;
        double MinFuel = 0.3;
        double MaxGFuel = 3;
        double MinGFuel = 2;
        int FuelType = 0;
        String sql2 = "Select * From _carinfo Where GGroup=? And GVin=?";
        Cursor mCursor2 = db.rawQuery(sql2, new String[]{CurGroup, CurVin});
        if(mCursor2!=null){
            if(mCursor2.moveToFirst()){
                int iFuelType = mCursor2.getColumnIndex("FuelType");
                int iNGV = mCursor2.getColumnIndex("NGV");
                int iFillLiter = mCursor2.getColumnIndex("FillLiter");
                int iTankLiter = mCursor2.getColumnIndex("TankLiter");
                int iMaxFuel = mCursor2.getColumnIndex("MaxFuel");
                int iMinFuel = mCursor2.getColumnIndex("MinFuel");
                int iMaxGFuel = mCursor2.getColumnIndex("MaxGFuel");
                int iMinGFuel = mCursor2.getColumnIndex("MinGFuel");
                FuelType = mCursor2.getInt(iFuelType);
                NGVQuantity = mCursor2.getDouble(iNGV);
                FillLiter = mCursor2.getDouble(iFillLiter);
                TankLiter = mCursor2.getDouble(iTankLiter);
                MaxFuel = mCursor2.getDouble(iMaxFuel);
                MinFuel = mCursor2.getDouble(iMinFuel);
                MaxGFuel = mCursor2.getDouble(iMaxGFuel);
                MinGFuel = mCursor2.getDouble(iMinGFuel);

            }
        }
        mCursor2.close();
        // TankLiter is a divisor in both the grid labels and the plot scale, so zero or negative
        // sizes fall back to 200.
        if(TankLiter<=0){TankLiter=200;}//Check bad tankLiter
        double MidFuel = MaxFuel-MinFuel;
        // Closed before drawing. The record query below opens the database again through the same
        // field.
        try {
            db.close();
        } catch (Exception ignored) {
        }

        ImageView imageView = findViewById(R.id.techo_imageview);
        float mPixelPerPoint = gPixelPerPoint;
        float mTechoHeight = gTechoHeight;
        float mTechoWidth = gTechoWidth;
        // 5400 by 750 pixels is gTechoWidth by gTechoHeight at 3 pixels per point.
        Bitmap bitmap = Bitmap.createBitmap(5400, 750, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // set a color   background
        canvas.drawColor(Color.rgb(253, 254, 174));

        // Main Paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // For first draw background
        float maxAxisY = mTechoHeight - 40;
        // Full-width lines at 40 (below the hour labels), 210 (bottom of the plot) and 230 (bottom
        // of the status strip).
        canvas.drawLine(0 * mPixelPerPoint, 40  * mPixelPerPoint, canvas.getWidth(), 40  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 210  * mPixelPerPoint, canvas.getWidth(), 210  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 230 * mPixelPerPoint, canvas.getWidth(), 230 * mPixelPerPoint, paint);
        //140-20 grid
        paint.setColor(Color.rgb(254, 214, 174));
        paint.setTextSize(40);
        float startDrawX = gSpaceX;
        float endDrawX = mTechoWidth - gSpaceX;
        // Eight grid lines from y = 190 up to y = 50, 20 points apart. The fourth, at y = 130, is
        // drawn in red.
        for(int myGrid=1;myGrid<9;myGrid++){
            float myY = 210 - myGrid*20;
            if(myGrid==4){
                paint.setColor(Color.rgb(255, 0, 0));
            }else{
                paint.setColor(Color.rgb(254, 214, 174));
            }
            canvas.drawLine(startDrawX * mPixelPerPoint, myY * mPixelPerPoint, endDrawX * mPixelPerPoint, myY * mPixelPerPoint, paint);
            // Labels are the grid index times an eighth of the tank, truncated. A 200-litre tank
            // gives 25, 50 up to 200, and a 150-litre tank gives 18, 37, 56 and so on.
            int myLiter = (int) (myGrid * (TankLiter / 8));
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(myLiter), (gSpaceX - 30)* mPixelPerPoint , (myY + 5)* mPixelPerPoint, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        // Vertical axis lines at x = 180 and x = 1620 points; touches are accepted only between
        // them.
        canvas.drawLine(gSpaceX * mPixelPerPoint, 0 * mPixelPerPoint, gSpaceX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        endDrawX = mTechoWidth - gSpaceX;
        canvas.drawLine(endDrawX * mPixelPerPoint, 0 * mPixelPerPoint, endDrawX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        paint.setTextSize(45);

        // Header
        paint.setColor(Color.BLACK);
        float LastBottom = (mTechoHeight - 40);
        canvas.drawText("น้ำมัน",(gSpaceX - 100)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
        paint.setColor(Color.rgb(229, 232, 232));
        // Hour lines at 180 + 60·i for i from 1 to 23. Label i marks i hours after pStartTime,
        // because x counts minutes from that start.
        for (int i = 1; i < 24; i++) {
            float myX = gSpaceX + i * 60;
            canvas.drawLine(myX * mPixelPerPoint, 40 * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
            paint.setColor(Color.BLACK);
            String myHour = "";
            if (i < 10) {
                // Adds a leading zero so the labels read 01:00 to 09:00.
                myHour = String.format("0%d:00", i);
            } else {
                myHour = String.format("%d:00", i);
            }
            canvas.drawText(myHour, (myX - 20)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
            paint.setColor(Color.rgb(229, 232, 232));
        }

        // Draw CarStatus At Bottom
        float StatusBottom = (mTechoHeight - 20);

        // text status
        paint.setColor(Color.BLACK);
        canvas.drawText("สถานะเครื่องยนต์",(gSpaceX - 150)* mPixelPerPoint , (StatusBottom - 5)* mPixelPerPoint, paint);


        //draw graph = starttime example = 2020-06-29 00:00:00
        MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyDbPath,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception ignored) {
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2  * mPixelPerPoint);
        // Running state for the loop. CurX and CurY hold the previous plotted point, and
        // myLastTime, LastStatus and the Last coordinates hold the previous row for the distance
        // step.
        double TotalDist = 0;
        int myPointer=0;
        float CurX = 0;
        double CurY = 0;
        double myFuel = 0;

        java.util.Date myLastTime = null;
        int LastStatus=1;
        double LastLat = 0.0;
        double LastLon = 0.0;

        // Rows are read in order of their GTime text.
        String sql = "Select GGPIP,GFuel,GSpd,GMaxSpd,GMinSpd,GTime,GStatus,GLat,GLon From _techograph Order By GTime";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            int iGGPIP = mCursor.getColumnIndex("GGPIP");
            int iGFuel = mCursor.getColumnIndex("GFuel");
            int iGSpd = mCursor.getColumnIndex("GSpd");
            int iGMaxSpd = mCursor.getColumnIndex("GMaxSpd");
            int iGMinSpd = mCursor.getColumnIndex("GMinSpd");
            int iGTime = mCursor.getColumnIndex("GTime");
            int iGStatus = mCursor.getColumnIndex("GStatus");
            int iGLat = mCursor.getColumnIndex("GLat");
            int iGLon = mCursor.getColumnIndex("GLon");
            if (mCursor.moveToFirst()) {
                do {
                    ++myPointer;
                    int myGGPIP = mCursor.getInt(iGGPIP);
                    int myGFuel = mCursor.getInt(iGFuel);
                    int myGSpd = mCursor.getInt(iGSpd);
                    int myGMaxSpd = mCursor.getInt(iGMaxSpd);
                    int myGMinSpd = mCursor.getInt(iGMinSpd);
                    int myGStatus = mCursor.getInt(iGStatus);
                    double myGLat = mCursor.getDouble(iGLat);
                    double myGLon = mCursor.getDouble(iGLon);
                    String myTime = mCursor.getString(iGTime);

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // A GTime that does not match this pattern throws ParseException out of the
                    // method. Callers only print the stack trace, so the image is not replaced.
                    java.util.Date StartDate = sdf2.parse(pStartTime);

                    java.util.Date SpdDate = sdf2.parse(myTime);
                    long diff = SpdDate.getTime() - StartDate.getTime();
                    // Whole minutes after the start, truncated, become the x position. With a
                    // start of 17:00, a record at 20:30:00 is 210 minutes later and lands at x =
                    // 390.
                    long diffMinutes = diff / (60 * 1000);
                    float myX = gSpaceX + diffMinutes;

                    // Draw CarStatus
                    if(myGStatus==1){
                        paint.setColor(Color.BLACK);
                        canvas.drawLine(myX * mPixelPerPoint, (StatusBottom - 8)* mPixelPerPoint, myX * mPixelPerPoint, (StatusBottom-12)* mPixelPerPoint, paint);
                    }else if(myGStatus==2){
                        paint.setColor(Color.YELLOW);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                    }else{
                        paint.setColor(Color.GREEN);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                    }

                    // For Calculate Distance
                    if(myPointer>1) {
                        if (myGStatus == 3 || myGStatus == 4 || LastStatus == 3 || LastStatus == 4) {
                            //Check If this travel.
                            double myDurationMinute = (SpdDate.getTime()-myLastTime.getTime())/60000.0;
                            // Example: two rows 2 minutes apart allow up to 8, so a step of 5.6 is
                            // added while a step of 10 is skipped.
                            double myMaxDist = myDurationMinute*4.0;
                            double myDist = GetDistance(myGLat,myGLon,LastLat,LastLon);
                            if(myDist<myMaxDist){
                                TotalDist = TotalDist + myDist;
                            }

                        }
                    }

                    // Read Fuel, keeps the last value when no valid reading
                    if ((myGGPIP & 0x020000) > 0) {
                        if(myGFuel>-2000 && myGFuel<58000) {
                            myFuel = 1.0d / (myGFuel + 2000) * 7000;
                            if (myFuel < MinFuel) {
                                myFuel = MinFuel;
                            } else if (myFuel > MaxFuel) {
                                myFuel = MaxFuel;
                            } else {
                                myFuel = myFuel - MinFuel;
                            }
                        }
                    }

                    // Litres for this row: with the defaults, a converted 0.7 gives 200 − 0.7 /
                    // 34.7 × 200 ≈ 196.
                    double myY = TankLiter - ((myFuel / MidFuel) * TankLiter);
                    // engine just started: hold the previous level
                    if(LastStatus==1&&myGStatus!=1){
                        myY = CurY;
                    }
                    // Rows with the engine off are plotted at zero litres.
                    if(myGStatus==1){
                        myY = 0;
                    }

                    //draw fuel graph 160 point
                    if(myPointer>1) {
                        paint.setColor(Color.BLUE);
                        double MaxGraphY = 160;
                        canvas.drawLine(CurX * mPixelPerPoint, (maxAxisY - (float) (CurY*MaxGraphY/TankLiter)) * mPixelPerPoint, myX * mPixelPerPoint, (maxAxisY - (float) (MaxGraphY*myY/TankLiter)) * mPixelPerPoint, paint);
                    }

                    //Update Current
                    CurX = myX;
                    CurY = myY;
                    myLastTime = SpdDate;
                    LastStatus = myGStatus;
                    LastLat = myGLat;
                    LastLon = myGLon;



                } while (mCursor.moveToNext());
            }
        }
        mCursor.close();
        try {
            db.close();
        } catch (Exception ignored) {
        }

        // Current Line Draw
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        float StartCurLineX = (gSpaceX + gCurXMinute) * mPixelPerPoint;
        float StartCurLineY = 0 * mPixelPerPoint;
        canvas.drawLine(StartCurLineX, StartCurLineY, StartCurLineX, mTechoHeight * mPixelPerPoint, paint);
        // Runs after the database is closed, because ShowDetail opens its own connection through
        // the shared db field.
        ShowDetail(); // Show ข้อมูลด้านล่าง
        // The distance is truncated to a whole number before it is shown next to the VIN.
        String myCurVinInfo = CurVin +" ระยะทาง( " +String.valueOf((int) TotalDist) +" ก.ม.)";
        TextView technoVin = findViewById(R.id.textViewVinTecho);
        technoVin.setText(myCurVinInfo);
        // The new bitmap is set only once everything has been drawn.
        imageView.setImageBitmap(bitmap);
    }
    /**
     * Draws the temperature chart. It uses the same grid, hour lines, status strip, distance sum
     * and cursor as DrawFuel, but it reads no _carinfo row and plots the GFuel value as tenths of
     * a degree.
     */
    private void DrawTemp(String pStartTime) throws ParseException {

        ImageView imageView = findViewById(R.id.techo_imageview);
        float mPixelPerPoint = gPixelPerPoint;
        float mTechoHeight = gTechoHeight;
        float mTechoWidth = gTechoWidth;
        Bitmap bitmap = Bitmap.createBitmap(5400, 750, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // set a color   background
        canvas.drawColor(Color.rgb(253, 254, 174));

        // Main Paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // For first draw background
        canvas.drawLine(0 * mPixelPerPoint, 40  * mPixelPerPoint, canvas.getWidth(), 40  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 210  * mPixelPerPoint, canvas.getWidth(), 210  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 230 * mPixelPerPoint, canvas.getWidth(), 230 * mPixelPerPoint, paint);
        //140-20 grid
        paint.setColor(Color.rgb(254, 214, 174));
        paint.setTextSize(40);
        float startDrawX = gSpaceX;
        float endDrawX = mTechoWidth - gSpaceX;

        for(int myGrid=1;myGrid<9;myGrid++){
            float myY = 210 - myGrid*20;
            if(myGrid==4){
                paint.setColor(Color.rgb(255, 0, 0));
            }else{
                paint.setColor(Color.rgb(254, 214, 174));
            }
            canvas.drawLine(startDrawX * mPixelPerPoint, myY * mPixelPerPoint, endDrawX * mPixelPerPoint, myY * mPixelPerPoint, paint);
            // Labels run from −30 to 40 in steps of 10; the red fourth line at y = 130 is labelled
            // 0.
            int myDegree = myGrid*10-40;
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(myDegree), (gSpaceX - 30)* mPixelPerPoint , (myY + 5)* mPixelPerPoint, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        canvas.drawLine(gSpaceX * mPixelPerPoint, 0 * mPixelPerPoint, gSpaceX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        endDrawX = mTechoWidth - gSpaceX;
        canvas.drawLine(endDrawX * mPixelPerPoint, 0 * mPixelPerPoint, endDrawX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        paint.setTextSize(45);

        // Header
        paint.setColor(Color.BLACK);
        float LastBottom = (mTechoHeight - 40);
        canvas.drawText("อุณหภูมิ",(gSpaceX - 100)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
        paint.setColor(Color.rgb(229, 232, 232));
        for (int i = 1; i < 24; i++) {
            float myX = gSpaceX + i * 60;
            canvas.drawLine(myX * mPixelPerPoint, 40 * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
            paint.setColor(Color.BLACK);
            String myHour = "";
            if (i < 10) {
                myHour = String.format("0%d:00", i);
            } else {
                myHour = String.format("%d:00", i);
            }
            canvas.drawText(myHour, (myX - 20)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
            paint.setColor(Color.rgb(229, 232, 232));
        }

        // Draw CarStatus At Bottom
        float StatusBottom = (mTechoHeight - 20);

        // text status
        paint.setColor(Color.BLACK);
        canvas.drawText("สถานะเครื่องยนต์",(gSpaceX - 150)* mPixelPerPoint , (StatusBottom - 5)* mPixelPerPoint, paint);


        //draw graph = starttime example = 2020-06-29 00:00:00
        String MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyDbPath,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception ignored) {
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2  * mPixelPerPoint);
        double TotalDist = 0;
        int myPointer=0;
        float CurX = 0;
        // Both start at 20, so a first reading without the temperature bit, or outside the range,
        // is plotted as 20.
        double CurY = 20;
        double myTemp = 20;

        java.util.Date myLastTime = null;
        int LastStatus=1;
        double LastLat = 0.0;
        double LastLon = 0.0;

        String sql = "Select GGPIP,GFuel,GSpd,GMaxSpd,GMinSpd,GTime,GStatus,GLat,GLon From _techograph Order By GTime";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            int iGGPIP = mCursor.getColumnIndex("GGPIP");
            int iGFuel = mCursor.getColumnIndex("GFuel");
            int iGSpd = mCursor.getColumnIndex("GSpd");
            int iGMaxSpd = mCursor.getColumnIndex("GMaxSpd");
            int iGMinSpd = mCursor.getColumnIndex("GMinSpd");
            int iGTime = mCursor.getColumnIndex("GTime");
            int iGStatus = mCursor.getColumnIndex("GStatus");
            int iGLat = mCursor.getColumnIndex("GLat");
            int iGLon = mCursor.getColumnIndex("GLon");
            if (mCursor.moveToFirst()) {
                do {
                    ++myPointer;
                    int myGGPIP = mCursor.getInt(iGGPIP);
                    int myGFuel = mCursor.getInt(iGFuel);
                    int myGSpd = mCursor.getInt(iGSpd);
                    int myGMaxSpd = mCursor.getInt(iGMaxSpd);
                    int myGMinSpd = mCursor.getInt(iGMinSpd);
                    int myGStatus = mCursor.getInt(iGStatus);
                    double myGLat = mCursor.getDouble(iGLat);
                    double myGLon = mCursor.getDouble(iGLon);
                    String myTime = mCursor.getString(iGTime);

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date StartDate = sdf2.parse(pStartTime);

                    java.util.Date SpdDate = sdf2.parse(myTime);
                    long diff = SpdDate.getTime() - StartDate.getTime();
                    long diffMinutes = diff / (60 * 1000);
                    float myX = gSpaceX + diffMinutes;

                    // Draw CarStatus
                    if(myGStatus==1){
                        paint.setColor(Color.BLACK);
                        canvas.drawLine(myX * mPixelPerPoint, (StatusBottom - 8)* mPixelPerPoint, myX * mPixelPerPoint, (StatusBottom-12)* mPixelPerPoint, paint);
                    }else if(myGStatus==2){
                        paint.setColor(Color.YELLOW);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                    }else{
                        paint.setColor(Color.GREEN);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                    }

                    // For Calculate Distance
                    if(myPointer>1) {
                        if (myGStatus == 3 || myGStatus == 4 || LastStatus == 3 || LastStatus == 4) {
                            //Check If this travel.
                            double myDurationMinute = (SpdDate.getTime()-myLastTime.getTime())/60000.0;
                            double myMaxDist = myDurationMinute*4.0;
                            double myDist = GetDistance(myGLat,myGLon,LastLat,LastLon);
                            if(myDist<myMaxDist){
                                TotalDist = TotalDist + myDist;
                            }

                        }
                    }

                    // Read Temp, out of range keeps the last value
                    if ((myGGPIP & 0x008000) > 0) {
                        myTemp = (myGFuel/10.0);
                    }
                    // Readings above 60 or below −40 are replaced by the previous plotted value.
                    // For example, raw 655 gives 65.5, and the point is drawn at the previous
                    // level.
                    if(myTemp>60||myTemp<-40){
                        myTemp=CurY;
                    }

                    //draw temp graph
                    if(myPointer>1) {
                        paint.setColor(Color.GREEN);
                        // The plot uses y = 130 − 2 × temperature. 0 lands on the red line at 130,
                        // 25 at 80, 40 at the top grid line at 50, and −40 at the baseline at 210.
                        canvas.drawLine(CurX * mPixelPerPoint, ((mTechoHeight-120 )- (float) (CurY*2)) * mPixelPerPoint, myX * mPixelPerPoint, ((mTechoHeight-120 )- (float) (myTemp*2)) * mPixelPerPoint, paint);
                    }

                    //Update Current
                    CurX = myX;
                    CurY = myTemp;
                    myLastTime = SpdDate;
                    LastStatus = myGStatus;
                    LastLat = myGLat;
                    LastLon = myGLon;



                } while (mCursor.moveToNext());
            }
        }
        mCursor.close();
        try {
            db.close();
        } catch (Exception ignored) {
        }

        // Current Line Draw
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        float StartCurLineX = (gSpaceX + gCurXMinute) * mPixelPerPoint;
        float StartCurLineY = 0 * mPixelPerPoint;
        canvas.drawLine(StartCurLineX, StartCurLineY, StartCurLineX, mTechoHeight * mPixelPerPoint, paint);
        ShowDetail(); // Show ข้อมูลด้านล่าง
        String[] myVinGroup = gCurVinGroup.split("::::");
        final String CurVin = myVinGroup[0];
        String myCurVinInfo = CurVin +" ระยะทาง( " +String.valueOf((int) TotalDist) +" ก.ม.)";
        TextView technoVin = findViewById(R.id.textViewVinTecho);
        technoVin.setText(myCurVinInfo);
        imageView.setImageBitmap(bitmap);
    }
    /**
     * Draws the speed chart. It uses the same grid, hour lines, status strip, distance sum and
     * cursor as the other two charts. Each moving record gets a vertical bar as tall as its
     * GMaxSpd, and no line joins the records.
     */
    private void DrawTecho(String pStartTime) throws ParseException {
        ImageView imageView = findViewById(R.id.techo_imageview);
        float mPixelPerPoint = gPixelPerPoint;
        float mTechoHeight = gTechoHeight;
        float mTechoWidth = gTechoWidth;
        Bitmap bitmap = Bitmap.createBitmap(5400, 750, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // set a color   background
        canvas.drawColor(Color.rgb(253, 254, 174));

        // Main Paint
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // For first draw background
        canvas.drawLine(0 * mPixelPerPoint, 40  * mPixelPerPoint, canvas.getWidth(), 40  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 210  * mPixelPerPoint, canvas.getWidth(), 210  * mPixelPerPoint, paint);
        canvas.drawLine(0 * mPixelPerPoint, 230 * mPixelPerPoint, canvas.getWidth(), 230 * mPixelPerPoint, paint);
        //140-20 grid
        paint.setColor(Color.rgb(254, 214, 174));
        paint.setTextSize(40);
        float startDrawX = gSpaceX;
        float endDrawX = mTechoWidth - gSpaceX;
        for(int myGrid=1;myGrid<9;myGrid++){
            float myY = 210 - myGrid*20;
            if(myGrid==4){
                paint.setColor(Color.rgb(255, 0, 0));
            }else{
                paint.setColor(Color.rgb(254, 214, 174));
            }
            canvas.drawLine(startDrawX * mPixelPerPoint, myY * mPixelPerPoint, endDrawX * mPixelPerPoint, myY * mPixelPerPoint, paint);
            paint.setColor(Color.BLACK);
            // Labels run from 20 to 160 in steps of 20. The red fourth line at y = 130 is labelled
            // 80.
            int mySpeed = myGrid*20;
            canvas.drawText(String.valueOf(mySpeed), (gSpaceX - 30)* mPixelPerPoint , (myY + 5)* mPixelPerPoint, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        canvas.drawLine(gSpaceX * mPixelPerPoint, 0 * mPixelPerPoint, gSpaceX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        endDrawX = mTechoWidth - gSpaceX;
        canvas.drawLine(endDrawX * mPixelPerPoint, 0 * mPixelPerPoint, endDrawX * mPixelPerPoint, (mTechoHeight) * mPixelPerPoint, paint);
        paint.setTextSize(45);

        // Header
        paint.setColor(Color.BLACK);
        float LastBottom = (mTechoHeight - 40);
        canvas.drawText("ความเร็ว",(gSpaceX - 100)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
        paint.setColor(Color.rgb(229, 232, 232));
        for (int i = 1; i < 24; i++) {
            float myX = gSpaceX + i * 60;
            canvas.drawLine(myX * mPixelPerPoint, 40 * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
            paint.setColor(Color.BLACK);
            String myHour = "";
            if (i < 10) {
                myHour = String.format("0%d:00", i);
            } else {
                myHour = String.format("%d:00", i);
            }
            canvas.drawText(myHour, (myX - 20)* mPixelPerPoint , (35)* mPixelPerPoint, paint);
            paint.setColor(Color.rgb(229, 232, 232));
        }

        // Draw CarStatus At Bottom
        float StatusBottom = (mTechoHeight - 20);

        // text status
        paint.setColor(Color.BLACK);
        canvas.drawText("สถานะเครื่องยนต์",(gSpaceX - 150)* mPixelPerPoint , (StatusBottom - 5)* mPixelPerPoint, paint);


        //draw graph
        String MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyDbPath,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception ignored) {
        }

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2  * mPixelPerPoint);
        double TotalDist = 0;
        int myPointer=0;

        java.util.Date myLastTime = null;
        int LastStatus=1;
        double LastLat = 0.0;
        double LastLon = 0.0;

        String sql = "Select GGPIP,GFuel,GSpd,GMaxSpd,GMinSpd,GTime,GStatus,GLat,GLon From _techograph Order By GTime";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            int iGGPIP = mCursor.getColumnIndex("GGPIP");
            int iGFuel = mCursor.getColumnIndex("GFuel");
            int iGSpd = mCursor.getColumnIndex("GSpd");
            int iGMaxSpd = mCursor.getColumnIndex("GMaxSpd");
            int iGMinSpd = mCursor.getColumnIndex("GMinSpd");
            int iGTime = mCursor.getColumnIndex("GTime");
            int iGStatus = mCursor.getColumnIndex("GStatus");
            int iGLat = mCursor.getColumnIndex("GLat");
            int iGLon = mCursor.getColumnIndex("GLon");
            if (mCursor.moveToFirst()) {
                do {
                    ++myPointer;
                    int myGGPIP = mCursor.getInt(iGGPIP);
                    int myGFuel = mCursor.getInt(iGFuel);
                    int myGSpd = mCursor.getInt(iGSpd);
                    int myGMaxSpd = mCursor.getInt(iGMaxSpd);
                    int myGMinSpd = mCursor.getInt(iGMinSpd);
                    int myGStatus = mCursor.getInt(iGStatus);
                    double myGLat = mCursor.getDouble(iGLat);
                    double myGLon = mCursor.getDouble(iGLon);
                    String myTime = mCursor.getString(iGTime);

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date StartDate = sdf2.parse(pStartTime);

                    java.util.Date SpdDate = sdf2.parse(myTime);
                    long diff = SpdDate.getTime() - StartDate.getTime();
                    long diffMinutes = diff / (60 * 1000);
                    float myX = gSpaceX + diffMinutes;

                    // Draw CarStatus and speed bar
                    if(myGStatus==1){
                        paint.setColor(Color.BLACK);
                        canvas.drawLine(myX * mPixelPerPoint, (StatusBottom - 8)* mPixelPerPoint, myX * mPixelPerPoint, (StatusBottom-12)* mPixelPerPoint, paint);
                    }else if(myGStatus==2){
                        paint.setColor(Color.YELLOW);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                    }else{
                        paint.setColor(Color.GREEN);
                        canvas.drawLine(myX * mPixelPerPoint, StatusBottom * mPixelPerPoint, myX * mPixelPerPoint, LastBottom * mPixelPerPoint, paint);
                        // Rows with a status other than 1 or 2 also get a black bar rising from y
                        // = 210 by GMaxSpd points. A maximum of 80 reaches the red line at 130,
                        // and 160 reaches the top grid line.
                        paint.setColor(Color.BLACK);
                        canvas.drawLine(myX * mPixelPerPoint, LastBottom * mPixelPerPoint, myX * mPixelPerPoint, (LastBottom - myGMaxSpd) * mPixelPerPoint, paint);
                    }

                    // For Calculate Distance
                    if(myPointer>1) {
                        if (myGStatus == 3 || myGStatus == 4 || LastStatus == 3 || LastStatus == 4) {
                            //Check If this travel.
                            double myDurationMinute = (SpdDate.getTime()-myLastTime.getTime())/60000.0;
                            double myMaxDist = myDurationMinute*4.0;
                            double myDist = GetDistance(myGLat,myGLon,LastLat,LastLon);
                            if(myDist<myMaxDist){
                                TotalDist = TotalDist + myDist;
                            }

                        }
                    }



                    //Update Current
                    myLastTime = SpdDate;
                    LastStatus = myGStatus;
                    LastLat = myGLat;
                    LastLon = myGLon;



                } while (mCursor.moveToNext());
            }
        }
        mCursor.close();
        try {
            db.close();
        } catch (Exception ignored) {
        }

        // Current Line Draw
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        float StartCurLineX = (gSpaceX + gCurXMinute) * mPixelPerPoint;
        float StartCurLineY = 0 * mPixelPerPoint;
        canvas.drawLine(StartCurLineX, StartCurLineY, StartCurLineX, mTechoHeight * mPixelPerPoint, paint);
        ShowDetail(); // Show ข้อมูลด้านล่าง
        String[] myVinGroup = gCurVinGroup.split("::::");
        final String CurVin = myVinGroup[0];
        String myCurVinInfo = CurVin +" ระยะทาง( " +String.valueOf((int) TotalDist) +" ก.ม.)";
        TextView technoVin = findViewById(R.id.textViewVinTecho);
        technoVin.setText(myCurVinInfo);

        imageView.setImageBitmap(bitmap);
    }
    /**
     * Fills the detail panel for the first record after the cursor time and records its position,
     * status and heading for the map button. The street text comes from a second server request,
     * so the panel shows only the placeholder until that reply arrives. Every draw method calls
     * this after closing the database.
     */
    private void ShowDetail(){
        // Cleared first so the map button stays blocked when no record follows the cursor time.
        gCurVinLat = 0.0;
        gCurVinLon = 0.0;
        TextView technoDetail = findViewById(R.id.textViewTechoDetail);
        technoDetail.setText("รายละเอียด");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null; // You will need try/catch around this
        try {
            date = sdf.parse(gCurStartTimeString);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Adds the cursor minutes to the period start; 17:00:00 plus 180 minutes selects
            // 20:00:00.
            c.add(Calendar.MINUTE,(int) gCurXMinute);
            final String mySelectTimeString = sdf.format(c.getTime());

            String MyDbPath = "data/data/" + getPackageName() + "/" + DB_NAME;
            try {
                db = SQLiteDatabase.openDatabase(MyDbPath,
                        null, SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (Exception ignored) {
            }

            // Takes the first row whose GTime text sorts strictly after the selected time. When
            // there is none, the coordinates stay 0 and the panel keeps its placeholder.
            String sqlText = "Select * From _techograph Where GTime>'" + mySelectTimeString + "' Order By GTime LIMIT 1;";
            Cursor mCursor = db.rawQuery(sqlText, null);
            if(mCursor!=null){
                if(mCursor.moveToFirst()){
                    int iGGis = mCursor.getColumnIndex("GGis");
                    int iGLat = mCursor.getColumnIndex("GLat");
                    int iGLon = mCursor.getColumnIndex("GLon");
                    int iGHead = mCursor.getColumnIndex("GHead");
                    int iGGPIP = mCursor.getColumnIndex("GGPIP");
                    int iGFuel = mCursor.getColumnIndex("GFuel");
                    int iGSpd = mCursor.getColumnIndex("GSpd");
                    int iGTime = mCursor.getColumnIndex("GTime");
                    int iGNearLM = mCursor.getColumnIndex("GNearLM");
                    int iGVin = mCursor.getColumnIndex("GVin");
                    int iGGroup = mCursor.getColumnIndex("GGroup");
                    int iGTel = mCursor.getColumnIndex("GTel");
                    int iGStatus = mCursor.getColumnIndex("GStatus");
                    int iGStatusText = mCursor.getColumnIndex("GStatusText");
                    int iFuelText = mCursor.getColumnIndex("FuelText");
                    int iGDID = mCursor.getColumnIndex("GDID");
                    String GDID = mCursor.getString(iGDID);
                    String GTel = mCursor.getString(iGTel);
                    int GStatus = mCursor.getInt(iGStatus);
                    String GStatusText = mCursor.getString(iGStatusText);
                    String FuelText = mCursor.getString(iFuelText);
                    String myGGis = mCursor.getString(iGGis);
                    double myGLat = mCursor.getDouble(iGLat);
                    double myGLon = mCursor.getDouble(iGLon);
                    int myGHead = mCursor.getInt(iGHead);
                    int myGGPIP = mCursor.getInt(iGGPIP);
                    int myGFuel = mCursor.getInt(iGFuel);
                    int myGSpd = mCursor.getInt(iGSpd);
                    String myGTime = mCursor.getString(iGTime);
                    String myGNearLM = mCursor.getString(iGNearLM);
                    String myGGroup = mCursor.getString(iGGroup);
                    String myGVin = mCursor.getString(iGVin);
                    gCurVinLat = myGLat;
                    gCurVinLon = myGLon;
                    gCurVinStatus = GStatus;
                    gCurVinHead = myGHead;

                    date = null;
                    String myDateString = "";
                    String myTimeString = "";
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        date = timeFormat.parse(myGTime);
                        // Adds 7 hours back for display. A stored "2020-06-28 20:05:00" shows as
                        // date 29-06-2020 and time 03:05.
                        java.util.Date dateTime1 = new java.util.Date(date.getTime() + (1000 * 60 * 60 * 7));
                        DateFormat df = new SimpleDateFormat ("dd-MM-yyyy");
                        myDateString = df.format(dateTime1);
                        DateFormat dt = new SimpleDateFormat ("HH:mm");
                        myTimeString = dt.format(dateTime1);
                    } catch (ParseException E) {
                        E.printStackTrace();
                    }

                    //get street
                    String url2 = gMyHost+"/Android/GetGis.php";
                    poster = new MyHttpPost(url2);
                    ArrayList<NameValuePair> gNVP = new ArrayList<NameValuePair>();
                    gNVP.add(new BasicNameValuePair("User", gCurUser));
                    gNVP.add(new BasicNameValuePair("Pwd", gCurPwd));
                    gNVP.add(new BasicNameValuePair("Lat", String.valueOf(myGLat)));
                    gNVP.add(new BasicNameValuePair("Lon", String.valueOf(myGLon)));
                    // Final copies let the callback read the record's values after this method has
                    // closed the cursor and the database.
                    final String finalGStatusText = GStatusText;
                    final String finalFuelText = FuelText;
                    final String finalMyGNearLM = myGNearLM;
                    final String finalMyDateString = myDateString;
                    final String finalMyTimeString = myTimeString;
                    final String finalGDID = GDID;
                    final String finalGTel = GTel;
                    final int finalGSpd = myGSpd;
                    final TextView finaltechoDetail = technoDetail;
                    poster.DoPost(gNVP, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Any reply other than what == 1 leaves the placeholder text and the
                            // previous gCurVinDetailString unchanged.
                            if (msg.what != 1) {
                                return;
                            }
                            String MyString = (String) msg.obj;
                            String MyMsg=finalGStatusText+"\n";
                            MyMsg+="อยู่ที่ : " +MyString+"\n"+finalMyGNearLM;
                            MyMsg+="\n"+"วันที่ : " +finalMyDateString+"\n"+"เวลา : " +finalMyTimeString+"\n";
                            MyMsg+="ความเร็ว : " +String.valueOf(finalGSpd)+ " ก.ม./ช.ม." + "\n";
                            MyMsg+="สถานที่ : " +finalGTel+ "\n";
                            MyMsg+="ID Card : " +finalGDID+ "\n";
                            MyMsg+=finalFuelText;
                            // Stored without the header and VIN lines, because this text is what
                            // the map screen receives as gCurMsg.
                            gCurVinDetailString = MyMsg;
                            String[] myVinGroup = gCurVinGroup.split("::::");
                            final String CurVin = myVinGroup[0];
                            // The screen text adds a header line and the VIN line above the same
                            // detail.
                            MyMsg = "รายละเอียด\nทะเบียน : "+CurVin+"\n"+MyMsg;
                            finaltechoDetail.setText(MyMsg);
                        }
                    });

                }
            }
            // The cursor and the database are closed whether or not a row was found; the street
            // request continues on its own.
            mCursor.close();
            try {
                db.close();
            } catch (Exception ignored) {
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }



    }

    /**
     * Maps status codes 1 to 4 from GetVinStatusWhileDbOpen to their display texts; any other code
     * gives "Unknow". SaveTechoToDb stores the result in GStatusText, and ShowDetail prints it as
     * the first line of the detail.
     */
    private String GetVinStatusText(int pStatus) {
        String CarStatus="Unknow";
        switch (pStatus) {
            case 1:
                CarStatus = "จอดดับเครื่อง";
                break;
            case 2:
                CarStatus = "จอดติดเครื่อง";
                break;
            case 3:
                CarStatus = "กำลังวิ่ง";
                break;
            case 4:
                CarStatus = "ขับเร็วเกินกำหนด!!!";
                break;
            default:
                CarStatus = "Unknow";
        }
        return CarStatus;
    }
}
