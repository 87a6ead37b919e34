package velrelin.ru.mydating_c4;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog. The activity that shows it implements DatePickedListener and gets the
 * picked date.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickedListener {
        void onDatePicked(Calendar date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // today's date by default
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        ((DatePickedListener) getActivity()).onDatePicked(c);
    }
}
