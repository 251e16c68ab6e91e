package pt.vodafone.vodafoneFM.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.facebook.login.widget.ProfilePictureView;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;

/**
 * Side menu with six section titles followed by a Facebook row. The Facebook row is told apart by
 * the literal 'FACEBOOK', so no section title may equal it.
 */
public class MenuAdapter extends BaseAdapter{
	
	private final Activity activity;
	private final Context context;
	private final String[] menuItems;
	
	/**
	 * activity must be a MainActivity, because getView casts it to read accessToken and
	 * currentProfile.
	 */
	public MenuAdapter(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		this.menuItems = new String[]{
				activity.getString(R.string.title_section1),
				activity.getString(R.string.title_section2),
				activity.getString(R.string.title_section4),
				activity.getString(R.string.title_section5),
				activity.getString(R.string.title_section6),
				activity.getString(R.string.title_section7), 
				"FACEBOOK"};
	}

	/*Number of items on the array (size of the menu)*/
	@Override
	public int getCount() {
		// menuItems is always set in the constructor, so the count is 7.
		return (menuItems != null)? menuItems.length : 0;
	}

	/*Item at given position of the list*/
	@Override
	public Object getItem(int position) {
		return menuItems[position];
	}

	/*Item ID of given position*/
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*Two row layouts: the sections' and the Facebook row's, so a recycled row keeps its layout*/
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return menuItems[position].equals("FACEBOOK") ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(menuItems[position].equals("FACEBOOK")){
			/* Se o item da lista for null (nao existe), procedemos a inicializacao baseado no layout pre-definido */
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_menu_facebook, parent, false);
			}

			ProfilePictureView profilePictureView = (ProfilePictureView) convertView.findViewById(R.id.facebookProfilePicture);
			profilePictureView.setPresetSize(ProfilePictureView.SMALL);
			profilePictureView.setCropped(false);
			// With no access token, the picture is cleared by passing a null profile id.
			if(((MainActivity)activity).accessToken != null){
				profilePictureView.setProfileId(((MainActivity)activity).accessToken.getUserId());
			} else {
				profilePictureView.setProfileId(null);
			}
			
			AQuery vf = new AQuery(convertView);
			// With a profile, the user's name shows and the label reads LOGOUT. Without one, the
			// name is hidden and the label reads LOGIN.
			if(((MainActivity)activity).currentProfile != null){
				vf.find(R.id.menu_facebook_tv_username).visible().text(((MainActivity)activity).currentProfile.getName());
				vf.find(R.id.menu_facebook_tv_login_or_logout).text("LOGOUT");
			} else{
				vf.find(R.id.menu_facebook_tv_username).gone();
				vf.find(R.id.menu_facebook_tv_login_or_logout).text("LOGIN");
			}
		} else{
			/* Se o item da lista for null (nao existe), procedemos a inicializacao baseado no layout pre-definido */
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_menu, parent, false);
			}

			AQuery vf = new AQuery(convertView);
			vf.find(R.id.tv_menu_title).text(menuItems[position]);
		}

		return convertView;
	}

}
