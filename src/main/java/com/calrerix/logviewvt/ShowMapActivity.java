/*
 * Reads the point's values from the intent extras, paints a square bitmap and shows it in the
 * ImageView. The point sits at the centre, 450 pixels in, and the scale is 450 / gCurRad pixels a
 * km, so the default 0.2 km gives 2250. Drawing order matters: landmarks first, then the heading
 * line, then the vehicle disc and its outline, so the vehicle ends up on top.
 */
package com.calrerix.logviewvt;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// The picked point of the tachograph on a plain drawn map: gCurRad km from the point to the edge,
// the vehicle in its status colour with its heading, and the landmarks around it.
public class ShowMapActivity extends AppCompatActivity {

    SQLiteDatabase db;
    private final String DB_NAME = "atsinfo";
    /**
     * Side of the bitmap in pixels; half of it is the map centre.
     */
    float gMapSize = 900;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_map);

        Intent intent = getIntent();
        String CurVin = intent.getStringExtra("gCurVin");
        String CurMsg = intent.getStringExtra("gCurMsg");
        // Missing extras fall back to status 1 (black), position 0,0, radius 0.2 km and heading 0,
        // which points straight up.
        int CurStatus = intent.getIntExtra("gCurStatus", 1);
        double CurLat = intent.getDoubleExtra("gCurVinLat", 0.0);
        double CurLon = intent.getDoubleExtra("gCurVinLon", 0.0);
        double CurRad = intent.getDoubleExtra("gCurRad", 0.2);
        int CurHead = intent.getIntExtra("gCurHead", 0);

        ((TextView) findViewById(R.id.textViewMapVin)).setText(CurVin);
        ((TextView) findViewById(R.id.textViewMapDetail)).setText(CurMsg);

        Bitmap bitmap = Bitmap.createBitmap((int) gMapSize, (int) gMapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(253, 254, 174));
        float center = gMapSize / 2;
        float pixelPerKm = (float) (center / CurRad);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setTextSize(28);

        // Landmarks within CurRad km, with their radius and name
        String MyPath = "data/data/" + getPackageName() + "/" + DB_NAME;
        try {
            db = SQLiteDatabase.openDatabase(MyPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            Cursor c = db.rawQuery("Select LLat,LLon,LRad,LName From _landmark", null);
            if (c.moveToFirst()) {
                do {
                    double lat = c.getDouble(0);
                    double lon = c.getDouble(1);
                    // Degree differences become km with the same 111.11 factor on both axes. A
                    // landmark 0.001 degrees north is about 0.11 km away, and a landmark is drawn
                    // only when its distance is not more than CurRad.
                    if (Math.hypot(lat - CurLat, lon - CurLon) * 111.11 > CurRad) continue;
                    float x = center + (float) ((lon - CurLon) * 111.11) * pixelPerKm;
                    // Screen y grows downward, so a landmark north of the point gets a smaller y.
                    // One 0.1 km east at 2250 pixels a km lands at x = 450 + 225 = 675.
                    float y = center - (float) ((lat - CurLat) * 111.11) * pixelPerKm;
                    // Style and colour are set again on each pass because the previous landmark's
                    // name left them at FILL and black.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.BLUE);
                    canvas.drawCircle(x, y, (float) c.getDouble(2) * pixelPerKm, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, 6, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(c.getString(3), x + 10, y - 10, paint);
                } while (c.moveToNext());
            }
            c.close();
        }
        catch (SQLiteException e) {
        }
        finally {
            try {
                db.close();
            }
            catch (Exception e) {}
        }

        // Heading, clockwise from north
        paint.setColor(Color.RED);
        double head = Math.toRadians(CurHead);
        // The line is 60 pixels long. x uses sin and y subtracts cos, so 330 degrees ends at about
        // (420, 398), up and to the left.
        canvas.drawLine(center, center, center + (float) (Math.sin(head) * 60), center - (float) (Math.cos(head) * 60), paint);

        // The vehicle, in the colours of the tachograph's status strip
        paint.setStyle(Paint.Style.FILL);
        if (CurStatus == 1) {
            paint.setColor(Color.BLACK);
        } else if (CurStatus == 2) {
            paint.setColor(Color.YELLOW);
        } else {
            // Any status other than 1 or 2 is drawn green.
            paint.setColor(Color.GREEN);
        }
        canvas.drawCircle(center, center, 16, paint);
        // The black stroke after the fill outlines the 16-pixel disc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(center, center, 16, paint);

        ((ImageView) findViewById(R.id.map_imageview)).setImageBitmap(bitmap);
    }
}
