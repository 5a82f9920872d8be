/*
 * A dialog for editing search filters: a condition choice, two pairs of checkboxes and a distance
 * radius. setDialog seeds the controls from the caller's current values and wires Cancel, the seek
 * bar label and Update. Update reads every control back, hands the values to the FilterListener
 * and then dismisses; Cancel dismisses without calling the listener. The layout must be set before
 * setDialog, because every view is found by id.
 */
package com.dalvoria.livroc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class FilterDialog extends Dialog {


	Context mcontext;

	public FilterDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		mcontext = context;

	}

	public FilterDialog(Context context) {
		super(context);

		mcontext = context;

	}

	public FilterDialog(Context context, int theme) {
		super(context, theme);

		mcontext = context;

	}

	/**
	 * Callback for Update. Its arguments come in the same order and meaning as setDialog's, so a
	 * caller can pass them straight back the next time the dialog opens.
	 */
	public abstract static class FilterListener {

		public abstract void savedFilter(int condition, boolean scheck, boolean ncheck, boolean free, boolean instru, int radius);
	}
	
	public void setDialog(final int cond, final boolean scheck, final boolean ncheck,  final boolean free, 
			 final boolean instru, final int radius, final FilterListener listener) {

		final TextView c = (TextView) findViewById(R.id.Cancel);
		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FilterDialog.this.dismiss();
			}

		});

	
		final CheckBox sch = (CheckBox) findViewById(R.id.included);
		final CheckBox nch = (CheckBox) findViewById(R.id.notincluded);
		sch.setChecked(scheck);
		nch.setChecked(ncheck);
		
		
		final CheckBox fre = (CheckBox) findViewById(R.id.FreeTime);
		final CheckBox ins = (CheckBox) findViewById(R.id.Instruction);
		fre.setChecked(free);
		ins.setChecked(instru);
		
		
		final RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroup1);
		// Maps the condition code to a button: -1 to radio5, and 0 through 3 to radio1 through
		// radio4. Any other code checks nothing here, which leaves the layout's default.
		if(cond==-1)radio.check(R.id.radio5);
		if(cond==0)radio.check(R.id.radio1);
		if(cond==1)radio.check(R.id.radio2);
		if(cond==2)radio.check(R.id.radio3);
		if(cond==3)radio.check(R.id.radio4);
		
		final SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
		seek.setProgress(radius);
		
		final String km = mcontext.getResources().getString(R.string.DistanceValue);
		final TextView current = (TextView) findViewById(R.id.distance);
		// The label shows the raw progress followed by the DistanceValue text; a radius of 25
		// shows "25 " plus that string.
		current.setText(radius+" "+km);
		
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Keeps the label in step with the thumb for both user drags and programmatic
				// changes.
				final String km = mcontext.getResources().getString(R.string.DistanceValue);
				final TextView current = (TextView) findViewById(R.id.distance);
				current.setText(progress+" "+km);
			}
		});
		
		
		
		final TextView s = (TextView) findViewById(R.id.Update);
		s.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroup1);
				final int checked = radio.getCheckedRadioButtonId();
				// Starts from the incoming code, so the result stays the same if no button is
				// checked. radio5 maps back to -1, the inverse of the seeding above.
				int condition = cond;
				if (checked == R.id.radio1) condition = 0;
				if (checked == R.id.radio2) condition = 1;
				if (checked == R.id.radio3) condition = 2;
				if (checked == R.id.radio4) condition = 3;
				if (checked == R.id.radio5) condition = -1;
				
				
				final CheckBox sch = (CheckBox) findViewById(R.id.included);
				final CheckBox nch = (CheckBox) findViewById(R.id.notincluded);
				final SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
				
				// The raw progress value, the same number the label shows.
				final int km = seek.getProgress();
				
				final CheckBox fre = (CheckBox) findViewById(R.id.FreeTime);
				final CheckBox ins = (CheckBox) findViewById(R.id.Instruction);
				
				listener.savedFilter(condition, sch.isChecked(), nch.isChecked(), fre.isChecked(), ins.isChecked(), km);
				
				FilterDialog.this.dismiss();
			}

		});

	}
}
