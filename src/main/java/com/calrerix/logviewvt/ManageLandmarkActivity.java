/*
 * Lists the landmark names stored in the local _landmark table, sorted by name, in a ListView
 * backed by MyCustomAdepter. It narrows the list as the user types in the search field. The host,
 * user, password and landmark group arrive as intent extras and are handed straight to the
 * adapter. The database is opened only for the one read and closed before the list is shown.
 */
package com.calrerix.logviewvt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class ManageLandmarkActivity extends AppCompatActivity {
    
    SQLiteDatabase db;
    private final String DB_NAME = "atsinfo";
    /**
     * Each of these four is null if the starting intent did not supply that extra.
     */
    public String gMyHost;
    public String gCurUser;
    public String gCurPwd;
    public String gCurLMGroup;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_landmark);
        
        Intent intent = getIntent();
        gMyHost = intent.getStringExtra("gMyHost");
        gCurUser = intent.getStringExtra("gCurUser");
        gCurPwd = intent.getStringExtra("gCurPwd");
        gCurLMGroup = intent.getStringExtra("gCurLMGroup");
        
        TextView txtView_LMGroup_Manage = findViewById(R.id.textViewLMGroupManage);
        txtView_LMGroup_Manage.setText(gCurLMGroup);
        
        final ArrayList<String> LMName_list = new ArrayList<String>();

        // Same database file that MainActivity creates and fills.
        String MyPath = "data/data/" + getPackageName() + "/" + DB_NAME;

        try {
            db = SQLiteDatabase.openDatabase(MyPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

            // Sorting in SQL gives the adapter names in alphabetical order; duplicate names are
            // kept.
            String sql = "Select LName From _landmark Order By LName";
            Cursor c = db.rawQuery(sql, null);
            if (c != null){
                // On an empty table moveToFirst is false, so the list stays empty and the adapter
                // is still built.
                if (c.moveToFirst()){
                    // The column index is looked up once, outside the loop.
                    int LmName_col = c.getColumnIndex("LName");
                    do{
                        String LNameTxt = c.getString(LmName_col);
                        LMName_list.add(LNameTxt);
                    }while (c.moveToNext());
                }
            }
            c.close();
        }
        catch(SQLiteException e){

        }
        finally{
            try{
                // Runs even when the query fails; if opening failed, db is null and the catch
                // absorbs the exception.
                db.close();
            }
            catch(Exception e){}
        }
                
        // The adapter receives the same list object that was filled above, plus the four extras.
        final MyCustomAdepter adapter = new MyCustomAdepter(LMName_list, this, gCurUser, gCurPwd, gCurLMGroup, gMyHost);
        final ListView lv = findViewById(R.id.LandmarkListView);
        lv.setAdapter(adapter);
        
        final EditText searchET = findViewById(R.id.editTextLmFillter);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When user changed the Text
                String text = searchET.getText().toString().toLowerCase(Locale.getDefault());
                // Lowercased with the device locale before filtering, so typing "Depot" passes
                // "depot". The list is re-filtered after every edit.
                adapter.filter(text);
            }
        });

        
    }

}
