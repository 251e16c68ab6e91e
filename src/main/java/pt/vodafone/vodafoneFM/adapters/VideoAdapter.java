/*
 * Fills a list row for each Program with its upper-cased, HTML-rendered description and a
 * thumbnail whose source is chosen by getDuration(): 1 loads a resized image named by getName(), 2
 * a YouTube thumbnail for getUrl(), and anything else the noimage drawable.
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
import pt.vodafone.vodafoneFM.data.Program;

public class VideoAdapter extends BaseAdapter {

    private final Context context;  // Whom I work for!
    private final MainActivity activity;
    private final List<Program> videos;

    public VideoAdapter(Context context, MainActivity activity, List<Program> videos) {
        this.context = context;
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_videos, parent, false);
        }

        final AQuery finder = new AQuery(v);

        // Upper-casing runs before Html.fromHtml, so any tags in the description are upper-cased
        // too.
        finder.id(R.id.list_item_video_tv_title).text(Html.fromHtml(videos.get(position).getDescription().toUpperCase()));
        // An empty name or URL skips the request. Each load uses memory and file caching, a 400
        // pixel target width and R.drawable.noimage as fallback; Float.MAX_VALUE keeps the image's
        // own aspect ratio.
        if (videos.get(position).getDuration() == 1 && !videos.get(position).getName().equals("")) {
            finder.id(R.id.list_item_video_iv_video).image("http://www.media.example/global_aspx/resize.aspx?h=225&w=400&img=" + videos.get(position).getName(), true, true, 400, R.drawable.noimage, null, -1, Float.MAX_VALUE);
        } else if (videos.get(position).getDuration() == 2 && !videos.get(position).getUrl().equals("")) {
            finder.id(R.id.list_item_video_iv_video).image(String.format("http://img.youtube.com/vi/%s/mqdefault.jpg", videos.get(position).getUrl()), true, true, 400, R.drawable.noimage, null, -1, Float.MAX_VALUE);
        } else {
            // With no usable source the placeholder is set directly, so a recycled row does not
            // keep an earlier thumbnail.
            Bitmap b = finder.getCachedImage(R.drawable.noimage);
            finder.id(R.id.list_item_video_iv_video).image(b, Float.MAX_VALUE);
        }


        return v;
    }
}
