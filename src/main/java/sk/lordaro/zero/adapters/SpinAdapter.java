package sk.lordaro.zero.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter of SpinItems, shown by name.
 */
public class SpinAdapter extends ArrayAdapter<SpinItem> {

	/** Shows the selected entry in the toolbar's colours. */
	public boolean primaryColor = false;
	/** Set by the host to swallow the selection callback of its next programmatic selection. */
	public boolean isFirst = false;

	public SpinAdapter(Context context, int textViewResourceId, SpinItem[] values) {
		super(context, textViewResourceId, values);
	}

	/** The position of the item with this id, or 0 (the first item) when none has it. */
	public int getItemByID(int id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId() == id) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		if (primaryColor) {
			view.setTextColor(Color.WHITE);
		}
		return view;
	}
}
