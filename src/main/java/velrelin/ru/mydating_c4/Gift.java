/*
 * Plain value holder for a gift: id, num, box flag, name and image URL, set once.
 */
package velrelin.ru.mydating_c4;

public class Gift {
    int id, num;
    boolean box;
    String name,image_m_url;

    Gift(int _id, boolean _box, int _num, String _name, String _image_m_url) {
        id = _id;
        box = _box;
        num = _num;
        name = _name;
        image_m_url = _image_m_url;
    }
}
