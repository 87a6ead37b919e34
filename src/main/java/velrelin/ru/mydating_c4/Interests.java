/*
 * Value holder for one interest; the constructor takes num before id, unlike the field order.
 */
package velrelin.ru.mydating_c4;

// класс-обертка
public class Interests {
    String name;
    int id, num;
    boolean box;

    Interests(int _num, int _id, String _name, boolean _box) {
        id = _id;
        num = _num;
        box = _box;
        name = _name;
    }
}
