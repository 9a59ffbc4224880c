/*
 * Previews drawable resources by name, one per row, scaled by a percentage. Names are copied at
 * construction; adjustScale changes the scale and triggers a redraw, and getView resolves each
 * name to a resource id at runtime and sizes the image from its intrinsic size.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.LogUtils;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class VmgDemoAdapter extends BaseAdapter
{
    /**
     * Elements are copied in, so later changes to the caller's list are not seen.
     */
    private List<String> names = new ArrayList<String>();
    Context context;
    /**
     * Percentage of intrinsic size; 100 shows images at their natural size.
     */
    public float scale = 100;

    public VmgDemoAdapter(Context context,
                          List<String> names) {

        this.context = context;
        this.names.addAll(names);
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    /**
     * A step is applied only if the result stays above zero, e.g. from 10 a step of -10 gives 0
     * and is rejected, while -5 gives 5 and is applied.
     */
    public void adjustScale(float step) {
        if (scale + step > 0.0f) {
            scale += step;
            notifyDataSetChanged(); // Обновляем ListView
        }
    }

    @Override
    public int getCount() {

        return names.size();
    }

    @Override
    public long getItemId(int position) {

        // The position itself serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        if (convertView == null)
            vi = BaseActivity.getInflater(this.context).inflate(R.layout.vmg_demo_layout, null);
        if (vi == null)
            LogUtils.warn("getView", "!view null VMGDemoAdapter");
        String tempValue = names.get(position);
        // этот кусок по формированию картинок записей на отрисовку
        ImageView listItemImg = (ImageView) vi.findViewById(R.id.vmgImageView);
        // The name is resolved at runtime, and getIdentifier returns 0 for unknown names. With a
        // null drawable the image is cleared.
        Drawable drawable = ResourceUtils.getDrawable(context, context.getResources().getIdentifier(tempValue, "drawable", context.getPackageName()));

        // Установка размера изображения
        if (drawable != null) {
            ViewGroup.LayoutParams params = listItemImg.getLayoutParams();
            // Width and height scale by scale/100, e.g. a 48px intrinsic width at scale 150 gives
            // 72px; the cast truncates.
            params.width = (int)(drawable.getIntrinsicWidth() * scale/100);
            params.height =  (int)(drawable.getIntrinsicHeight() * scale/100);
            listItemImg.setLayoutParams(params);
            listItemImg.setScaleType(ImageView.ScaleType.FIT_XY);
            listItemImg.setImageDrawable(drawable);
        } else {
            listItemImg.setImageDrawable(null);
        }

        // имя файла
        TextView vmgImageFileName = (TextView) vi.findViewById(R.id.vmgImageFileName);
        // The file name is shown only when the layout has that text view.
        if (vmgImageFileName!=null) vmgImageFileName.setText(tempValue);

        return vi;
    }

}
