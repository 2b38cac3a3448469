/*
 * Keeps two lists for a ListView and shows one line of text per row. allNames is a copy taken at
 * construction, and shownNames is the caller's own list. filter() rebuilds shownNames from the
 * copy and then notifies the view.
 */
package com.calrerix.logviewvt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

// The landmark names of ManageLandmarkActivity, one a row, narrowed by filter().
public class MyCustomAdepter extends BaseAdapter {

    private final ArrayList<String> allNames;
    private final ArrayList<String> shownNames;
    private final Context context;

    public MyCustomAdepter(ArrayList<String> list, Context context, String user, String pwd, String lmGroup, String host) {
        this.allNames = new ArrayList<String>(list);
        // The copy keeps the full set for filter(). The list passed in becomes the shown list
        // itself, so filter() clears and refills the caller's list in place.
        this.shownNames = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return shownNames.size();
    }

    @Override
    public Object getItem(int position) {
        return shownNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(shownNames.get(position));
        return convertView;
    }

    public void filter(String text) {
        shownNames.clear();
        for (String name : allNames) {
            // Only the name is lowercased. An empty text is contained in every name, so filter("")
            // restores the full list in its original order.
            if (name.toLowerCase(Locale.getDefault()).contains(text)) {
                shownNames.add(name);
            }
        }
        notifyDataSetChanged();
    }
}
