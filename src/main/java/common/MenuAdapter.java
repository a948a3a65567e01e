package common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The cells of the menu grid: an icon and, when showText, the id as its label. A cell whose state
 * is on gets a lighter ground than one that is off.
 */
public class MenuAdapter extends ArrayAdapter<String>
{
    private final int[] icons;
    private final boolean[] states;
    private final boolean showText;
    private final boolean overVideo;

    public MenuAdapter (Context context, String[] ids, int[] icons, boolean[] states, boolean showText, boolean overVideo)
    {
        super(context, 0, ids);
        this.icons = icons;
        this.states = states;
        this.showText = showText;
        this.overVideo = overVideo;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        int iconSize = (int)(40 * context.getResources().getDisplayMetrics().density);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(4, 8, 4, 8);
        if (states[position]) cell.setBackgroundColor(Color.argb(160, 0, 120, 215));
        else if (overVideo) cell.setBackgroundColor(Color.argb(160, 0, 0, 0));

        ImageView icon = new ImageView(context);
        icon.setImageResource(icons[position]);
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        if (showText)
        {
            TextView label = new TextView(context);
            label.setText(getItem(position));
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            cell.addView(label);
        }
        return cell;
    }
}
