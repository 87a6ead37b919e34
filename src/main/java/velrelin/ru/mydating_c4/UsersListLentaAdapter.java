package velrelin.ru.mydating_c4;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Feed adapter: premium users get the premium layout with the medium image, and everyone else gets
 * the feed row with the small image.
 */
public class UsersListLentaAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<User> objects;
    private Context context;


    UsersListLentaAdapter(Context context, ArrayList<User> Users) {
        ctx = context;
        objects = Users;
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
        // The id is the position, so it is only stable while the list order stays the same.
        return position;
    }

// пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        User p = getUser(position);

        // A recycled view is reused only for non-premium rows, and only when it is a feed row.
        // Premium rows always inflate a new view, so a view recycled from a premium row is
        // replaced by a fresh feed row.
        if (view == null || view.findViewById(R.id.textView_users_lenta_title) == null) {
            view = lInflater.inflate(R.layout.activity_users_row_lenta, parent, false);
        }

       if (p.premium == 1) {
           view = lInflater.inflate(R.layout.activity_users_row_premium, parent, false);

           ((TextView) view.findViewById(R.id.textView_users_title)).setText(p.name);

            ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
            // No null check here: a null image URL throws instead of falling back to the
            // placeholder.
            if (!p.image_m_url.equals("")) {
                Picasso.with(context).
                        load(p.image_m_url).

                        placeholder(R.mipmap.nophoto2).
                        error(R.mipmap.nophoto2).

                        into(imageView_users_row_image_url);                   }
        }
        else {
           // Only the image is bound on this path; text views in a recycled row keep whatever they
           // showed before. Without a small image the row shows the placeholder, and a load still
           // running for the row's previous user is cancelled.
           ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
            if (!p.image_s_url.equals("")) {
                Picasso.with(context).
                        load(p.image_s_url).
                        placeholder(R.mipmap.nophoto2).
                        error(R.mipmap.nophoto2).
                        into(imageView_users_row_image_url);
            } else {
                Picasso.with(context).cancelRequest(imageView_users_row_image_url);
                imageView_users_row_image_url.setImageResource(R.mipmap.nophoto2);
            }
        }

return view;
    }

     // пользователь по позиции
    User getUser(int position) {
        return ((User) getItem(position));
    }

    // содержимое корзины
    ArrayList<User> getBox() {
        ArrayList<User> box = new ArrayList<User>();
        for (User p : objects) {
            // если в корзине
            if (p.box) box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The checkbox tag must hold the row position as an Integer. Any other tag type throws
            // ClassCastException, and a position outside the list throws
            // IndexOutOfBoundsException.
            getUser((Integer) buttonView.getTag()).box = isChecked;
            Log.d("Checked", buttonView.getTag()+""+isChecked);
        }
    };
}
