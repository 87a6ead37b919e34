/*
 * Adapts a list of Chatview objects to a ListView. Each row inflates activity_chatview_row only
 * when no recycled view is given, fills the name, content and status texts, and loads the image
 * with Picasso. getItem and getChatview read the caller's list directly, and getItemId is simply
 * the position.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatviewListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * The caller's list, stored without copying; getCount and getItem read it live.
     */
    ArrayList<Chatview> objects;
    /**
     * The same context as ctx, used here only for Picasso.
     */
    private Context context;

    ChatviewListAdapter(Context context, ArrayList<Chatview> Chatviews) {
        ctx = context;
        objects = Chatviews;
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row, so every field below must be set on each call.
        View view = convertView;
        Chatview p = getChatview(position);
        // используем созданные, но не используемые view
        if (view == null) {
            view = lInflater.inflate(R.layout.activity_chatview_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.textView_chatview_user_name)).setText(p.user_name);
        ((TextView) view.findViewById(R.id.textView_chatview_content)).setText(p.content);
        // An empty status shrinks the status text to size 1 and leaves its text unchanged; a
        // non-empty status sets size 13 and the text.
        if (p.status_name.equals(""))
            ((TextView) view.findViewById(R.id.textView_chatview_status_name)).setTextSize(1);
        else {
            ((TextView) view.findViewById(R.id.textView_chatview_status_name)).setTextSize(13);
            ((TextView) view.findViewById(R.id.textView_chatview_status_name)).setText(p.status_name);
        }
        ImageView imageView_chatview_image = (ImageView) view.findViewById(R.id.imageView_chatview_image);
        // A missing or empty URL clears the ImageView and drops its pending load, so a recycled
        // row does not show the previous row's picture. If the load fails, nophoto2 is shown
        // instead.
        if (p.image_m_url != null && !p.image_m_url.equals("")) {
            // A fixed 100x100 size is set only when there is an image URL; the else branch leaves
            // whatever size the view had.
            imageView_chatview_image.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
            Picasso.with(context).load(p.image_m_url).error(R.mipmap.nophoto2).into(imageView_chatview_image);
        } else {
            Picasso.with(context).cancelRequest(imageView_chatview_image);
            imageView_chatview_image.setImageDrawable(null);
        }
        return view;
    }

    /**
     * Casts getItem's result; position must lie in 0..getCount()-1, or the list throws.
     */
    Chatview getChatview(int position) {
        return ((Chatview) getItem(position));
    }

    ArrayList<Chatview> getBox() {
        ArrayList<Chatview> box = new ArrayList<Chatview>();
        for (Chatview p : objects) {
        }
        return box;
    }

}
