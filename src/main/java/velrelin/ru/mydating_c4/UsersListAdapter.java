/*
 * Binds a list of User objects to list rows, choosing one of four row layouts for each user by
 * flags tested in order: lenta, then chat, then favorite, and otherwise a grid row. Each branch
 * fills the name and other text, then loads an avatar with Picasso, using one placeholder while
 * loading and on error. getUser and getBox read the same list passed to the constructor, which is
 * stored by reference rather than copied.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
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

public class UsersListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<User> objects;
    private Context context;


    /**
     * Because the caller's list is kept as is, adding or removing users in it changes what
     * getCount and getView return on the next layout pass.
     */
    UsersListAdapter(Context context, ArrayList<User> Users) {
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
        // The id is just the position, so a row's id changes whenever an item is inserted or
        // removed before it.
        return position;
    }

// пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every branch below assigns a freshly inflated layout to view, so convertView is never
        // reused and each call builds a new row.
        View view = convertView;
        User p = getUser(position);

       // The order of the flag checks matters: a user with lenta=1 and chat=1 gets only the feed
       // row, and favorite is checked only when both are not 1.
       if (p.lenta == 1) {
           view = lInflater.inflate(R.layout.activity_users_row_lenta, parent, false);

           ((TextView) view.findViewById(R.id.textView_users_lenta_title)).setText(p.name);
           ((TextView) view.findViewById(R.id.textView_users_lenta_greeting)).setText(p.greetinglenta);
           // A text size of 0 hides an empty greeting without removing the view from the layout.
           if (p.greetinglenta.equals("")) ((TextView) view.findViewById(R.id.textView_users_lenta_greeting)).setTextSize(0);

            ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
            // With an empty medium URL, no load is started and the image keeps whatever the layout
            // defines.
            if (!p.image_m_url.equals("")) {
                Picasso.with(context).
                        load(p.image_m_url).

                        placeholder(R.mipmap.nophoto2).transform(new CropSquareTransformation()).
                        error(R.mipmap.nophoto2).

                        into(imageView_users_row_image_url);                   }
        }
        else
        if (p.chat == 1) {
            view = lInflater.inflate(R.layout.activity_users_row, parent, false);

            Log.d("img",p.image_s_url +","+p.id+","+p.name);

            ((TextView) view.findViewById(R.id.textView_users_title)).setText(p.name);
            ((TextView) view.findViewById(R.id.textView_users_city_name)).setText(p.city_name);
            ((TextView) view.findViewById(R.id.textView_users_posts)).setText(p.posts);
            ((TextView) view.findViewById(R.id.textView_users_content)).setText(Html.fromHtml(p.content));

            ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
            // The medium image is preferred. For example, image_m_url="" with a non-empty
            // image_s_url loads the small image instead.
            if ((p.image_m_url!=null)&&(!p.image_m_url.equals(""))) {
                Picasso.with(context).
                        load(p.image_m_url).

                        placeholder(R.mipmap.nophoto2).
                        error(R.mipmap.nophoto2).

                        into(imageView_users_row_image_url);
            } else {
                if (!p.image_s_url.equals("")) {
                    Picasso.with(context).
                            load(p.image_s_url).
                            placeholder(R.mipmap.nophoto2).
                            error(R.mipmap.nophoto2).
                            into(imageView_users_row_image_url);
                }
            }
        }
        else
        if (p.favorite == 1) {
            view = lInflater.inflate(R.layout.activity_users_row, parent, false);

            Log.d("img",p.image_s_url +","+p.id+","+p.name);

            ((TextView) view.findViewById(R.id.textView_users_title)).setText(p.name);
            ((TextView) view.findViewById(R.id.textView_users_city_name)).setText(p.city_name);
            ((TextView) view.findViewById(R.id.textView_users_posts)).setText("");

            ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
                if (!p.image_s_url.equals("")) {
                    Picasso.with(context).
                            load(p.image_s_url).
                            placeholder(R.mipmap.nophoto2).
                            error(R.mipmap.nophoto2).
                            into(imageView_users_row_image_url);
                }
        }
        else
        {
            view = lInflater.inflate(R.layout.activity_users_row_grid, parent, false);
            Log.d("img",p.image_s_url +","+p.id+","+p.name);

            ((TextView) view.findViewById(R.id.textView_users_title)).setText(p.name);
            // The name is shown in bold blue only when premium is 1 and premium_hidden is not 1.
            // For example, premium=1 with premium_hidden=0 is highlighted, while premium_hidden=1
            // is not.
            if ((p.premium==1)&&(p.premium_hidden !=1)) 	{
                ((TextView) view.findViewById(R.id.textView_users_title)).setTextColor(Color.BLUE);
                ((TextView) view.findViewById(R.id.textView_users_title)).setTypeface(null, Typeface.BOLD);
            }

            ImageView imageView_users_row_image_url = ((ImageView) view.findViewById(R.id.imageView_chatview_image_s));
            if (!p.image_s_url.equals("")) {
                Picasso.with(context).
                        load(p.image_s_url).

                        placeholder(R.mipmap.nophoto2).transform(new CropSquareTransformation()).
                        error(R.mipmap.nophoto2).

                        into(imageView_users_row_image_url);                   }
        }
return view;
    }

     // пользователь по позиции
    User getUser(int position) {
        // Casts the result of getItem, so a position outside the list throws from ArrayList.get.
        return ((User) getItem(position));
    }

    // содержимое корзины
    ArrayList<User> getBox() {
        // A new list is built on each call, holding the users whose box flag is set in list order.
        // It is empty when no user is marked.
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

        }
    };
}
