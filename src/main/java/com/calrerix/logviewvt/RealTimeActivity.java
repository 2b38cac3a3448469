/*
 * Builds the vehicle list from the local atsinfo database. The _myuser row with ID 9 supplies the
 * host, user, password and landmark group. Each _realtime row, ordered by GVin, adds one display
 * line and one key at the same index. A row click starts TechoActivity with that key, and the
 * landmark button starts ManageLandmarkActivity. Both intents get the four saved values through
 * PutUserExtras.
 */
package com.calrerix.logviewvt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class RealTimeActivity extends AppCompatActivity {

    SQLiteDatabase db;
    private final String DB_NAME = "atsinfo";
    /**
     * These stay null when the _myuser row is missing or the query fails, and are then passed on
     * as null extras.
     */
    public String gMyHost;
    public String gCurUser;
    public String gCurPwd;
    public String gCurLMGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time);

        final ArrayList<String> VinGroup_list = new ArrayList<String>();
        final ArrayList<String> VinText_list = new ArrayList<String>();

        String MyPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

            Cursor cur = db.rawQuery("Select * From _myuser Where ID=9", null);
            if (cur.moveToFirst()) {
                gMyHost = cur.getString(cur.getColumnIndex("_url"));
                gCurUser = cur.getString(cur.getColumnIndex("_username"));
                gCurPwd = cur.getString(cur.getColumnIndex("_pwd"));
                gCurLMGroup = cur.getString(cur.getColumnIndex("_lmgroup1"));
            }
            cur.close();

            Cursor c = db.rawQuery("Select GGroup,GVin,GStatusText,FuelText,GNearLM From _realtime Order By GVin", null);
            if (c.moveToFirst()) {
                do {
                    // Column indexes follow the select list: 0 GGroup, 1 GVin, 2 GStatusText, 3
                    // FuelText, 4 GNearLM. The key joins GVin and GGroup, e.g. 80-5678::::DEMO.
                    // The text puts the nearest landmark before the fuel line.
                    VinGroup_list.add(c.getString(1) + "::::" + c.getString(0));
                    VinText_list.add(c.getString(1) + "\n" + c.getString(2) + "\n" + c.getString(4) + "\n" + c.getString(3));
                } while (c.moveToNext());
            }
            c.close();
        }
        catch(SQLiteException e){

        }
        finally{
            // If openDatabase itself threw, db is null here and the close failure is swallowed. An
            // SQLiteException above leaves the lists holding whatever rows were added before it.
            try{
                db.close();
            }
            catch(Exception e){}
        }

        ListView lv = findViewById(R.id.listViewRealTime);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, VinText_list));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RealTimeActivity.this, TechoActivity.class);
                // position also indexes VinGroup_list, because the same loop adds one entry to
                // each list per row.
                intent.putExtra("gCurVinGroup", VinGroup_list.get(position));
                startActivity(PutUserExtras(intent));
            }
        });

        findViewById(R.id.buttonLandmarkList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PutUserExtras(new Intent(RealTimeActivity.this, ManageLandmarkActivity.class)));
            }
        });
    }

    /**
     * Adds the extras to the given intent and returns that same intent.
     */
    private Intent PutUserExtras(Intent intent) {
        intent.putExtra("gMyHost", gMyHost);
        intent.putExtra("gCurUser", gCurUser);
        intent.putExtra("gCurPwd", gCurPwd);
        intent.putExtra("gCurLMGroup", gCurLMGroup);
        return intent;
    }
}
