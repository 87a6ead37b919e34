/*
 * Holds one row of a photo list: its num, id, image_m_url, status_name and box flag, all set by
 * the constructor.
 */
package velrelin.ru.mydating_c4;

// класс-обертка: одна строка списка фотографий
public class Photoedit {
    int id, num;
    boolean box;
    String image_m_url, status_name;

    Photoedit(int _num, int _id, String _image_m_url, String _status_name, boolean _box) {
        num = _num;
        id = _id;
        image_m_url = _image_m_url;
        status_name = _status_name;
        box = _box;
    }
}
