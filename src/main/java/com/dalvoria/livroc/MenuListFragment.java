/*
 * Builds the side navigation menu as a list of header and entry rows, and turns a tap on an entry
 * into navigation away from the hosting activity. Refresh fills a MenuAdapter from string
 * resources and the login state. Each entry row's click listener first calls the host's
 * onItemSelected, then acts on the row's action code. The current activity, the adapter and the
 * fragment itself are kept in static fields shared across instances, and onAttach, onResume and
 * restarted keep them pointing at the live screen.
 */
package com.dalvoria.livroc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MenuListFragment extends ListFragment{
	
	/**
	 * One menu row: the visible text, the action code dispatched on tap, and whether it is a
	 * section header, which gets no action listener.
	 */
	private static class MenuItem {
		
		public String tag;
		public int call;
		public boolean header;
		
		public MenuItem(String tag, boolean h, int c) {
			this.tag = tag;
			header=h;
			call=c;
		}
	}
	
	/**
	 * Action codes for entry rows. None of them is 0, so headers built with call 0 match no case
	 * in the click switch.
	 */
	static final int HOME        =  1000;
	static final int SELL        =  2000;
	static final int SEARCH      =  3000;
	static final int EXIT        =  4000;
	static final int TERMS       =  5000;
	static final int PRIVACY     =  6000;
	static final int ACCESS      =  7000;
	static final int MESSAGES    =  8000;
	static final int PROFILE     =  9000;
	static final int INVITE      = 10000;
	
	static int NotReadedMsg=0;
	
	public class MenuAdapter extends ArrayAdapter<MenuItem> {

		public MenuAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Reuses convertView when one is given, so the text, colors and click listener are all set
		 * again on every call to drop those of the row it showed before. Header rows get their
		 * listener removed and the header colors. Entry rows get a listener that first tells the
		 * host, then dispatches on the row's call code.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView=inflater.inflate(R.layout.row, null);
            }
			TextView title=(TextView)convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			if (getItem(position).header) {
				convertView.setOnClickListener(null);
				title.setTextColor(0xFF808080);
				convertView.setBackgroundColor(0xFFC0C0C0);
			} else {
				title.setTextColor(0xFF2A3742);
				convertView.setBackgroundColor(0xFFF1F1F1);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onItemSelected(0,0.0f);
						// Each navigation case does nothing when the host already is the target
						// screen. Otherwise it starts the target and finishes the host unless the
						// host is LivrocAct, which keeps the home screen at the bottom of the back
						// stack.
						switch (getItem(position).call) {
						case HOME:
							if (!(act instanceof LivrocAct)) {
								Intent intent = new Intent(act, LivrocAct.class);
								// CLEAR_TOP with SINGLE_TOP brings back the existing home instance
								// and removes the screens above it instead of stacking a new copy,
								// so the host is not finished here.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								act.startActivity(intent);
							}
							
							break;
						case SELL:
							if (!(act instanceof SoldAct)) {								
								// Selling needs a session. Without one a warning is shown whose OK
								// button opens LoginAct, and the host stays open.
								if (!LivrocApp.loggedIn) {
									AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
									alertbox.setTitle(R.string.Warning);
									alertbox.setMessage(R.string.NotLoggedIn);
									alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
						    		     public void onClick(DialogInterface arg0, int arg1) {
						    		    	 Intent intent = new Intent(); 
											 intent.setClass(act, LoginAct.class);
											 act.startActivity(intent);
						    		     }
									});
									alertbox.show();
								} else {
									Intent intent = new Intent(act, SoldAct.class); 
									act.startActivity(intent);
									if (!(act instanceof LivrocAct)) {
										act.finish();
									}
								}
							}
							break;
						case SEARCH:
							if (!(act instanceof SearchAct)) {
								Intent intent = new Intent(act, SearchAct.class); 
								act.startActivity(intent);
								if (!(act instanceof LivrocAct)) act.finish();
							}
							break;
						case MESSAGES:
							if (!(act instanceof PreviewMsgAct)) {
								if (!LivrocApp.loggedIn) {
									AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
									alertbox.setTitle(R.string.Warning);
									alertbox.setMessage(R.string.NotLoggedIn);
									alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
						    		     public void onClick(DialogInterface arg0, int arg1) {
						    		    	 Intent intent = new Intent(); 
											 intent.setClass(act, LoginAct.class);
											 act.startActivity(intent);
						    		     }
									});
									alertbox.show();
								} else {
									Intent intent = new Intent(act, PreviewMsgAct.class); 
									act.startActivity(intent);
									if (!(act instanceof LivrocAct)) act.finish();
								}
							}
							break;
						case PROFILE:
							if (!(act instanceof ProfileAct)) {
								Intent intent = new Intent(act, ProfileAct.class); 
								act.startActivity(intent);
								if (!(act instanceof LivrocAct)) act.finish();
							}
							break;
						case TERMS:
							if (!(act instanceof Help)) {
								Intent intent = new Intent(act, Help.class); 
								act.startActivity(intent);
								if (!(act instanceof LivrocAct)) act.finish();
							}
							break;
						case PRIVACY:
							if (!(act instanceof Privacy)) {
								Intent intent = new Intent(act, Privacy.class); 
								act.startActivity(intent);
								if (!(act instanceof LivrocAct)) act.finish();
							}
							break;
						case ACCESS:
							if (!(act instanceof LoginAct)) {
								Intent intent = new Intent(act, LoginAct.class); 
								act.startActivity(intent);
								if (!(act instanceof LivrocAct)) act.finish();
							}
							break;
						// Invite opens the system share chooser with the invite text as plain
						// text. No screen check or finish is done, so the host remains below the
						// chooser.
						case INVITE:
							String str_invite = act.getResources().getString(R.string.Invite);
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, str_invite);
							act.startActivity(Intent.createChooser(share, "Share"));
							break;
						}
					}
					
				});
			}
			return convertView;
		}
	}
	
    /**
     * Implemented by the host activity. Entry rows call it with 0 and 0.0f, and list item clicks
     * call it with the position and the row's y.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int position,float y);
    }
    
    OnItemSelectedListener mListener;
    /**
     * Static, so restarted can repoint it from an activity without a fragment instance. Every
     * click handler launches screens from it at click time.
     */
    static Activity act;
    static MenuAdapter adapter;
    static MenuListFragment main;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View mListView=inflater.inflate(R.layout.list,null);
        return mListView;
    }
    
    /**
     * Called by a host on restart so the shared act field points at that activity again. If an
     * adapter exists, it is also asked to redraw its rows.
     */
    public static void restarted(Activity t) {
    	act = t;
    	if (adapter!=null) adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        act = activity;
        try {
            // The cast fails for hosts that do not implement the interface, and the rethrown
            // exception names the activity.
            mListener = (OnItemSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mListener.onItemSelected(position,v.getY());
    }
    
    /**
     * Builds a new adapter on every call, so the account row follows the current login state:
     * Login (ACCESS) when signed out, Profile when signed in. The list always holds ten rows, two
     * of them headers. Strings are resolved through the static main, which onResume sets before
     * calling this.
     */
    public void Refresh() {
		
		adapter = new MenuAdapter(act);
		adapter.add(new MenuItem(main.getResources().getString(R.string.MenuH), true , 0    ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.HomeM), false, HOME ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.SearchM), false, SEARCH ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.SellM), false, SELL ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.Messages), false, MESSAGES ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.MyAccountH), true , 0    ));
		if (!LivrocApp.loggedIn) adapter.add(new MenuItem(main.getResources().getString(R.string.Login), false, ACCESS ));
		else                     adapter.add(new MenuItem(main.getResources().getString(R.string.ProfileM), false, PROFILE  ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.InviteM), false, INVITE     ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.TermsM), false, TERMS      ));
		adapter.add(new MenuItem(main.getResources().getString(R.string.PrivacyM), false, PRIVACY     ));
		
		main.setListAdapter(adapter);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	main=this;
    	Refresh();
    }
    
}
