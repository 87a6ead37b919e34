/*
 * Shows a list of Interests as rows with a checkbox and a name, and keeps each tick on the
 * Interests object itself. getView builds a row per position and stores the position as the
 * checkbox tag. One shared listener uses that tag to write the checked state back to the matching
 * element, and getBox collects the ticked elements for the activity's delete.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class InterestsListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    /**
     * The caller's list, stored without copying, so ticks set here are seen by whoever holds that
     * list.
     */
    ArrayList<Interests> objects;

    InterestsListAdapter(Context context, ArrayList<Interests> Interests) {
        ctx = context;
        objects = Interests;
        this.context = context;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Returns the row position, not the interest's id.
        return position;
    }

    private Context context;
    TextView textView_interests_name;
    /**
     * These fields hold the views of the most recently built row only.
     */
    CheckBox cbBuy;

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so no recycled row
        // keeps an older tag.
        Interests p = getInterests(position);

        // создаём view пункта
        View view = lInflater.inflate(R.layout.activity_interests_row, parent, false);

        cbBuy = (CheckBox) view.findViewById(R.id.checkBox_interests_row);
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        // The listener reads this tag to find the element to update, so it must be set before
        // setChecked, which can fire the listener.
        cbBuy.setTag(position);
        cbBuy.setChecked(p.box);

        textView_interests_name = (TextView) view.findViewById(R.id.textView_interests_name);
        textView_interests_name.setText(p.name);

        return view;
    }

    // интерес по позиции
    Interests getInterests(int position) {
        return ((Interests) getItem(position));
    }

    // отмеченные интересы
    ArrayList<Interests> getBox() {
        // Builds a new list in list order on every call; it is empty when nothing is ticked.
        ArrayList<Interests> box = new ArrayList<Interests>();
        for (Interests p : objects) {
            // если отмечен
            if (p.box)
                box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        // The cast relies on getView having stored an Integer position as the tag.
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // меняем отметку интереса
            getInterests((Integer) buttonView.getTag()).box = isChecked;
            Log.d("Checked", buttonView.getTag()+""+isChecked);
        }
    };
}
