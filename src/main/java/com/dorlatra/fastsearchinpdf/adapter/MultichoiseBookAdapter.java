/*
 * Shows BookModel titles with one checkbox per row and keeps the user's picks in a set that
 * survives view recycling. getView tags the checkbox with the row position and row view, and tags
 * the row with its checkbox. A tap on the row toggles the box, and the box's listener updates the
 * set and the row background. getSelectedItems returns that live set, and add and clear change it
 * directly.
 */
package com.dorlatra.fastsearchinpdf.adapter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.model.BookModel;

import java.util.ArrayList;
import java.util.HashSet;

public class MultichoiseBookAdapter extends ArrayAdapter<BookModel> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Membership uses BookModel equals and hashCode. How a recycled row is drawn depends on this
     * set, not on the checkbox's old state.
     */
    private HashSet<BookModel> itemSelected = new HashSet<BookModel>();
    private int row;
    private Context mContext;
    // Объект для создания вью элементов в потоке пользовательского интерфейса
    protected LayoutInflater mInflater;

    public MultichoiseBookAdapter(Context context, ArrayList<BookModel> bookModel) {
        super(context, 0, bookModel);
        mContext = context;
        // запоминаем inflater в поле класса
        mInflater = LayoutInflater.from(context);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_book_multichoise, null);
        }

        BookModel item = getItem(position);

        // выбираем TextView из разметки
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

        // выбираем CheckBox
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

        // выбираем и отображаем данные по текущей позиции, которые содержатся в item
        String title = item.getTitle();
        titleTextView.setText(title);


        // The tag and listener are set before setChecked below. If the recycled box changes state,
        // the listener then acts on this row's item, and the set already agrees with it, so the
        // add or remove changes nothing.
        checkbox.setTag(Pair.create(position, convertView));
        checkbox.setOnCheckedChangeListener(this);

        if (itemSelected.contains(item)) {
            checkbox.setChecked(true);
            convertView.setBackgroundResource(R.drawable.drop_shadow_view);
        } else {
            checkbox.setChecked(false);
            convertView.setBackgroundResource(R.drawable.selector_main_unpressed);
        }
        convertView.setTag(checkbox);
        convertView.setOnClickListener(this);
        // передаем  View  обратно в вызывающий код для отображения на экране
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {


        // The pair comes from getView, so the change applies to the item now shown in that row and
        // to that row's background.
        Pair<Integer,View> val =  (Pair<Integer,View>) buttonView.getTag();
        Integer position = val.first;
        View v = val.second;

        if(isChecked){
            itemSelected.add(getItem(position));
            v.setBackgroundResource(R.drawable.drop_shadow_view);
        } else {
            itemSelected.remove(getItem(position));
            v.setBackgroundResource(R.drawable.selector_main_unpressed);
        }
    }

    public HashSet<BookModel> getSelectedItems(){
        return itemSelected;
    }

    @Override
    public void onClick(View v) {
        // The row's tag is its checkbox, so a tap anywhere on the row goes through
        // onCheckedChanged, just like a tap on the box.
        CheckBox checkbox = (CheckBox) v.getTag();
        checkbox.setChecked(!checkbox.isChecked());
    }

    public void add(int position){
        BookModel item = getItem(position);
            if (!itemSelected.contains(item)) {
                itemSelected.add(item);
            }
    }

    @Override
    public void clear(){
        itemSelected.clear();
    }



}
