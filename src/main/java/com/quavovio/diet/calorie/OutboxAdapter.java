/*
 * Supplies one card view per OutboxBean for a ListView. It reads the list it was given, not a
 * copy, so changes to that list show up on the next redraw. Each card gets a round badge holding
 * the bean's first letter, or "BP" for names starting "sbp", in a random material color. Row views
 * are recycled through a view holder stored as the view's tag.
 */
package com.quavovio.diet.calorie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.ArrayList;

public class OutboxAdapter extends BaseAdapter {
 
    private Context context;
    LayoutInflater inflater;


    private ArrayList<OutboxBean> drawerList ;
    private ArrayList<OutboxBean> Outboxlist = new ArrayList<OutboxBean>();
    /**
     * Outboxlist is a copy made here, while the other methods read drawerList itself.
     */
    public OutboxAdapter(Context context,
            ArrayList<OutboxBean> drawerList) {
        this.context = context;
        this.drawerList = drawerList;
        Outboxlist.addAll(drawerList);
        inflater = LayoutInflater.from(context);
    }
 
    @Override
    public int getCount() {
        return drawerList.size();
    }
 
    @Override
    public Object getItem(int position) {
        return drawerList.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list order changes.
        return position;
    }
    
    static class ViewHolderItem
    {
        ImageView img_display;
        TextView txt_name;
        TextView txt_time;
        LinearLayout mainLayout;
        
    }





 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder = null;

      // A recycled view already holds its ViewHolderItem as its plain tag, so only new rows
      // inflate and look up children.
      if ( convertView == null ) {
          convertView = inflater.inflate(R.layout.outbox_card_layout, null);
          viewHolder = new ViewHolderItem();
          viewHolder.img_display = (ImageView) convertView.findViewById(R.id.imageView);
          viewHolder.txt_name = (TextView) convertView.findViewById(R.id.textViewName);          
          viewHolder.txt_time = (TextView) convertView.findViewById(R.id.textViewTime);
          viewHolder.txt_time.setVisibility(View.VISIBLE);
          
          convertView.setTag(viewHolder);
          // These keyed tags store the same child views a second time, next to the holder set as
          // the plain tag above.
          convertView.setTag(R.id.drawer_icon, viewHolder.img_display);
          convertView.setTag(R.id.drawer_itemName, viewHolder.txt_name);
          convertView.setTag(R.id.drawer_itemTime, viewHolder.txt_time);
           
    } else {
        viewHolder = (ViewHolderItem) convertView.getTag();}
        // Each child is tagged with its current position, refreshed whenever the view is rebound.
        viewHolder.img_display.setTag(Integer.valueOf(position));
        viewHolder.txt_name.setTag(Integer.valueOf(position));
        viewHolder.txt_time.setTag(Integer.valueOf(position));

       String badgeText = "";
       String name = drawerList.get(position).getTxt_name();
       // The name must be non-null and not empty. A name starting "sbp" in any case shows "BP";
       // otherwise the first character is used, so "Snap a meal." shows "S".
       if(name.toLowerCase().startsWith("sbp")) {

           badgeText = "BP";
       }else{

           badgeText = Character.toString(name.charAt(0));
       }
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // A new random color is picked on every bind, so a row's badge color can change when it
        // scrolls back into view.
        int color = generator.getRandomColor();

        TextDrawable drawable = TextDrawable.builder().buildRound(badgeText, color);

        viewHolder.img_display.setImageDrawable(drawable);
        viewHolder.txt_name.setText(drawerList.get(position).getTxt_name());
        viewHolder.txt_time.setText(drawerList.get(position).getTxt_time());
        
        return convertView;
    }
    

}
