/*
 * Time picker dialog that rejects times outside a configurable minimum and maximum and snaps the
 * picker back to the last accepted time. The constructor reaches the superclass's private
 * mTimePicker field by reflection and registers itself as its change listener. If that lookup
 * fails, the exceptions are swallowed and no limit is enforced. The default bounds of -1:-1 and
 * 25:25 let any time pass.
 */
package fr.dallavio.swap;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class CustomTimePickerDialog extends TimePickerDialog
		implements TimePicker.OnTimeChangedListener {

	private int minHour = -1, minMinute = -1, maxHour = 25, maxMinute = 25;
	private int currentHour = 19, currentMinute = 00;
	private Calendar calendar = Calendar.getInstance();
	private DateFormat dateFormat;
	private Context ctx;

	public CustomTimePickerDialog(Context context, int theme,
								  OnTimeSetListener callBack, int hourOfDay, int minute,
								  boolean is24HourView) {
		super(context, theme, callBack, hourOfDay, minute, is24HourView);
		ctx = context;

		currentHour = hourOfDay;
		currentMinute = minute;

		dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		// Hook the dialog's internal TimePicker so every change is validated
		try {
			Field mTimePickerField =
					this.getClass().getSuperclass().getDeclaredField("mTimePicker");
			mTimePickerField.setAccessible(true);

			TimePicker mTimePicker =
					(TimePicker) mTimePickerField.get(this);
			mTimePicker.setOnTimeChangedListener(this);

		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	public void setMin( int hour, int minute ) {
		minHour = hour;
		minMinute = minute;
		// The fallback time becomes one hour after the new minimum; for example, setMin(7, 30)
		// sets the fallback to 8:30.
		currentHour = hour+1;
		currentMinute = minute;
	}

	public void setMax( int hour, int minute ) {
		maxHour = hour;
		maxMinute = minute;
	}
	public void setMinH( int hour) {
		minHour = hour;
	}

	public void setMinM( int minute) {
		minMinute = minute;
	}
	public int getMinH() {
		return(minHour) ;
	}

	public int getMinM() {
		return(minMinute);
	}
	public void setcurrentH( int hour) {
		currentHour = hour;
	}
	public void setcurrentM( int minute) {
		currentMinute = minute;
	}
	public int getcurrentH() {
		return(currentHour);
	}
	public int getcurrentM() {
		return(currentMinute);
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
		boolean validTime = true;
		// Bounds are compared by hour first, then by minute: with a minimum of 7:30, 7:15 fails
		// and 8:00 passes.
		if(hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))
			validTime = false;

		if(hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute))
			validTime = false;

		if(validTime)
		{
			currentHour = hourOfDay;
			currentMinute = minute;
		}
		else {
			Toast.makeText(ctx, R.string.inconsistent_time_fencing, Toast.LENGTH_LONG).show();
		}
		// Runs for valid and invalid times alike; after a rejection it puts the picker back to the
		// last stored time.
		updateTime(currentHour, currentMinute);

	}
}
