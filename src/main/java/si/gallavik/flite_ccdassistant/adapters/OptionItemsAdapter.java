/*
 * Supplies Option rows to an Android list, using one of two row layouts depending on whether the
 * option is a divider. getView reuses a recycled row when one is passed in and takes its
 * ItemHolder from the view tag; otherwise it inflates the layout for the option's type and stores
 * a new holder in the tag. The holder keeps the last Option bound to it, so getOptionFromView can
 * map a clicked row back to its Option.
 */
package si.gallavik.flite_ccdassistant.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import si.gallavik.flite_ccdassistant.Option;
import si.gallavik.flite_ccdassistant.R;

public class OptionItemsAdapter extends BaseAdapter {
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_DIVIDER= 1;
	
	
	ArrayList<Option> items;
	Context context;
	LayoutInflater inflater;

	
	
	
	public OptionItemsAdapter(Context context, ArrayList<Option> items){
		this.items = items;
		this.context = context;
		// The context must be an Activity, because any other Context fails this cast.
		this.inflater = ((Activity)context).getLayoutInflater();
	}
	
	
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Option getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
public int getViewTypeCount() {
    return 2;
}

	@Override
public int getItemViewType(int position) {
    // Returning a distinct type for dividers makes the list recycle a row only into a position of
    // the same kind, so a reused view always has the right layout.
    return getItem(position).isDivider() ? TYPE_DIVIDER : TYPE_NORMAL;
}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Option option = getItem(position);
		ItemHolder holder;
		if (view == null){
			// inflate new view
			if (option.isDivider())
				view = inflater.inflate(R.layout.listview_item_row_type2, parent, false);
			else 
				view = inflater.inflate(R.layout.listview_item_row_type1, parent, false);
			
			holder = new ItemHolder(view);
			view.setTag(holder);
		} else {
			// The tag is always set when the row is inflated, so a recycled row already carries
			// its holder.
			holder = (ItemHolder) view.getTag();
		}
		
		holder.bindItem(option);
		return view;
	}
	
	public Option getOptionFromView(View v){
		// Works only on rows created by getView, since other views lack an ItemHolder tag.
		ItemHolder holder = ((ItemHolder) v.getTag());
		return holder.option;
	}
	
	class ItemHolder {
		View view;
		TextView textView;
				
		Option option;

		public ItemHolder(View view){
			this.view = view;
			textView = (TextView) view.findViewById(R.id.textView);
		}

		public void bindItem(Option option) {
			this.option = option;
			// Divider rows only record the option and get no text.
			if (!option.isDivider())
				textView.setText(option.getText());	
		}
	}

	
	
}
