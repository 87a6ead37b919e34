/*
 * Binds a list of Photoedit items to rows with a checkbox, a thumbnail loaded by Picasso and a
 * status line. The constructor keeps the list passed in, not a copy. Each checkbox writes its
 * state into its item's box field, and getBox collects the ticked items for
 * PhotoseditActivity.delete_photo.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoseditListAdapter extends BaseAdapter   {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Photoedit> objects;
    private Context context;
    PhotoseditListAdapter(Context context, ArrayList<Photoedit> Photoedit) {
        ctx = context;
        objects = Photoedit;
        this.context = context;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return objects.size();
    }
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photoedit p = getPhotoedit(position);
        // A new row view is inflated on every call and convertView is ignored, so no listener or
        // tag carries over from another row.
        View view = lInflater.inflate(R.layout.activity_photosedit_row, parent, false);

        CheckBox cbBuy = (CheckBox) view.findViewById(R.id.checkBox_photosedit_row);
        // The listener is attached before setChecked, so setChecked fires it once and writes the
        // same value back.
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        // The listener reads this position to find the Photoedit behind the box.
        cbBuy.setTag(position);
        cbBuy.setChecked(p.box);

        ImageView imageView_photosedit_row_image_url = (ImageView) view.findViewById(R.id.imageView_photosedit_image_s);
        // With an empty URL no load starts and the image view keeps its layout content.
        if (!p.image_m_url.equals("")) {
                       Picasso.with(context)
                    .load(p.image_m_url)
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_photosedit_row_image_url);
        }

        TextView textView_photosedit_status_name = (TextView) view.findViewById(R.id.textView_photosedit_status_name);
        textView_photosedit_status_name.setText(p.status_name);

        return view;
    }
    Photoedit getPhotoedit(int position) {
        return ((Photoedit) getItem(position));
    }
    /**
     * Returns a new list of the ticked items in list order; it is empty when nothing is ticked.
     */
    ArrayList<Photoedit> getBox() {
        ArrayList<Photoedit> box = new ArrayList<Photoedit>();
        for (Photoedit p : objects) {
            if (p.box) {
                box.add(p);
            }
        }
        return box;
    }
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes the tick straight into the item, so the state survives the row view being
            // rebuilt.
            getPhotoedit((Integer) buttonView.getTag()).box = isChecked;
            Log.d("Checked", "" + buttonView.getTag() + isChecked);
            int n = (Integer) buttonView.getTag();
        }
    };
}
