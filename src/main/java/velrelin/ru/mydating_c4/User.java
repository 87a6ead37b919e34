/*
 * Holds one record of sixteen package-private fields, filled only through the constructor, which
 * copies each argument into the field of the matching name.
 */
package velrelin.ru.mydating_c4;

public class User {
    int id;
    String name;
    int num;
    boolean box;
    String image_s_url;
    String image_m_url;
    String city_name;
    int premium;
    int premium_hidden;
    int lenta;
    String greeting;
    String greetinglenta;
    int chat;
    int favorite;
    String posts;
    String content;
    
    /**
     * Argument order differs from field order: _describe fills name, and _posts comes after the
     * image URLs. Callers must pass values by position, not by field layout.
     */
    User(String _describe, boolean _box, int _id,  int _num, String _image_s_url, String _image_m_url, String _posts, String _city_name, int _premium, int _premium_hidden, int _lenta, String _greeting, String _greetinglenta, int _chat, int _favorite, String  _content)
    {
        id = _id;
        num = _num;
        name = _describe;
        box = _box;
        image_s_url = _image_s_url;
        image_m_url = _image_m_url;
        posts = _posts;
        city_name = _city_name;
        premium = _premium;
        premium_hidden = _premium_hidden;
        lenta = _lenta;
        greeting = _greeting;
        greetinglenta = _greetinglenta;
        chat = _chat;
        favorite = _favorite;
        content = _content;
    }
}
