package pt.vodafone.vodafoneFM.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.data.AgendaDetail;

/**
 * Lists agenda entries. Each row shows day, month, title, time, venue, location and an image.
 */
public class AgendaAdapter extends BaseAdapter{
	
	private final MainActivity activity;
	private final Context context;
	private final List<AgendaDetail> items;
	
	public AgendaAdapter(Context context, MainActivity activity, List<AgendaDetail> items){
		this.context = context;
		this.activity = activity;
		this.items = items;
	}

	/*Number of items on the list*/
	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are not asked for positions in it.
		return (items != null) ? items.size() : 0;
	}

	/*Item at given position of the list*/
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/*Item ID of given position*/
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* Se o item da lista for null (nao existe), procedemos a inicializacao baseado no layout pre-definido */
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_agenda, parent, false);
		}

		AQuery vf = new AQuery(convertView);
		
		Calendar calendar = Calendar.getInstance();
		
		// Fields are formatted in the device time zone, with Portuguese month names whatever the
		// device locale.
		calendar.setTime(items.get(position).getDate());
		
		Locale pt = new Locale("pt", "PT");
		
		/*Day of the diffusion*/
		String dayF = new SimpleDateFormat("dd", pt).format(calendar.getTime());
		// 'dd' is zero-padded, so the 5th shows '05'.
		vf.find(R.id.list_item_agenda_day).text(dayF);
		
		/*Month of the diffusion*/
		String monthF = new SimpleDateFormat("MMM", pt).format(calendar.getTime());
		vf.find(R.id.list_item_agenda_month).text(monthF.toUpperCase());
		
		/*Title of the diffusion*/
		vf.find(R.id.list_item_agenda_title).text(items.get(position).getAgenda().getTitle().toUpperCase());
		
		/*Hour, venue and location of the diffusion*/
		String diffusionHourF = new SimpleDateFormat("HH:mm", pt).format(calendar.getTime());
		// 24-hour time joined with venue and location, e.g. '21:30 | Venue - City'.
		vf.find(R.id.list_item_agenda_where).text(diffusionHourF + " | " 
				+ items.get(position).getVenue() + " - " + items.get(position).getLocation());

		/*Diffusion image*/
		if(!items.get(position).getImageFilename().equals("")) {
			/*Setting the diffusion image*/
			vf.id(R.id.list_item_agenda_iv)
					.image("http://www.radio-station.example/global_aspx/resize.aspx?h=225&w=400&img=" + items.get(position).getImageFilename(),
						true, true, 0, R.drawable.noimage, null, -1, Float.MAX_VALUE);
		} else {
			/*No image*/
			Bitmap icon = vf.getCachedImage(R.drawable.noimage);
			// getImage must be non-null for the check above. An empty value lands here with the
			// cached placeholder, and any other value is fetched resized to 400x225.
			vf.find(R.id.list_item_agenda_iv).image(icon, Float.MAX_VALUE);
		}

		return convertView;
	}

}
