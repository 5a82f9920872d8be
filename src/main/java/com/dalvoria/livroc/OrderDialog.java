/*
 * A dialog for picking a sort order among four radio buttons, mapping the order codes 0, 1, 3 and
 * 5 to radio1 through radio4 in both directions. setDialog looks its views up with findViewById,
 * so the content view holding Cancel, radioGroup1 and Update must already be set.
 */
package com.dalvoria.livroc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

public class OrderDialog extends Dialog {
	
	Context mcontext=null;
	
	public OrderDialog(Context context, boolean cancelable,	DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mcontext=context;
	}
	
	public OrderDialog(Context context) {
		super(context);
		mcontext=context;
	}

	public OrderDialog(Context context, int theme) {
		super(context, theme);
		mcontext=context;
	}

	public abstract static class OrderListener {
		public abstract void savedOrder(int order);
	}
	
	public void setDialog(final int order, final OrderListener listener) {
		// Cancel only dismisses; the listener is not called.
		TextView c = (TextView) findViewById(R.id.Cancel);
		c.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 OrderDialog.this.dismiss();
			 }
		});
		
		RadioGroup radio=(RadioGroup)findViewById(R.id.radioGroup1);
		// Codes other than 0, 1, 3 and 5 check nothing, leaving the group as the layout set it.
		if (order==0)      radio.check(R.id.radio1);
		if (order==1)      radio.check(R.id.radio2);
		if (order==3)      radio.check(R.id.radio3);
		if (order==5)      radio.check(R.id.radio4);
		
		TextView s = (TextView) findViewById(R.id.Update);
		s.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 RadioGroup radio=(RadioGroup)findViewById(R.id.radioGroup1);
				 int checked=radio.getCheckedRadioButtonId();
				 // Starts from the incoming code, so with no button checked the caller gets the
				 // original order back. For example, order 3 with radio4 picked yields
				 // savedOrder(5).
				 int ord=order;
				 if (checked==R.id.radio1) ord=0;
				 if (checked==R.id.radio2) ord=1;
				 if (checked==R.id.radio3) ord=3;
				 if (checked==R.id.radio4) ord=5;
				 listener.savedOrder(ord);
				 OrderDialog.this.dismiss();
			 }
		});
	}
	
}
