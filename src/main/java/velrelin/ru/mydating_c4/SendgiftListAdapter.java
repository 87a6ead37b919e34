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
 * Adapter over a shared Gift list: the list passed in is kept, not copied. Each row shows the gift
 * name and image.
 */
public class SendgiftListAdapter extends BaseAdapter  {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Gift> objects;
    private Context context;

    SendgiftListAdapter(Context context, ArrayList<Gift> Gifts) {
        ctx = context;
        objects = Gifts;
        this.context = context;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the row id. That is why click handlers can use the id or
        // position interchangeably.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // используем созданные, но не используемые view
        Gift p = getGift(position);
        // заполняем View в пункте списка: наименование и изображение


        if (view == null) {
            view = lInflater.inflate(R.layout.content_sendgift_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.textView_sendgift_name)).setText(p.name);

        ImageView imageView_sendgifts_row_image_url = (ImageView)view.findViewById(R.id.imageView_sendgift_image_s);
        // An empty URL clears the ImageView and drops its pending load, so a recycled row does
        // not keep its previous image. A null image_m_url throws.
        if(!p.image_m_url.equals("")) {
            Picasso.with(context).load(p.image_m_url).error(R.mipmap.nophoto2).into(imageView_sendgifts_row_image_url);
        } else {
            Picasso.with(context).cancelRequest(imageView_sendgifts_row_image_url);
            imageView_sendgifts_row_image_url.setImageDrawable(null);
        }


        return view;
    }

    // товар по позиции
    Gift getGift(int position) {
        return ((Gift) getItem(position));
    }

    // содержимое корзины
    ArrayList<Gift> getBox() {
        ArrayList<Gift> box = new ArrayList<Gift>();
        for (Gift p : objects) {
            // если в корзине
            if (p.box)
                box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // меняем данные товара (в корзине или нет)
            getGift((Integer) buttonView.getTag()).box = isChecked;
            Log.d("Checked", ""+buttonView.getTag() + isChecked);
            int pos = (Integer) buttonView.getTag();
        }
    };




}
