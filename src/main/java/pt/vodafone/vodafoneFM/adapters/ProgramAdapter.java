/*
 * Binds a list of Options to program rows. Each row shows the name as title, the title between
 * dashes as the when line, and the value as the path of a resized remote image, with a cached
 * placeholder when the path is empty.
 */
package pt.vodafone.vodafoneFM.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.List;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.data.Options;

public class ProgramAdapter extends BaseAdapter {

    private final Context context;
    private final MainActivity activity;
    private final List<Options> programs;

    public ProgramAdapter(Context context, MainActivity activity, List<Options> programs) {
        super();
        this.context = context;
        this.activity = activity;
        this.programs = programs;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of an exception.
        return (programs != null) ? programs.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_programa, parent, false);
        }

        AQuery holder = new AQuery(convertView);
        // Names and titles are parsed as HTML after upper-casing, so markup and entities in the
        // text become styled text.
        holder.id(R.id.programa_list_item_tv_title).text(Html.fromHtml(programs.get(position).getName().toUpperCase()));
        holder.id(R.id.programa_list_item_tv_when).text("- " + Html.fromHtml(programs.get(position).getTitle().toUpperCase()) + " -");

        // The placeholder bitmap is fetched once and used both as the preset while the remote
        // image loads and as the image when there is no path.
        Bitmap defaultBitmap = holder.getCachedImage(R.drawable.noimage);

        if (!programs.get(position).getValue().equals("")) {
            // Requests a 400x225 resize with caching on and no target width; Float.MAX_VALUE keeps
            // the image's own aspect ratio.
            holder.id(R.id.programa_list_item_iv_image).image("http://www.media-host.example/global_aspx/resize.aspx?h=225&w=400&img=" + programs.get(position).getValue(), true, true, 0, R.drawable.noimage, defaultBitmap, -1, Float.MAX_VALUE);
        } else {
            holder.id(R.id.programa_list_item_iv_image).image(defaultBitmap, Float.MAX_VALUE);
        }

        return convertView;
    }
}
