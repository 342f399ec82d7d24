/*
 * Supplies one ViewPager page per server entry, showing country, city and icon or a "Random"
 * label, plus a button. When type is 1, the page at SHTool.NowIndex shows Disconnect and hands its
 * text view to SHTool for the time display; other pages show Connect and hand theirs over for
 * progress when tapped. Clicks reach the MainListener with the page position.
 */
package de.lantario.openvpn.dolphin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import de.lantario.openvpn.R;

import java.util.List;

public class SHMainAdapter extends PagerAdapter {
    public interface MainListener {
        void clickStart(int index);

        void clickStop(int index);
    }

    private List<SHVPNEntity> datas;
    private Context context;
    /**
     * Only 1 marks the page at SHTool.NowIndex as connected.
     */
    private int type;
    private MainListener mainListener;

    public SHMainAdapter(List<SHVPNEntity> datas, Context context, int type) {
        this.datas = datas;
        this.context = context;
        this.type = type;
    }

    public void setMainListener(MainListener listener) {
        mainListener = listener;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.sh_main_item, container, false);
        SHVPNEntity entity = datas.get(position);
        TextView country = view.findViewById(R.id.sh_main_item_country);
        // A random entry sets only the label; city and icon keep their layout defaults.
        if (entity.random) {
            country.setText("Random");
        }
        else {
            country.setText(entity.country);
            ((TextView) view.findViewById(R.id.sh_main_item_city)).setText(entity.city);
            Glide.with(context).load(entity.icon).into((ImageView) view.findViewById(R.id.sh_main_item_icon));
        }
        final TextView text = view.findViewById(R.id.sh_main_item_text);
        Button button = view.findViewById(R.id.sh_main_item_button);
        // Fixed when the page is built, so a change of NowIndex or type shows only after the page
        // is instantiated again.
        final boolean connected = type == 1 && position == SHTool.NowIndex;
        if (connected) {
            // Kept in a static field so other code can write into this page's view.
            SHTool.textViewTime = text;
            button.setText("Disconnect");
        }
        else {
            button.setText("Connect");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener taps do nothing.
                if (mainListener == null) {
                    return;
                }
                if (connected) {
                    mainListener.clickStop(position);
                }
                else {
                    // Set before clickStart so the listener can already update it.
                    SHTool.textViewProgress = text;
                    mainListener.clickStart(position);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
