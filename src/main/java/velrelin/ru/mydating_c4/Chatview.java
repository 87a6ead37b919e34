/*
 * Holds the values shown in one ChatviewListAdapter row: sender name, text, image URL and status,
 * plus id and num.
 */
package velrelin.ru.mydating_c4;

public class Chatview {
    int id;
    int num;
    String user_name, content, image_m_url, status_name;
    Chatview(int _id, int _num, String _user_name, String _content, String _image_m_url, String _status_name) {
        id = _id;
        num = _num;
        user_name = _user_name;
        content = _content;
        image_m_url = _image_m_url;
        status_name = _status_name;
    }
}
